/*
 * Drives the installed tag collection wizard through its Swing layers the way a user would: it
 * presses buttons, answers alerts and file choosers, and types into fields. It then checks the
 * collection files written to the data directory, the SelectedTagCollection preference and the
 * manager's selected collection. Each test starts with fresh Gateway preferences in a temporary
 * directory, a data directory holding one image, a second image outside it, and the wizard started
 * inside a visible frame. Teardown stops the wizard, drops the reader, stops any simulated reader
 * and clears every collection and the selection. Helpers such as createAndEditCollection,
 * addImages and associate chain the clicks, and the reader tests feed tags from a simulated
 * reader, either opened as the selected reader or streaming tags to a listener.
 */
package com.pribezo.enterpriseGateway.tagCollections;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.closeAlert;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.useGatewayPreferences;
import static com.pribezo.TestSupport.waitFor;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUILabel;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseGateway.preferences.PreferencesData;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseTags.tags.TagCollection;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;
import com.pribezo.enterpriseTags.tags.TagInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The tag collection wizard as the Gateway installs it, driven through its layers against the simulated reader. */
class TagCollectionWizardTest {

	/**
	 * Two tag IDs that differ only in their last group. tagLabel removes spaces on both sides
	 * before comparing, so a label may show them grouped or not.
	 */
	private static final String A = "3000 1111 2222 3333 4444 0001", B = "3000 1111 2222 3333 4444 0002";

	@TempDir
	Path dir;

	/**
	 * data is the directory the DataDirectory preference points at. apple lies inside it and star
	 * outside it, which decides whether a saved IMAGE entry is a bare name or a full path.
	 */
	private File data, apple, star;
	/**
	 * Only the reader tests create a device, so teardown checks it for null.
	 */
	private SimulatedReader device;
	private TagCollectionWizardApplication wizard;
	private JFrame frame;

	@BeforeEach
	void start() throws Exception {
		useGatewayPreferences(dir);
		data = dir.resolve("data").toFile();
		data.mkdirs();
		// Set before any collection is created, so collection1.aln is written here, where the
		// tests read it back.
		Preferences.set("DataDirectory", data.getPath());
		apple = image(new File(data, "apple.png"), Color.red); // in the data directory: kept by a relative name
		star = image(dir.resolve("star.png").toFile(), Color.yellow); // elsewhere: kept by its absolute path
		// Collection data is initialised with this test's fresh preferences before the wizard is
		// installed and started.
		TagCollectionWizardApplication.initTagCollectionData(null);
		wizard = (TagCollectionWizardApplication) ApplicationManager.installApplication(TagCollectionWizardApplication.class.getName());
		// The wizard is added to a visible frame before startApplication, so its layers are
		// showing when the tests search them.
		onEDT(() -> {
			frame = new JFrame();
			frame.add(wizard);
			frame.setBounds(0, 0, 1000, 800);
			frame.setVisible(true);
			wizard.startApplication();
			return null;
		});
	}

	@AfterEach
	void stop() throws Exception {
		// Teardown undoes setup: wizard, frame, reader, device, then collections, the selected
		// name and the preferences. This way the next test starts with none of this test's state.
		wizard.stopApplication();
		onEDT(() -> { frame.dispose(); return null; });
		ReaderManager.setReader(null, null);
		if (device != null) device.stop();
		TagCollectionManager.removeAllTagCollections();
		TagCollectionManager.setSelectedTagCollectionName(null);
		restorePreferences();
	}

	/**
	 * Writes a 40 by 30 PNG to file and returns the same File, so callers can keep it in a field.
	 */
	private static File image(File file, Color color) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().setColor(color);
		image.getGraphics().fillRect(0, 0, 40, 30);
		ImageIO.write(image, "png", file);
		return file;
	}

	/**
	 * The first AbstractWizardLayer under the wizard. It is looked up afresh on each call because
	 * the shown layer changes as a test moves through the wizard.
	 */
	private AbstractWizardLayer layer() throws Exception {
		return onEDT(() -> find(wizard, AbstractWizardLayer.class).get(0));
	}

	/**
	 * Clicks the button with this text and returns once the click has been handled, so the next
	 * step sees its effects.
	 */
	private void press(String text) throws Exception {
		onEDT(() -> { button(wizard, JButton.class, text).doClick(); return null; });
	}

	/** Presses a button that opens a modal dialog. */
	private void pressLater(String text) throws Exception {
		// The button is found but clicked later. A modal dialog opened inside doClick holds that
		// click until it closes, so press would not return and the test could not answer the
		// dialog.
		JButton b = onEDT(() -> button(wizard, JButton.class, text));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The user creates a collection in the list layer and edits it. */
	private TagCollection createAndEditCollection() throws Exception {
		// Creating a collection shows an alert that has to be closed before Edit Collection can be
		// pressed. The new collection is then the selected one, and that is what the method
		// returns.
		pressLater("Create Collection");
		assertTrue(closeAlert().contains("A new tag collection was created."));
		press("Edit Collection");
		return TagCollectionManager.getSelectedTagCollection();
	}

	/** Adds images with the image list's Add button and its file chooser. */
	private void addImages(File... files) throws Exception {
		pressLater("Add...");
		// The chooser opens from the Add click, so the test waits for it to show. Approving
		// several selected files adds them in one step.
		JFileChooser chooser = waitForShowing(JFileChooser.class);
		onEDT(() -> { chooser.setSelectedFiles(files); chooser.approveSelection(); return null; });
		ImageList list = find(layer(), ImageList.class).get(0);
		// Images are listed after the chooser closes, so the test polls until the list holds at
		// least as many names as were chosen.
		waitFor(() -> list.getImageFilenames().length >= files.length);
	}

	/** The collection selected in the list layer. */
	private String selected() throws Exception {
		AbstractWizardLayer layer = layer();
		// String.valueOf turns no selection into the text null instead of throwing.
		return onEDT(() -> String.valueOf(find(layer, JList.class).get(0).getSelectedValue()));
	}

	private String text(File file) throws Exception {
		// Collection files are compared as whole UTF-8 text, line breaks included.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Waits for the tag on the specific-images layer, selects the image and associates it. */
	private GUILabel associate(String tagID, File image) throws Exception {
		AbstractWizardLayer layer = layer();
		// The tag's label appears only after the reader or tag stream has reported the tag, so the
		// layer is polled for it first.
		waitFor(() -> tagLabel(layer, tagID) != null);
		ImageList list = onEDT(() -> find(layer, ImageList.class).get(0));
		onEDT(() -> {
			// Names are compared with the image's full path. If none matches, nothing is selected.
			String[] names = list.getImageFilenames();
			for (int i = 0; i < names.length; i++)
				if (names[i].equals(image.getPath())) list.getList().setSelectedIndex(i);
			return null;
		});
		press("Associate Image...");
		// The tag's image label is the GUILabel without a component name, and its tooltip carries
		// the associated image's path. null is returned if no such label exists.
		return onEDT(() -> {
			for (GUILabel label : find(layer, GUILabel.class))
				if (label.getName() == null) return label;
			return null;
		});
	}

	/**
	 * Spaces are removed on both sides, so grouped and ungrouped IDs match. String.valueOf keeps
	 * labels with null text from throwing.
	 */
	private JLabel tagLabel(AbstractWizardLayer layer, String tagID) {
		for (JLabel label : find(layer, JLabel.class))
			if (tagID.replace(" ", "").equals(String.valueOf(label.getText()).replace(" ", ""))) return label;
		return null;
	}

	@Test
	void testCreateACollectionThatTheDataPreferenceCounts() throws Exception {
		pressLater("Create Collection");
		assertTrue(closeAlert().contains("A new tag collection was created."));
		assertEquals("# RFID Gateway tag collection\nNAME = New Collection 1\n", text(new File(data, "collection1.aln")));
		assertEquals("New Collection 1", selected());
		assertEquals("New Collection 1", Preferences.get("SelectedTagCollection", ""));

		// A fresh PreferencesData is built and displayed so the count label it shows can be found.
		PreferencesData preferences = onEDT(() -> { PreferencesData p = new PreferencesData(); p.displayPreferences(null); return p; });
		assertNotNull(onEDT(() -> find(preferences, JLabel.class).stream()
				.filter(l -> "Total tag image collections: 1".equals(l.getText())).findFirst().orElse(null)));
	}

	@Test
	void testGiveAllTagsOneImage() throws Exception {
		TagCollection collection = createAndEditCollection();
		onEDT(() -> { button(wizard, JRadioButton.class, "Edit the images used for any tag").doClick(); return null; });
		press("Edit Images");
		addImages(apple);
		press("Save");
		press("Finish");
		assertEquals("# RFID Gateway tag collection\nNAME = New Collection 1\n\n[TAG]\nIMAGE = apple.png\n",
				text(new File(data, "collection1.aln")));
		// any tag now shows that image
		assertEquals("apple.png", TagCollectionManager.getTagInfoValue(new Tag(A), "IMAGE", "ALIEN_DEFAULT"));
		// Finish keeps the very same collection object selected rather than a reloaded copy.
		assertSame(collection, TagCollectionManager.getSelectedTagCollection());
	}

	@Test
	void testBindTheReadersTagsToImagesOfTheirOwnReadLive() throws Exception {
		device = new SimulatedReader();
		device.setTags(Collections.singletonList(A));
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
		createAndEditCollection();
		press("Edit Tags");
		addImages(apple, star);

		assertEquals(apple.getPath(), associate(A, apple).getToolTipText());
		device.setTags(Collections.singletonList(B));
		assertEquals(star.getPath(), associate(B, star).getToolTipText());
		press("Save");
		press("Finish");
		assertEquals("# RFID Gateway tag collection\nNAME = New Collection 1\n\n[TAG]\nTAGID = " + A + "\nIMAGE = apple.png\n\n[TAG]\nTAGID = "
				+ B + "\nIMAGE = " + star.getPath() + "\n", text(new File(data, "collection1.aln")));
		assertFalse(ReaderManager.getReader().isOpen());
	}

	@Test
	void testBindATagFromTheTagStreamWithNoReaderOpenAndTheListenerStopsAfterwards() throws Exception {
		// The port comes from the preferences set up for this test; 0 is only the fallback if the
		// key is absent.
		int port = Preferences.get("Acquire_ListenerPort", 0);
		device = new SimulatedReader();
		device.setTags(Collections.singletonList(A));
		device.start();
		createAndEditCollection();
		pressLater("Edit Tags");
		JOptionPane question = waitForShowing(JOptionPane.class);
		onEDT(() -> { button(question, JButton.class, "Yes").doClick(); return null; });
		assertTrue(closeAlert().contains("TagStreamAddress = 127.0.0.1:" + port));
		device.setAttribute("TagStreamFormat", "Custom");
		device.setAttribute("TagStreamCustomFormat", "%k,RSSI=${RSSI}, %a, %D %T, %p");
		device.setAttribute("TagStreamAddress", "127.0.0.1:" + port);
		device.setAttribute("TagStreamMode", "On");
		addImages(star);

		assertEquals(star.getPath(), associate(A, star).getToolTipText());
		press("Save");
		assertTrue(text(new File(data, "collection1.aln")).contains("TAGID = " + A + "\nIMAGE = " + star.getPath() + "\n"));
		// leaving the layer stops listening: the port is free for the next listener
		press("Previous");
		com.pribezo.TestSupport.assertPortFree(port);
	}

	@Test
	void testEditTheCollectionsNameAndSaveIt() throws Exception {
		createAndEditCollection();
		AbstractWizardLayer edit = layer();
		JTextField name = onEDT(() -> find(edit, JTextField.class).get(0));
		onEDT(() -> { name.setText("Warehouse"); name.postActionEvent(); return null; });
		assertEquals("# RFID Gateway tag collection\nNAME = Warehouse\n", text(new File(data, "collection1.aln")));
		assertEquals("Collection Editor: Warehouse", layer().getTitle());
		assertEquals("Warehouse", Preferences.get("SelectedTagCollection", ""));
		press("Previous");
		assertEquals("Warehouse", selected());
	}

	@Test
	void testACollectionIsSavedAndReadBackWholeAndUnsavedChangesAreDiscardedOnlyWhenTheUserAgrees() throws Exception {
		TagCollection collection = createAndEditCollection();
		// These values go straight into the model, not through the wizard, so only Save can have
		// written them to disk.
		collection.put("PERSIST-TIME", "5000");
		TagInfo info = new TagInfo(A);
		info.put("IMAGE", star.getPath());
		info.put("NAME", " Crate = 1 ");
		info.put("BANNER-TEXT", "line 1\nline 2 #[x]");
		collection.addTagInfo(info);
		onEDT(() -> { button(wizard, JRadioButton.class, "Edit the images used for any tag").doClick(); return null; });
		press("Edit Images");
		addImages(apple);
		press("Save"); // writes the whole collection
		// Reloading replaces the selected collection with a new object read from disk, which
		// equals compares with the edited one.
		TagCollectionWizardApplication.reloadTagCollectionData(null);
		TagCollection read = TagCollectionManager.getSelectedTagCollection();
		assertEquals(collection, read);
		// Leading and trailing spaces of a value are kept through the file.
		assertEquals(" Crate = 1 ", read.getTagInfo(0).get("NAME"));

		// an image added but not saved: No stays on the layer, Yes leaves it and reads the saved collection back
		addImages(star);
		pressLater("Finish");
		answer("No");
		assertEquals(TagCollectionAllImagesLayer.class, layer().getClass());
		pressLater("Finish");
		answer("Yes");
		// Yes discards the unsaved star image, and the selected collection becomes yet another
		// object read back from disk, equal to the saved one. The poll waits for both conditions.
		waitFor(() -> TagCollectionManager.getSelectedTagCollection() != read && read.equals(TagCollectionManager.getSelectedTagCollection()));
	}

	/**
	 * Waits for the alert that asks about unsaved changes and clicks the given answer.
	 */
	private static void answer(String text) throws Exception {
		GUIAlertBox alert = waitForShowing(GUIAlertBox.class);
		onEDT(() -> { button(alert, JButton.class, text).doClick(); return null; });
	}

	@Test
	void testATagWithoutAnImageOfItsOwnShowsNoneAndAnImageThatCannotBeReadShowsTheDefaultImage() throws Exception {
		device = new SimulatedReader();
		device.setTags(Collections.singletonList(A));
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
		TagCollection collection = createAndEditCollection();
		TagInfo gone = new TagInfo(A);
		gone.put("IMAGE", "gone.png");
		collection.addTagInfo(gone);
		TagInfo any = new TagInfo();
		any.put("IMAGE", "apple.png");
		collection.addTagInfo(any);
		press("Edit Tags");

		AbstractWizardLayer layer = layer();
		waitFor(() -> tagLabel(layer, A) != null);
		GUILabel image = onEDT(() -> find(layer, GUILabel.class).stream().filter(l -> l.getName() == null).findFirst().get());
		assertEquals(new File(data, "gone.png").getPath(), image.getToolTipText());
		// The manager's default image object is expected, so the comparison is by identity.
		assertSame(TagCollectionManager.getImage(null, null, true), image.getImage());
		device.setTags(Collections.singletonList(B));
		waitFor(() -> tagLabel(layer, B) != null);
		assertNull(image.getImage());
		assertEquals("This tag has no image", image.getToolTipText());
		assertFalse(button(layer, JButton.class, "Remove Image").isEnabled());
	}
}
