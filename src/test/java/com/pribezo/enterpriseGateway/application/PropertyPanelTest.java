package com.pribezo.enterpriseGateway.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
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

		public void startApplication() {
			try {
				reader = ReaderManager.getOpenReader();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			propertyPanel.configurePanelForReader(reader);
			super.startApplication();
		}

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
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("Acquire_Use Preferences", true);
		Preferences.set("Acquire_Inventory_G2 - Count", 2);
		Preferences.set("Acquire_Global Scroll_G2 - Count", 7);
		device = new SimulatedReader();
		device.setAttribute("RFAttenuation", "40");
		device.start();
		DiscoveryItem di = new DiscoveryItem();
		di.setReaderName(SimulatedReader.DEFAULT_NAME);
		di.setReaderType(SimulatedReader.DEFAULT_TYPE);
		di.setReaderAddress("127.0.0.1");
		di.setCommandPort(device.getPort());
		di.setConnection("Network");
		di.setUsername("alien");
		di.setPassword("password");
		ReaderManager.setReader(di, di.getReader());

		SwingUtilities.invokeAndWait(() -> {
			application = (PanelApplication) ApplicationManager.installApplication(PanelApplication.class.getName());
			frame = new JFrame();
			frame.add(application);
			frame.setSize(400, 500);
			frame.setVisible(true);
			application.startApplication();
		});

		// the panel shows what the reader has, and the inventory settings of the preferences
		JSlider slider = find(JSlider.class, null);
		JRadioButton inventory = find(JRadioButton.class, Messages.getString("PropertyPanel.Inventory"));
		JRadioButton globalScroll = find(JRadioButton.class, Messages.getString("PropertyPanel.GlobalScroll"));
		JComboBox params = find(JComboBox.class, null);
		GUITextField paramValue = find(GUITextField.class, null);
		assertEquals(40, (int) onEDT(() -> slider.getValue()));
		assertEquals(150, (int) onEDT(() -> slider.getMaximum())); // an ALR-9800
		assertTrue(onEDT(() -> inventory.isSelected()));
		assertEquals("Cycles = 1", onEDT(() -> params.getSelectedItem().toString()));
		assertEquals("1", onEDT(() -> paramValue.getText()));
		waitForTheQueue();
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
		assertEquals("AcqG2Count = 7", application.reader.doReaderCommand("get AcqG2Count").trim());
		// Q is kept within the parameter's range 0..7
		assertEquals("7", onEDT(() -> paramValue.getText()));
		assertEquals("AcqG2Q = 7", application.reader.doReaderCommand("get AcqG2Q").trim());
	}

	private void waitForTheQueue() throws Exception {
		for (int i = 0; i < 200 && application.hasQueuedCommands(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(50);
	}

	private <T extends Component> T find(Class<T> type, String text) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> found.set(find(application, type, text)));
		assertNotNull(found.get(), type.getSimpleName() + " " + text);
		return found.get();
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return type.cast(c);
			if (c instanceof Container) {
				T t = find((Container) c, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	private static <T> T onEDT(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) throw failure.get();
		return result.get();
	}
}
