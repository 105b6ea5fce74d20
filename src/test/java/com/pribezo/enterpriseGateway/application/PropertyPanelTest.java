/*
 * Shows a PropertyPanel inside a small test application connected to a simulated reader, and
 * checks both directions. At the start the panel must show the reader's attenuation and the
 * acquire settings kept in Preferences. Then the user's changes to the slider, the mode, the
 * parameter and its value must become reader commands. The panel queues commands through the
 * PropertyListener calls, and the application thread sends them to the reader on each turn.
 * waitForTheQueue lets the test wait until the queue is drained before it queries the reader.
 */
package com.pribezo.enterpriseGateway.application;

import static com.pribezo.TestSupport.button;
import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.networkReader;
import static com.pribezo.TestSupport.onEDT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import simreader.SimulatedReader;

/** An application's PropertyPanel: it shows the selected reader's settings and turns the user's changes into reader commands. */
public class PropertyPanelTest {

	/** An application as the Gateway's use the panel: the panel queues commands, the application thread sends them. */
	public static class PanelApplication extends ApplicationPanel implements PropertyListener {
		final PropertyPanel propertyPanel;
		/**
		 * The panel fills this list on the EDT through queueReaderCommand and the application
		 * thread drains it, so every access locks on the list.
		 */
		final List<Object> queuedCommands = new ArrayList<Object>();
		AlienClass1Reader reader;

		public PanelApplication() {
			setName("Property Panel Test");
			setSleepTime(10);
			setLayout(new BorderLayout());
			propertyPanel = new PropertyPanel(this);
			propertyPanel.add(PropertyPanel.APP_TITLE);
			propertyPanel.setAppTitle(getName());
			propertyPanel.add(PropertyPanel.ANTENNAS | PropertyPanel.ACQUIRE_PARAMS | PropertyPanel.RF_ATTENUATION);
			add(propertyPanel, BorderLayout.WEST);
		}

		/**
		 * Fetches the open reader and configures the panel for it before the thread starts, so the
		 * first turn already has a reader; a failure to get the reader is rethrown unchecked.
		 */
		public void startApplication() {
			try {
				reader = ReaderManager.getOpenReader();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			propertyPanel.configurePanelForReader(reader);
			super.startApplication();
		}

		/**
		 * Sends every queued command to the reader and then clears the queue, all under the lock,
		 * so hasQueuedCommands reads empty only once the commands have been sent. A failing
		 * command becomes an IllegalStateException that names it.
		 */
		public void runApplication() {
			synchronized (queuedCommands) {
				for (Object command : queuedCommands) {
					try {
						reader.doReaderCommand((String) command);
					} catch (Exception e) {
						throw new IllegalStateException(command + ": " + e.getMessage());
					}
				}
				queuedCommands.clear();
			}
		}

		public void queueReaderCommand(Object command) {
			synchronized (queuedCommands) {
				queuedCommands.add(command);
			}
		}

		public void resume() {
		}

		public void pause() {
		}

		boolean hasQueuedCommands() {
			synchronized (queuedCommands) {
				return !queuedCommands.isEmpty();
			}
		}
	}

	private SimulatedReader device;
	private PanelApplication application;
	private JFrame frame;

	/**
	 * Releases each test's application, reader and frame; the frame is disposed on the EDT.
	 */
	@AfterEach
	void stop() throws Exception {
		if (application != null) application.stopApplication();
		ReaderManager.setReader(null, null);
		if (device != null) device.stop();
		SwingUtilities.invokeAndWait(() -> {
			if (frame != null) frame.dispose();
		});
	}

	@Test
	void testPanelShowsTheReadersSettingsAndSendsTheUsersChanges() throws Exception {
		// These preferences feed the panel's acquire settings: Inventory and Global Scroll keep
		// separate G2 counts, 2 and 7.
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("Acquire_Use Preferences", true);
		Preferences.set("Acquire_Inventory_G2 - Count", 2);
		Preferences.set("Acquire_Global Scroll_G2 - Count", 7);
		device = new SimulatedReader();
		device.setAttribute("RFAttenuation", "40");
		device.start();
		DiscoveryItem di = networkReader(device.getPort());
		// The simulated reader becomes the manager's open reader, which startApplication picks up.
		ReaderManager.setReader(di, di.getReader());

		// Installing, showing and starting run in one EDT task, so the panel is configured before
		// the checks below.
		SwingUtilities.invokeAndWait(() -> {
			application = (PanelApplication) ApplicationManager.installApplication(PanelApplication.class.getName());
			frame = new JFrame();
			frame.add(application);
			frame.setSize(400, 500);
			frame.setVisible(true);
			application.startApplication();
		});

		// the panel shows what the reader has, and the inventory settings of the preferences
		JSlider slider = onEDT(() -> find(application, JSlider.class).get(0));
		JRadioButton inventory = onEDT(() -> button(application, JRadioButton.class, Messages.getString("PropertyPanel.Inventory")));
		JRadioButton globalScroll = onEDT(() -> button(application, JRadioButton.class, Messages.getString("PropertyPanel.GlobalScroll")));
		JComboBox params = onEDT(() -> find(application, JComboBox.class).get(0));
		GUITextField paramValue = onEDT(() -> find(application, GUITextField.class).get(0));
		// The slider starts at the reader's RFAttenuation of 40.
		assertEquals(40, (int) onEDT(() -> slider.getValue()));
		assertEquals(150, (int) onEDT(() -> slider.getMaximum())); // an ALR-9800
		assertTrue(onEDT(() -> inventory.isSelected()));
		assertEquals("Cycles = 1", onEDT(() -> params.getSelectedItem().toString()));
		assertEquals("1", onEDT(() -> paramValue.getText()));
		waitForTheQueue();
		// The Inventory count of 2 from the preferences is expected on the device once the queue
		// drains.
		assertEquals("2", device.getAttribute("AcqG2Count"));

		// the user's changes go to the reader
		SwingUtilities.invokeAndWait(() -> {
			slider.setValue(50);
			globalScroll.doClick();
			params.setSelectedIndex(2);
			paramValue.setText("12");
			paramValue.postActionEvent();
		});
		waitForTheQueue();
		assertEquals("RFAttenuation = 50", application.reader.doReaderCommand("get RFAttenuation").trim());
		assertEquals("AcquireMode = Global Scroll", application.reader.doReaderCommand("get AcquireMode").trim());
		// Switching to Global Scroll brings that mode's own preference count, 7, to the device.
		assertEquals("AcqG2Count = 7", application.reader.doReaderCommand("get AcqG2Count").trim());
		// Q is kept within the parameter's range 0..7
		assertEquals("7", onEDT(() -> paramValue.getText()));
		assertEquals("AcqG2Q = 7", application.reader.doReaderCommand("get AcqG2Q").trim());
	}

	private void waitForTheQueue() throws Exception {
		// Polls every 20 ms, at most 200 times (about 4 s), until the queue is empty; the final 50
		// ms pause runs either way.
		for (int i = 0; i < 200 && application.hasQueuedCommands(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(50);
	}
}
