/*
 * Runs the External I/O application against a simulated reader and checks it through its own Swing
 * controls and the reader's ExternalOutput attribute. Each test gets fresh preferences and a
 * started device registered as the selected reader, and only then calls start(), which installs
 * and starts the application on the event thread. The pin toggle buttons show the inputs and set
 * the outputs, and states() reads them back as a digit string. Teardown stops the application
 * before it clears the selected reader and stops the device.
 */
package com.pribezo.enterpriseGateway.engineering;

import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.usePreferences;
import static com.pribezo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simreader.SimulatedReader;

/** External I/O as the Gateway installs it: the reader's inputs shown, its outputs set from the switches and the value field. */
public class ExternalIOApplicationTest {

	/**
	 * JUnit makes a new directory for each test, and usePreferences points Preferences at it, so
	 * each test's preference values live in a directory of its own.
	 */
	@TempDir
	Path dir;

	private SimulatedReader device;
	private DiscoveryItem di;
	private ExternalIOApplication application;

	/**
	 * The device is started before its port is used to build the discovery item, and that item
	 * becomes the selected reader before any test installs the application.
	 */
	@BeforeEach
	void selectTheReader() throws Exception {
		usePreferences(dir);
		device = new SimulatedReader();
		device.start();
		di = networkReader(device.getPort());
		ReaderManager.setReader(di, di.getReader());
	}

	/**
	 * application stays null when a test fails before start(). The selected reader is static state
	 * in ReaderManager, so it is cleared here rather than left for the next test.
	 */
	@AfterEach
	void stop() throws Exception {
		if (application != null) application.stopApplication();
		ReaderManager.setReader(null, null);
		device.stop();
		restorePreferences();
	}

	/**
	 * Both the install and the start run on the event thread. onEDT returns the callable's value,
	 * which here is the installed application found by its class name.
	 */
	private void start() throws Exception {
		application = onEDT(() -> (ExternalIOApplication) ApplicationManager.installApplication(ExternalIOApplication.class.getName()));
		onEDT(() -> { application.startApplication(); return null; });
	}

	/** The input indicators (pins 3..0), then the output switches (pins 7..0). */
	private List<JToggleButton> pins() {
		// Indices 0 to 3 are the inputs and 4 to 11 are the outputs, so index 11 is output pin 0
		// and index 8 is input pin 0.
		return find((Container) application.getComponent(1), JToggleButton.class);
	}

	/** 1 for each pin switched on, in the order of pins(). */
	private String states() throws Exception {
		// With input 5 and no outputs set, this gives "0101" followed by eight zeros.
		return onEDT(() -> { String s = ""; for (JToggleButton b : pins()) s += b.isSelected() ? 1 : 0; return s; });
	}

	private String output() {
		return device.getAttribute("ExternalOutput");
	}

	@Test
	void testShowsTheInputsAndSetsTheOutputsFromTheSwitchesAndTheValueField() throws Exception {
		// The input is set before start, so the first value the application shows is already 5.
		device.setExternalInput(5);
		start();
		// The large value label and the value field are the only components picked out by their
		// 48-point font.
		JLabel inputValue = onEDT(() -> find(application, JLabel.class).stream().filter(l -> l.getFont().getSize() == 48).findFirst().get());
		GUITextField outputValue = onEDT(() -> find(application, GUITextField.class).stream().filter(f -> f.getFont().getSize() == 48).findFirst().get());
		waitFor(() -> "5".equals(inputValue.getText()));
		// 5 is binary 0101 over input pins 3 to 0.
		assertEquals("0101" + "00000000", states());
		device.setExternalInput(10);
		waitFor(() -> "10".equals(inputValue.getText()));
		// 10 is binary 1010, so the indicators follow the reader's input while the application
		// runs.
		assertEquals("1010" + "00000000", states());

		// Switching on output pins 0 and 3 gives 1 + 8 = 9. The value goes both to the reader and
		// into the value field.
		onEDT(() -> { pins().get(11).doClick(); pins().get(8).doClick(); return null; }); // pins 0 and 3
		assertEquals("9", output());
		assertEquals("9", onEDT(() -> outputValue.getText()));

		// postActionEvent fires the field's action just as pressing Enter would.
		onEDT(() -> { outputValue.setText("170"); outputValue.postActionEvent(); return null; });
		assertEquals("170", output());
		// 170 is binary 10101010, so output switches 7, 5, 3 and 1 turn on to match the value
		// typed in the field.
		assertEquals("1010" + "10101010", states());
	}

	@Test
	void testReaderTypeSetsThePinsShownAndValuesBeyondTheOutputsAreNotSent() throws Exception {
		start();
		// Each entry pairs a reader type with the pins that should be visible: four input digits,
		// a space, then eight output digits.
		String[][] types = {{"ALR-9800", "1111 11111111"}, {"ALR-9640", "1111 00001111"},
				{"ALR-9770", "0000 00000000"}, {"ALR-9890", "1111 00000000"}, {"ALR-9650", "0011 00000011"}};
		for (String[] type : types) {
			// The application is stopped before the type changes and started again, so the visible
			// pins are checked after a fresh start with the new type.
			application.stopApplication();
			di.setReaderType("Alien RFID Reader, Model: " + type[0]);
			String shown = onEDT(() -> {
				application.startApplication();
				String s = "";
				// A space goes in after the fourth digit so the string has the same layout as the
				// table.
				for (JToggleButton b : pins()) s += (s.length() == 4 ? " " : "") + (b.isVisible() ? 1 : 0);
				return s;
			});
			assertEquals(type[1], shown, type[0]);
		}
		// an ALR-9650 has outputs 0 and 1: 3 is sent, 5 is not
		GUITextField outputValue = onEDT(() -> find(application, GUITextField.class).stream().filter(f -> f.getFont().getSize() == 48).findFirst().get());
		onEDT(() -> { outputValue.setText("3"); outputValue.postActionEvent(); outputValue.setText("5"); outputValue.postActionEvent(); return null; });
		// 5 needs output pin 2, which the last type lacks, so the reader keeps the 3 sent before
		// it.
		assertEquals("3", output());
	}

	@Test
	void testAutomaticOutputsStepFromTheMinimumToTheMaximumAndWrap() throws Exception {
		// These preferences are set before start() so the running application uses them: step from
		// 2 to 4 by 1 with no dwell.
		Preferences.set("ExternalIO_AutoOutputs", true);
		Preferences.set("ExternalIO_AutoOutputsMin", 2);
		Preferences.set("ExternalIO_AutoOutputsMax", 4);
		Preferences.set("ExternalIO_AutoOutputsDwell", 0);
		Preferences.set("ExternalIO_AutoOutputsStep", 1);
		start();
		// The list records each distinct ExternalOutput value in order. The first entry is the
		// value before any automatic step.
		List<String> values = new ArrayList<String>();
		values.add(output());
		// The loop polls every 10 ms, up to 500 times (about 5 s), until six values are seen.
		for (int i = 0; i < 500 && values.size() < 6; i++) {
			if (!output().equals(values.get(values.size() - 1))) values.add(output());
			Thread.sleep(10);
		}
		// After the starting 0 the output runs 2, 3, 4 and then wraps back to the minimum 2.
		assertEquals("[0, 2, 3, 4, 2, 3]", values.toString());
	}
}
