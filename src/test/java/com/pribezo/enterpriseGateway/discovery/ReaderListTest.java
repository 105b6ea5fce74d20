package com.pribezo.enterpriseGateway.discovery;

import static com.pribezo.TestSupport.choosePopupItem;
import static com.pribezo.TestSupport.closeGateway;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.heartbeating;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.socat;
import static com.pribezo.TestSupport.startGateway;
import static com.pribezo.TestSupport.useGatewayPreferences;
import static com.pribezo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** The reader list of the Gateway's main window: readers heard and read from manualreaders.txt, sorted, removed. */
class ReaderListTest {

	@TempDir
	Path dir;

	private GatewayWindow window;
	/**
	 * Every simulated reader started by a test is added here so teardown stops it.
	 */
	private final List<SimulatedReader> devices = new ArrayList<SimulatedReader>();

	@AfterEach
	void close() throws Exception {
		if (window != null) closeGateway(window);
		for (SimulatedReader device : devices) device.stop();
		// The file lives in the working directory, shared by all tests, so it is removed after
		// each one.
		Files.deleteIfExists(Paths.get("manualreaders.txt"));
		restorePreferences();
	}

	/** The names of the listed readers, in list order. */
	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ReaderList.getList().getModel().getSize(); i++)
			names.add(((DiscoveryItem) ReaderList.getList().getModel().getElementAt(i)).getReaderName());
		return names;
	}

	@Test
	void testListFillsFromHeartbeatsAndTheFileSortsByEachChoiceAndRemovesAReader() throws Exception {
		// The returned port is the one heartbeating() sends each simulated reader's heartbeats to.
		int port = useGatewayPreferences(dir);
		// A single manual reader, written as address:port, tab, name, tab, type. It lists as "Back
		// Door".
		Files.write(Paths.get("manualreaders.txt"), Arrays.asList("127.0.0.1:1\tBack Door\tALR-9650"));
		window = startGateway();
		// heard in this order: name, type and MAC orders each differ from it and from each other
		for (String reader : new String[] {"Bravo ALR-9900 03", "Charlie ALR-9650 02", "Alpha ALR-9800 01"}) {
			String[] fields = reader.split(" ");
			SimulatedReader device = new SimulatedReader();
			device.setName(fields[0]);
			device.setType(fields[1]);
			// The last MAC byte comes from the third field, so MAC order is Alpha (01), Charlie
			// (02), Bravo (03).
			device.setAttribute("MACAddress", "00:80:66:00:00:" + fields[2]);
			devices.add(heartbeating(device, port));
			// Each reader must be listed before the next one starts, which fixes the discovery
			// order as Bravo, Charlie, Alpha.
			waitFor(() -> names().contains(fields[0]));
		}
		ReaderList readerList = onEDT(() -> find(window, ReaderList.class).get(0));
		JComboBox picker = onEDT(() -> find(readerList, JComboBox.class).get(0));

		// manual readers come after the heard ones, whatever the order (IP addresses alike keep the order heard)
		for (String sort : new String[] {"DiscoveryTime Bravo Charlie Alpha", "ReaderType Charlie Alpha Bravo",
				"IPAddress Bravo Charlie Alpha", "ReaderName Alpha Bravo Charlie", "tMac Alpha Charlie Bravo"}) {
			String[] order = sort.split(" ");
			// The sort is chosen by its localized label, the same text the picker shows.
			onEDT(() -> { picker.setSelectedItem(Messages.getString("ReaderList.SortMenu." + order[0])); return null; });
			assertEquals(Arrays.asList(order[1], order[2], order[3], "Back Door"), names(), order[0]);
		}
		// a reader without a MAC (as the manual one) has its place in the MAC order
		DiscoveryItem manual = (DiscoveryItem) ReaderList.getList().getModel().getElementAt(3);
		DiscoveryItem heard = (DiscoveryItem) ReaderList.getList().getModel().getElementAt(0);
		DiscoveryItem[] items = {manual, heard};
		// The comparator, used directly, puts a reader with a MAC before one without, as the list
		// does.
		Arrays.sort(items, readerList.new MACAddressComparator());
		assertEquals(Arrays.asList(heard, manual), Arrays.asList(items));

		// the popup's Remove Reader on the manual reader: gone from the list and from the file
		choosePopupItem(ReaderList.getList(), 3, Messages.getString("ReaderList.Popup.Item.Remove"));
		assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), names());
		// Removal empties the file; it does not delete it.
		assertEquals(0, Files.size(Paths.get("manualreaders.txt")));
	}

	@Test
	void testASerialReaderWhoseDeviceIsGoneLeavesAtTheNextScanAndTheOtherStays() throws Exception {
		useGatewayPreferences(dir);
		Preferences.set("SerialEnabled", true);
		Preferences.set("SelectedSerialPorts", "/dev/ttyUSB8, /dev/ttyUSB9");
		List<Process> bridges = new ArrayList<Process>();
		try {
			for (String name : new String[] {"Serial A", "Serial B"}) {
				SimulatedReader device = new SimulatedReader();
				device.setName(name);
				device.setSerialPort(0);
				device.start();
				devices.add(device);
				// devices.size() is 1 and then 2 here, giving /dev/ttyUSB8 and /dev/ttyUSB9, the
				// two ports selected above.
				bridges.add(socat("/dev/ttyUSB" + (7 + devices.size()), device.getSerialPort()));
			}
			window = startGateway();
			// The button is found by its tooltip because its text changes while a scan runs.
			JButton rescan = onEDT(() -> find(window, JButton.class).stream()
					.filter(b -> Messages.getString("ReaderList.ToolTip.SerialScan").equals(b.getToolTipText())).findFirst().get());
			waitFor(() -> names().size() == 2);

			// Index 1 is "Serial B".
			bridges.get(1).destroy(); // as an adapter is unplugged: its device file goes
			bridges.get(1).waitFor();
			// The rescan is clicked only once the first scan is over.
			waitFor(() -> Messages.getString("ReaderList.Button.RescanSerial").equals(rescan.getText())); // the first scan is over
			onEDT(() -> { rescan.doClick(); return null; });
			waitFor(() -> names().equals(Arrays.asList("Serial A")));
		} finally {
			for (Process bridge : bridges) bridge.destroy();
		}
	}
}
