/*
 * Opens the Tag Survey window over a frame that holds the Gateway's reader list, where a simulated
 * reader streaming three tags has been added by hand. Each test loads an asset or tag file by
 * clicking a button and picking the file in the modal chooser. It then feeds reads in through the
 * reader's stream, a raw socket to the listener, or direct calls to messageReceived. The
 * assertions follow each EPC into one of three list models: assets for those still missing, inv
 * for those found, and stray for reads that match no asset. Helpers copy the models on the event
 * thread before reading them.
 */
package com.pribezo.enterpriseGateway.inventory;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.closeAlert;
import static com.pribezo.TestSupport.freePort;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.discovery.ReaderList;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.notify.ErrorMessage;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The Tag Survey window as the Gateway's menu opens it: asset files, and tags sorted into found, missing and stray. */
public class TagSurveyWindowTest {

	/**
	 * The reader streams DRILL, LADDER and STRAY but never PUMP. With an asset file of DRILL,
	 * LADDER and PUMP, PUMP therefore stays missing and STRAY is the one stray.
	 */
	private static final String DRILL = "E200 3412 0000 0000 0000 0001";
	private static final String LADDER = "E200 3412 0000 0000 0000 0002";
	private static final String PUMP = "E200 3412 0000 0000 0000 0003";
	private static final String STRAY = "3000 0000 0000 0000 0000 0099";

	@TempDir
	Path dir;

	/**
	 * Kept so tests can check the address written to the reader and open their own socket to the
	 * listener.
	 */
	private int listenerPort;
	private JFrame mainFrame;
	private TagSurveyWindow window;
	private SimulatedReader device;

	/** The Gateway's reader list, with a simulated reader in it (the list selects it). */
	@BeforeEach
	void openTheGatewaysReaderList() throws Exception {
		listenerPort = freePort();
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("Acquire_ListenerPort", listenerPort);
		device = new SimulatedReader();
		device.setTags(Arrays.asList(DRILL, LADDER, STRAY));
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		di.setDiscoveryMethod("Manual");
		// Swing parts are built on the event thread. invokeAndWait makes sure the list is ready
		// before any test opens the window.
		SwingUtilities.invokeAndWait(() -> {
			mainFrame = new JFrame("Gateway");
			ReaderList readerList = new ReaderList(null);
			mainFrame.add(readerList);
			ReaderList.addManualReader(di);
			readerList.generateList();
		});
	}

	@AfterEach
	void closeTheWindow() throws Exception {
		device.stop();
		SwingUtilities.invokeAndWait(() -> {
			if (window != null) window.closeWindow();
			mainFrame.dispose();
		});
	}

	@Test
	void testSurveySortsTheReadersTagsIntoFoundMissingAndStray() throws Exception {
		File assets = write("assets.csv", DRILL + ", Drill", LADDER + ", Ladder", PUMP + ", Pump");
		openTheWindow();

		loadAssets(assets);
		assertEquals(Arrays.asList(DRILL, LADDER, PUMP), epcs(window.assetsListModel));
		// The click goes through invokeLater because it shows a modal alert. invokeAndWait would
		// block until the alert closed, and only closeAlert on this thread closes it.
		SwingUtilities.invokeLater(() -> button(window, JButton.class, Messages.getString("TagSurveyor.ConfigStream")).doClick());
		String alert = closeAlert();
		assertTrue(alert.contains("TagStreamAddress = 127.0.0.1:" + listenerPort), alert);
		assertEquals("127.0.0.1:" + listenerPort, device.getAttribute("TagStreamAddress"));
		assertEquals("On", device.getAttribute("TagStreamMode"));

		waitFor(() -> window.invListModel.size() >= 2 && window.strayListModel.size() >= 1);
		assertEquals(Arrays.asList(PUMP), epcs(window.assetsListModel));
		// Found tags arrive in whatever order the stream reports them, so the list is compared
		// sorted.
		assertEquals(Arrays.asList(DRILL, LADDER), sorted(epcs(window.invListModel)));
		assertEquals(Arrays.asList(STRAY), epcs(window.strayListModel));
	}

	@Test
	void testAssetAndTagFilesGiveOneEntryPerGoodLineAndACancelKeepsTheListenerRunning() throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", dir.resolve("drill.png").toFile());
		// Eight lines give four assets: the comment and blank lines are skipped, and spaces around
		// fields are trimmed. As the expected lists below show, the lines starting with * yield no
		// asset of their own. The bare EPC line takes the name Spare part and spare.png, and Pump,
		// which gives no image, gets spare.png as well. Hammer keeps its own name and absolute
		// image path.
		File assets = write("assets.csv",
				"# Lab assets: EPC, name, image",
				"",
				DRILL + " , Drill ,drill.png",
				"*, Spare part, spare.png",
				"E2003412000000000000 0002",
				PUMP + ", Pump",
				"*, Tool",
				"3000 0000 0000 0000 0000 0004, Hammer, " + dir.resolve("drill.png").toAbsolutePath());
		openTheWindow();

		loadAssets(assets);
		List<TaggedAsset> loaded = list(window.assetsListModel);
		assertEquals(Arrays.asList(DRILL, "E2003412000000000000 0002", PUMP, "3000 0000 0000 0000 0000 0004"), epcs(window.assetsListModel));
		assertEquals(Arrays.asList("Drill", "Spare part", "Pump", "Hammer"), names(loaded));
		// Relative image names are expected against the canonical path of the asset file's folder.
		// An absolute path stays as written.
		String folder = dir.toFile().getCanonicalPath() + File.separator;
		assertEquals(Arrays.asList(folder + "drill.png", folder + "spare.png", folder + "spare.png", dir.resolve("drill.png").toAbsolutePath().toString()),
				imagePaths(loaded));
		// The 64-pixel image is expected as a 32-pixel-wide icon. spare.png does not exist, so its
		// label falls back to the look-and-feel's question icon.
		Object questionIcon = UIManager.getIcon("OptionPane.questionIcon");
		assertNotSame(questionIcon, label(loaded.get(0)).getIcon());
		assertEquals(32, ((ImageIcon) label(loaded.get(0)).getIcon()).getIconWidth());
		assertSame(questionIcon, label(loaded.get(1)).getIcon());
		assertTrue(label(loaded.get(0)).getText().contains("Drill"));

		// Comment and blank lines are skipped, and the text after an EPC's comma does not become a
		// name. Each tag line gives an asset with a null name and - as its image path.
		File tags = write("tags.txt", "# saved tags", LADDER + ", Count:4", "", STRAY);
		SwingUtilities.invokeLater(() -> button(window, JButton.class, Messages.getString("TagSurveyor.LoadTags")).doClick());
		choose(tags);
		loaded = list(window.assetsListModel);
		assertEquals(Arrays.asList(LADDER, STRAY), epcs(window.assetsListModel));
		assertEquals(Arrays.asList(null, null), names(loaded));
		assertEquals(Arrays.asList("-", "-"), imagePaths(loaded));

		// A cancelled load must leave the list as it was and the tag-stream listener still
		// accepting connections, which the socket below checks.
		SwingUtilities.invokeLater(() -> button(window, JButton.class, Messages.getString("TagSurveyor.LoadAssets")).doClick());
		JFileChooser chooser = waitForShowing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> chooser.cancelSelection());
		// An empty invokeAndWait returns only after the events queued before it have run,
		// including the handling of the cancel.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(Arrays.asList(LADDER, STRAY), epcs(window.assetsListModel));
		// After the tag file, STRAY is an asset, so a read of it sent straight to the listener
		// lands in the found list rather than in strays.
		try (Socket reader = new Socket("127.0.0.1", listenerPort)) {
			OutputStream out = reader.getOutputStream();
			// One line in the tag stream format, ended by CR LF.
			out.write(("Tag:" + STRAY + ", Count:2\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			waitFor(() -> window.invListModel.size() >= 1);
		}
		assertEquals(Arrays.asList(STRAY), epcs(window.invListModel));
	}

	@Test
	void testReadsMoveAssetsToFoundOnceAndCountUnknownTagsAsStrays() throws Exception {
		File assets = write("assets.csv", DRILL + ", Drill", LADDER + ", Ladder", PUMP + ", Pump");
		openTheWindow();
		loadAssets(assets);
		TaggedAsset drill = list(window.assetsListModel).get(0);

		// messageReceived is called directly here. The test waits for the lists to change rather
		// than reading them at once.
		window.messageReceived(new Message("127.0.0.1", "TAG STREAM", "", new Tag[] {tag(DRILL, 2), tag(STRAY, 1)}));
		waitFor(() -> window.invListModel.size() == 1 && window.strayListModel.size() == 1);
		// The lower-case EPC, with its spaces in other places, still matches DRILL. DRILL's count
		// rises from 2 to 5 on the same asset, and STRAY's rises from 1 to 5. The empty message
		// and the error message are expected to change none of the lists.
		window.messageReceived(new Message("127.0.0.1", "TAG STREAM", "", new Tag[] {tag("e2003412000000000000 0001", 3), tag(STRAY, 4)}));
		window.messageReceived(new Message("127.0.0.1", "", "", null));
		window.messageReceived(new ErrorMessage("127.0.0.1", "Tag:?", "Unable to decode the tag list: Tag:?"));
		window.messageReceived(new Message("127.0.0.1", "TAG STREAM", "", new Tag[] {tag(LADDER, 1)}));
		waitFor(() -> window.invListModel.size() == 2);

		assertEquals(Arrays.asList(PUMP), epcs(window.assetsListModel));
		assertEquals(Arrays.asList(DRILL, LADDER), epcs(window.invListModel));
		assertSame(drill, window.invListModel.get(0));
		assertEquals(5, drill.getReadCount());
		assertEquals(Arrays.asList(STRAY), epcs(window.strayListModel));
		assertEquals(5, ((TaggedAsset) onEDT(() -> window.strayListModel.get(0))).getReadCount());

		// Reset is clicked with invokeAndWait because it shows no dialog. Found assets go back
		// after those still missing and their counts return to 0, so the order becomes PUMP,
		// DRILL, LADDER.
		SwingUtilities.invokeAndWait(() -> button(window, JButton.class, "Reset").doClick());
		assertEquals(Arrays.asList(PUMP, DRILL, LADDER), epcs(window.assetsListModel));
		assertEquals(0, drill.getReadCount());
		window.messageReceived(new Message("127.0.0.1", "TAG STREAM", "", new Tag[] {tag(PUMP, 1)}));
		waitFor(() -> window.invListModel.size() == 1);
		assertEquals(Arrays.asList(DRILL, LADDER), epcs(window.assetsListModel));
		assertEquals(Arrays.asList(PUMP), epcs(window.invListModel));
	}

	@Test
	void testTheWindowOpensWithNoReaderSelectedAndOffersTheListedReaders() throws Exception {
		// With no reader selected, the window's reader combo is still expected to hold two items.
		SwingUtilities.invokeAndWait(() -> ReaderList.getList().clearSelection());
		openTheWindow();
		assertEquals(2, (int) onEDT(() -> window.propertyPanel.readersComboBox.getItemCount()));
	}

	private void openTheWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			window = new TagSurveyWindow(mainFrame);
			window.displayWindow(mainFrame.getContentPane());
		});
	}

	private void loadAssets(File file) throws Exception {
		// Uses invokeLater because the chooser is modal and would hold an invokeAndWait until
		// choose answers it.
		SwingUtilities.invokeLater(() -> button(window, JButton.class, Messages.getString("TagSurveyor.LoadAssets")).doClick());
		choose(file);
	}

	/** Picks the file in the file chooser that the window shows, and waits until the window has read it. */
	private void choose(File file) throws Exception {
		JFileChooser chooser = waitForShowing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// The empty task runs only after the approval's queued handling, which is how the wait for
		// the read is done.
		SwingUtilities.invokeAndWait(() -> { });
	}

	private JLabel label(TaggedAsset asset) throws Exception {
		// The list argument is null because only the asset's label is wanted from the renderer.
		return onEDT(() -> (JLabel) window.getListCellRendererComponent(null, asset, 0, false, false));
	}

	private File write(String name, String... lines) throws Exception {
		return Files.write(dir.resolve(name), Arrays.asList(lines), StandardCharsets.UTF_8).toFile();
	}

	/**
	 * The renew count stands for how many reads the tag brings, and counts add up on an asset: 2
	 * then 3 make 5 for DRILL.
	 */
	private static Tag tag(String epc, int count) {
		Tag tag = new Tag(epc);
		tag.setRenewCount(count);
		return tag;
	}

	/**
	 * Copies the model on the event thread, where the window changes its models.
	 */
	private static List<TaggedAsset> list(DefaultListModel model) throws Exception {
		return onEDT(() -> {
			List<TaggedAsset> assets = new ArrayList<TaggedAsset>();
			for (int i = 0; i < model.size(); i++) assets.add((TaggedAsset) model.get(i));
			return assets;
		});
	}

	private static List<String> epcs(DefaultListModel model) throws Exception {
		List<String> epcs = new ArrayList<String>();
		for (TaggedAsset asset : list(model)) epcs.add(asset.getEPC());
		return epcs;
	}

	private static List<String> names(List<TaggedAsset> assets) {
		List<String> names = new ArrayList<String>();
		for (TaggedAsset asset : assets) names.add(asset.getName());
		return names;
	}

	private static List<String> imagePaths(List<TaggedAsset> assets) {
		List<String> paths = new ArrayList<String>();
		for (TaggedAsset asset : assets) paths.add(asset.getImagePath());
		return paths;
	}

	/**
	 * Sorts a copy in natural order, leaving the given list untouched.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		copy.sort(null);
		return copy;
	}
}
