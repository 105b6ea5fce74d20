/*
 * Runs the Tag Grid application in a visible frame against a simulated reader that holds three
 * tags with distinct signal strengths. Each test picks a view size from sizeComboBox (the last
 * index shows the table instead of the grid) and drives the application through mouse events and
 * popup menu items. It then checks the grid and table contents, the attributes the application
 * writes to the reader (mask, stream address, custom formats), files it saves and how tags age
 * out. Static state in ReaderManager, TagCollectionManager and Preferences is reset after each
 * test. The tag IDs here are shared with the Smart Shelf test.
 */
package com.pribezo.enterpriseGateway.inventory;

import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.freePort;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.usePreferences;
import static com.pribezo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.preferences.PreferencesData;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** Tag Grid as the Gateway installs it, on a simulated reader: grid, table, mask, saved data, tag collections, fading tags. */
public class HALInventoryApplicationTest {

	/**
	 * RSSI is set to 1000, 3000 and 2000 for DRILL, LADDER and PUMP, so sorting by RSSI gives
	 * DRILL, PUMP, LADDER ascending.
	 */
	static final String DRILL = "E200 3412 0000 0000 0000 0001";
	static final String LADDER = "E200 3412 0000 0000 0000 0002";
	static final String PUMP = "E200 3412 0000 0000 0000 0003";

	@TempDir
	Path dir;

	private SimulatedReader device;
	private HALInventoryApplication app;
	private JFrame frame;

	@BeforeEach
	void selectTheReader() throws Exception {
		usePreferences(dir);
		// A free local port is used as the listener, and the first test checks that the reader's
		// TagStreamAddress points at it.
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("Acquire_ListenerPort", freePort());
		device = new SimulatedReader();
		device.setTags(Arrays.asList(DRILL, LADDER, PUMP));
		device.getTag(DRILL).setRssi(1000);
		device.getTag(LADDER).setRssi(3000);
		device.getTag(PUMP).setRssi(2000);
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
		app = onEDT(() -> (HALInventoryApplication) ApplicationManager.installApplication(HALInventoryApplication.class.getName()));
		// The frame is shown at 1000 x 700 so the grid, table and popups have real sizes and can
		// be showing.
		frame = onEDT(() -> {
			JFrame f = new JFrame("Tag Grid");
			f.add(app);
			f.setSize(1000, 700);
			f.setVisible(true);
			return f;
		});
	}

	@AfterEach
	void stop() throws Exception {
		// Stopping the application and disposing the frame both touch Swing, so they run on the
		// event thread.
		onEDT(() -> { app.stopApplication(); frame.dispose(); return null; });
		ReaderManager.setReader(null, null);
		device.stop();
		// Tag collections are static, so those loaded by one test are removed before the next.
		TagCollectionManager.removeAllTagCollections();
		TagCollectionManager.setSelectedTagCollectionName(null);
		restorePreferences();
	}

	/**
	 * For example, size 0 is the first grid size, 2 is a 2 x 2 grid, and the last index switches
	 * to the table.
	 */
	private void start(int size) throws Exception {
		onEDT(() -> { app.startApplication(); app.sizeComboBox.setSelectedIndex(size); return null; });
	}

	/** Presses a mouse button on the component (the popup button with popup = true). */
	static void press(Component c, int x, int y, boolean popup) throws Exception {
		onEDT(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, popup,
					popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
			return null;
		});
	}

	/** The showing menu item (of a popup) with that text. */
	static JMenuItem menuItem(String text) throws Exception {
		return onEDT(() -> {
			for (Window w : Window.getWindows())
				for (JMenuItem item : find(w, JMenuItem.class))
					if (item.isShowing() && text.equals(item.getText().trim())) return item;
			throw new AssertionError("no menu item " + text);
		});
	}

	static void click(String text) throws Exception {
		JMenuItem item = menuItem(text);
		onEDT(() -> { item.doClick(); return null; });
	}

	/** Right-clicks the top-left quarter of the grid (its first cell) and picks the popup item. */
	private void popupOnFirstCell(String item) throws Exception {
		Component grid = (Component) app.multiTagGrid;
		// The event is sent to app, so the grid point is converted into app's coordinates.
		Point p = onEDT(() -> SwingUtilities.convertPoint(grid, grid.getWidth() / 4, grid.getHeight() / 4, app));
		press(app, p.x, p.y, false);
		press(app, p.x, p.y, true);
		click(item);
	}

	/** The Tag Grid's tag with that ID, or null. */
	private Tag tag(String epc) {
		for (Tag tag : app.getTagTable().getTagList()) if (tag.getTagID().equals(epc)) return tag;
		return null;
	}

	/**
	 * Reads the table model's list, which holds the tags in their shown order.
	 */
	private List<String> tableEPCs() throws Exception {
		return onEDT(() -> {
			List<String> epcs = new ArrayList<String>();
			for (Object tag : ((MultiTagTable) app.multiTagTable).getTableModel().tagTable) epcs.add(((Tag) tag).getTagID());
			return epcs;
		});
	}

	/** Shows or hides a table column through the header's popup menu. */
	private void toggleColumn(String title) throws Exception {
		JTableHeader header = ((MultiTagTable) app.multiTagTable).table.getTableHeader();
		press(header, 20, 5, true);
		click(title);
	}

	@Test
	void testTheGridAndTheTableShowTheReadersTagsAndTheTableSortsByAColumn() throws Exception {
		start(0);
		waitFor(() -> app.multiTagGrid.getTagCount() == 3);
		waitFor(() -> "Tags: 3".equals(app.tagTotalLabel.getText()));
		assertEquals("127.0.0.1:" + Preferences.get("Acquire_ListenerPort", 0), device.getAttribute("TagStreamAddress"));

		onEDT(() -> { app.sizeComboBox.setSelectedIndex(app.sizeComboBox.getItemCount() - 1); return null; });
		assertTrue(((Component) app.multiTagTable).isShowing());
		waitFor(() -> app.multiTagTable.getTagCount() == 3);
		JTableHeader header = ((MultiTagTable) app.multiTagTable).table.getTableHeader();
		// Column 5 is the RSSI header, and a click on it sorts by that column.
		Rectangle rssi = onEDT(() -> header.getHeaderRect(5));
		// The first click sorts ascending (1000, 2000, 3000 gives DRILL, PUMP, LADDER). The second
		// click reverses the order.
		for (List<String> order : Arrays.asList(Arrays.asList(DRILL, PUMP, LADDER), Arrays.asList(LADDER, PUMP, DRILL))) {
			onEDT(() -> {
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						rssi.x + 5, 5, 1, false, MouseEvent.BUTTON1));
				return null;
			});
			assertEquals(order, tableEPCs());
		}
	}

	@Test
	void testMaskingTheSelectedTagLimitsTheTagsAndClearMaskBringsThemBack() throws Exception {
		start(2); // a 2 x 2 grid: the tags fill it in the order they were read
		onEDT(() -> { app.persistComboBox.setSelectedIndex(0); return null; }); // 1 s
		waitFor(() -> app.multiTagGrid.getTagCount() == 3);

		// The grid's private tagList array tells which tag is in the first cell, which is the tag
		// the mask must select.
		Field cells = MultiTagGrid.class.getDeclaredField("tagList");
		cells.setAccessible(true);
		String first = ((Tag[]) cells.get(app.multiTagGrid))[0].getTagID();
		popupOnFirstCell("Mask Selected Tag");
		assertEquals(first, app.multiTagGrid.getSelectedTag().getTagID());
		// The mask ends with the EPC with its spaces removed and regrouped in pairs: the regex
		// adds a space after each two characters except the last pair, so "E200 3412" becomes "E2
		// 00 34 12".
		waitFor(() -> ("1 32 96 " + first.replace(" ", "").replaceAll("(..)(?!$)", "$1 ")).equals(device.getAttribute("AcqG2Mask")));
		assertEquals("Include", device.getAttribute("AcqG2MaskAction"));
		// Only the masked tag is read now, so the other two age out after the 1 s persist time.
		waitFor(() -> app.multiTagGrid.getTagCount() == 1);
		assertEquals(first, app.getTagTable().getTagList()[0].getTagID());

		popupOnFirstCell("Clear Mask");
		// Clearing the mask sets the reader's mask to "0", and all three tags are read again.
		waitFor(() -> "0".equals(device.getAttribute("AcqG2Mask")));
		waitFor(() -> app.multiTagGrid.getTagCount() == 3);
	}

	@Test
	void testSaveDataWritesTheTableAsItIsShownToAFile() throws Exception {
		start(app.sizeComboBox.getItemCount() - 1);
		waitFor(() -> app.multiTagTable.getTagCount() == 3);
		// Count was showing, so this hides it and leaves five columns.
		toggleColumn("Count");
		assertEquals(5, onEDT(() -> ((MultiTagTable) app.multiTagTable).getColumnModel().getColumnCount()));

		File saved = dir.resolve("tags.csv").toFile();
		Rectangle row = onEDT(() -> ((MultiTagTable) app.multiTagTable).table.getCellRect(0, 0, true));
		press(((MultiTagTable) app.multiTagTable).table, row.x + 5, row.y + 5, true);
		// The file chooser is modal, so the click runs later on the event thread while the test
		// waits for the chooser to show.
		SwingUtilities.invokeLater(menuItem("Save Data")::doClick);
		JFileChooser chooser = com.pribezo.TestSupport.waitForShowing(JFileChooser.class);
		onEDT(() -> { chooser.setSelectedFile(saved); chooser.approveSelection(); return null; });
		waitFor(() -> saved.length() > 0);

		List<String> lines = Files.readAllLines(saved.toPath());
		// The header lists just the shown columns, without Count.
		assertEquals("EPC, Antenna, First Seen, Last Seen, RSSI", lines.get(0));
		assertEquals(4, lines.size());
		for (String line : lines.subList(1, 4)) {
			String[] fields = line.split(", ");
			assertEquals(5, fields.length, line);
			assertTrue(Arrays.asList(DRILL, LADDER, PUMP).contains(fields[0]), line);
			// No antenna was set on the simulated tags, so every row reports 0.
			assertEquals("0", fields[1], line);
			assertTrue(fields[2].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}") && fields[3].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"), line);
			// The weakest tag was set to 1000, so each saved RSSI exceeds 900.
			assertTrue(Double.parseDouble(fields[4]) > 900, line);
		}
	}

	@Test
	void testATagCollectionsImagesAndNameShowForItsTags() throws Exception {
		// The collection file names the collection and gives DRILL an image and a name. The other
		// two tags are not listed.
		Path data = Files.createDirectories(dir.resolve("data"));
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", data.resolve("drill.png").toFile());
		Files.write(data.resolve("tools.aln"), Arrays.asList("# RFID Gateway tag collection", "NAME = Tool Crib",
				"[TAG]", "TAGID = " + DRILL, "IMAGE = drill.png", "NAME = Cordless Drill"));
		Preferences.set(PreferencesData.DATA_DIRECTORY, data.toString());
		PreferencesData.initTagCollectionData(frame);
		start(0);
		MultiTagGrid grid = (MultiTagGrid) app.multiTagGrid;
		waitFor(() -> grid.getTagCount() == 3);
		Tag drill = tag(DRILL);
		// With no collection selected, DRILL shows the default image that getImage returns for a
		// null name.
		assertSame(TagCollectionManager.getImage(grid, null, true), grid.getImage(drill));

		// A popup item named after the collection selects it. The choice is saved in the
		// preferences and shown in the corporate label.
		popupOnFirstCell("Tool Crib");
		assertEquals("Tool Crib", Preferences.get(HALInventoryApplication.SELECTED_TAG_COLLECTION, ""));
		assertEquals("Tool Crib", app.getCorporateLabel().getText());
		waitFor(() -> app.getCorporateLabel().isShowing() && app.getCorporateLabel().getHeight() > 0);
		assertSame(TagCollectionManager.getImage(grid, "drill.png", false), grid.getImage(drill));
		// LADDER is not in the collection, so it keeps the default image.
		assertSame(TagCollectionManager.getImage(grid, null, true), grid.getImage(tag(LADDER)));

		// Picking Default clears the label and brings back the default image for DRILL.
		popupOnFirstCell("Default");
		assertEquals("", app.getCorporateLabel().getText());
		assertSame(TagCollectionManager.getImage(grid, null, true), grid.getImage(drill));
	}

	@Test
	void testTagsThatLeaveTheFieldFadeOutAndGo() throws Exception {
		start(0);
		onEDT(() -> { app.persistComboBox.setSelectedIndex(1); return null; }); // 3 s
		waitFor(() -> app.multiTagGrid.getTagCount() == 3);
		Tag ladder = tag(LADDER);
		device.removeTag(LADDER);
		// Once LADDER has been gone for 1 s of its 3 s persist time, its time to live must lie
		// between 0 and 2500 ms.
		Thread.sleep(1000);
		long ttl = ladder.getTimeToLive();
		assertTrue(ttl > 0 && ttl < 2500, "" + ttl);
		Thread.sleep(500);
		assertTrue(ladder.getTimeToLive() < ttl);
		// A fading tag stays in the grid until its time to live runs out.
		assertEquals(3, app.multiTagGrid.getTagCount());
		waitFor(() -> app.multiTagGrid.getTagCount() == 2);
		assertEquals(null, tag(LADDER));
		waitFor(() -> "Tags: 2".equals(app.tagTotalLabel.getText()));
	}

	@Test
	void testTheCustomFormatsAreDecodedFromTheTagStreamAndFromPolledTagLists() throws Exception {
		// PUMP reports antenna 3 while the other tags keep 0, so the decoded antenna can be told
		// apart.
		device.getTag(PUMP).setAntenna(3);
		start(0);
		waitFor(() -> app.multiTagGrid.getTagCount() == 3);
		// The stream format carries each field the tags are checked for below: antenna, count and
		// RSSI.
		assertEquals("EPC:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p, RSSI:${RSSI}", device.getAttribute("TagStreamCustomFormat"));
		assertEquals(Arrays.asList(0, 0, 3), Arrays.asList(tag(DRILL).getAntenna(), tag(LADDER).getAntenna(), tag(PUMP).getAntenna()));
		assertEquals(3000, tag(LADDER).getRSSI(), 200);
		assertTrue(tag(DRILL).getRenewCount() > 0);

		// With the tag stream off, a tag added later can only arrive through a polled tag list,
		// and its RSSI of 500 must be decoded from that list.
		popupOnFirstCell("Don't Use Tag Stream");
		waitFor(() -> "Off".equals(device.getAttribute("TagStreamMode")));
		device.addTag("3000 0000 0000 0000 0000 0099").setRssi(500);
		waitFor(() -> app.multiTagGrid.getTagCount() == 4);
		assertEquals(500, tag("3000 0000 0000 0000 0000 0099").getRSSI(), 50);
	}

	@Test
	void testColumnChoicesSetTheReadersCustomFormats() throws Exception {
		start(app.sizeComboBox.getItemCount() - 1);
		String base = "EPC:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p";
		// In the table view both the stream and list formats end with the RSSI field, and the list
		// format is read with a direct reader command.
		waitFor(() -> (base + ", RSSI=${RSSI}").equals(device.getAttribute("TagStreamCustomFormat")));
		assertEquals("TagListCustomFormat = " + base + ", RSSI=${RSSI}", device.execute("get TagListCustomFormat"));
		waitFor(() -> app.multiTagTable.getTagCount() == 3);

		// Hiding the RSSI column drops its field from the format sent to the reader.
		toggleColumn("RSSI");
		waitFor(() -> base.equals(device.getAttribute("TagStreamCustomFormat")));
		assertEquals(base, TagUtil.getCustomFormatString());
		toggleColumn("Antenna"); // not a custom field: the format stays
		toggleColumn("RSSI");
		waitFor(() -> (base + ", RSSI=${RSSI}").equals(device.getAttribute("TagStreamCustomFormat")));
		// Once RSSI is shown again the table has five columns, and RSSI values come back from the
		// reader.
		assertEquals(5, onEDT(() -> ((MultiTagTable) app.multiTagTable).getColumnModel().getColumnCount()));
		waitFor(() -> ((Tag) ((MultiTagTable) app.multiTagTable).getTableModel().tagTable.get(0)).getRSSI() > 0);
	}

	@Test
	void testPersistChoicesAndACollectionsPersistTimeAgeTheTags() throws Exception {
		// The tag goes straight into the tag table, so persist times are checked without the
		// reader.
		Tag tag = new Tag(DRILL);
		app.getTagTable().addTag(tag);
		// Persist time in ms for each combo index. The last index gives -1, which keeps tags
		// forever.
		int[] times = {1000, 3000, 5000, 10000, 30000, 60000, 600000, -1};
		for (int i = 0; i < times.length; i++) {
			int choice = i;
			onEDT(() -> { app.persistComboBox.setSelectedIndex(choice); return null; });
			assertEquals(times[i], tag.getPersistTime(), "choice " + i);
		}
		assertEquals(-1, tag.getTimeToLive());
		Thread.sleep(50);
		app.getTagTable().removeOldTags();
		assertEquals(1, app.multiTagGrid.getTagCount()); // forever

		com.pribezo.enterpriseTags.tags.TagCollection collection = new com.pribezo.enterpriseTags.tags.TagCollection();
		collection.put("NAME", "Shelf");
		collection.put("PERSIST-TIME", "200");
		// A collection's numeric PERSIST-TIME overrides the combo choice and also cuts the tag's
		// time to live to at most 200 ms.
		app.installTagCollection(collection);
		assertEquals(200, tag.getPersistTime());
		assertTrue(tag.getTimeToLive() <= 200);
		// A PERSIST-TIME that is not a number leaves the tag at 5000 ms.
		collection.put("PERSIST-TIME", "soon");
		app.installTagCollection(collection);
		assertEquals(5000, tag.getPersistTime());
		// Index 0 is 1000 ms, so after 1100 ms the time to live is 0 and removeOldTags drops the
		// tag. An empty table then returns null rather than an empty array.
		onEDT(() -> { app.persistComboBox.setSelectedIndex(0); return null; });
		Thread.sleep(1100);
		assertEquals(0, tag.getTimeToLive());
		app.getTagTable().removeOldTags();
		assertEquals(0, app.multiTagGrid.getTagCount());
		assertEquals(null, app.getTagTable().getTagList());
	}
}
