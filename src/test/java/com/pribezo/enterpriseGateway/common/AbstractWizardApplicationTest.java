/*
 * Checks how AbstractWizardApplication moves between layers, using the discovery wizard, which is
 * installed fresh before each test and stopped after it. Each test starts the wizard on the event
 * thread. It then reads the wizard's state through helpers that query the Swing tree there:
 * layer() for the shown layer, title() and button() for the wizard's own controls, and click() for
 * a press that finishes before it returns. VetoLayer and RunLayer are shown by class name to test
 * the exit veto and the application thread.
 */
package com.pribezo.enterpriseGateway.common;

import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.enterpriseGateway.application.ApplicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How a wizard is driven: the layer chain, the buttons, the veto and the application thread. */
class AbstractWizardApplicationTest {

	/**
	 * The discovery wizard's first layer, and both the next and the previous layer of VetoLayer.
	 */
	private static final String INTRO = "com.pribezo.enterpriseGateway.discovery.DiscoveryIntroLayer";

	private AbstractWizardApplication wizard;

	@BeforeEach
	void install() {
		wizard = (AbstractWizardApplication) ApplicationManager.installApplication(
				"com.pribezo.enterpriseGateway.discovery.DiscoveryWizardApplication");
		assertNotNull(wizard);
	}

	@AfterEach
	void stop() {
		wizard.stopApplication();
	}

	@Test
	void testNextAndPreviousFollowTheLayersClassNamesAndFinishOrCancelEndsTheWizard() throws Exception {
		onEDT(() -> { wizard.startApplication(); return null; });
		AbstractWizardLayer intro = layer();
		assertEquals(INTRO, intro.getClass().getName());
		assertEquals("Reader Discovery", title());
		assertFalse(button("Previous").isEnabled());

		// Next: the layer the intro names (the network layer), which names the intro as its previous one
		click("Next");
		AbstractWizardLayer network = layer();
		assertEquals(intro.getNextLayerClassName(), network.getClass().getName());
		assertFalse(intro.isVisible());
		assertEquals("Network Discovery", title());
		assertTrue(button("Previous").isEnabled());
		assertNotNull(button("Finish"));

		click("Previous");
		assertEquals(INTRO, layer().getClass().getName());
		// Previous builds a new intro layer instead of showing the old one again.
		assertNotSame(intro, layer());
		assertNotNull(button("Next"));

		// Cancel on the intro, and Next on a layer that names no next layer, end the wizard
		AbstractWizardLayer second = layer();
		click("Cancel");
		assertFalse(second.isVisible());
		// With no layer visible, layer() returns null.
		assertEquals(null, layer());
		// The wizard is stopped and started again to get a fresh intro. Its Next leads to the
		// network layer, which names no next layer, so Finish there ends the wizard.
		onEDT(() -> { wizard.stopApplication(); wizard.startApplication(); return null; });
		click("Next");
		AbstractWizardLayer last = layer();
		assertEquals(null, last.getNextLayerClassName());
		click("Finish");
		assertFalse(last.isVisible());
		assertEquals(null, layer());
	}

	@Test
	void testTheLayerVetoesLeavingAndSetsTheButtonsItself() throws Exception {
		// Layers are shown by their binary class name, here the nested "$VetoLayer" form, right
		// after the start.
		onEDT(() -> { wizard.startApplication(); wizard.displayWizardLayer(VetoLayer.class.getName()); return null; });
		VetoLayer veto = (VetoLayer) layer();
		assertTrue(button("Previous").isEnabled());

		// the layer says no: it stays, whichever button
		click("Start");
		click("Previous");
		click("Cancel");
		assertSame(veto, layer());
		assertEquals(List.of("Start", "Previous", "Cancel"), veto.pressed);

		// the layer changes its buttons and tells the wizard
		onEDT(() -> {
			veto.setPreviousLayerClassName(null);
			veto.setNextButtonText("Finish Upgrade");
			// Firing the event makes the wizard read the layer's previous layer name and button
			// text again.
			veto.fireActionEvent();
			return null;
		});
		assertFalse(button("Previous").isEnabled());
		assertNotNull(button("Finish Upgrade"));

		// now it lets go: Next goes to its next layer
		veto.leave = true;
		click("Finish Upgrade");
		assertEquals(INTRO, layer().getClass().getName());
	}

	@Test
	void testRunLayerRunsOnTheApplicationThreadForTheShownLayerOnly() throws Exception {
		// Returns the event thread so it can be told apart from the thread that runs the layers.
		Thread edt = onEDT(() -> {
			wizard.startApplication();
			wizard.displayWizardLayer(RunLayer.class.getName());
			return Thread.currentThread();
		});
		RunLayer first = (RunLayer) layer();
		waitFor(() -> first.threads.size() > 0);
		onEDT(() -> { wizard.displayWizardLayer(RunLayer.class.getName()); return null; });
		RunLayer second = (RunLayer) layer();
		waitFor(() -> second.threads.size() > 0);
		int firstRuns = first.runs;

		Set<Thread> threads = new CopyOnWriteArraySet<Thread>(first.threads);
		threads.addAll(second.threads);
		assertEquals(1, threads.size());
		Thread thread = threads.iterator().next();
		assertNotSame(edt, thread);
		assertNotSame(Thread.currentThread(), thread);

		// The second layer is shown by now, so the first one's count must stay still.
		Thread.sleep(300);
		assertEquals(firstRuns, first.runs);

		wizard.stopApplication();
		// The first pause lets a run in progress end; after it, the count must not move.
		Thread.sleep(300);
		int secondRuns = second.runs;
		Thread.sleep(300);
		assertEquals(secondRuns, second.runs);
	}

	/** Leaves only when allowed; next the discovery intro, previous the intro too. */
	public static class VetoLayer extends AbstractWizardLayer {
		/**
		 * Filled on the event thread by click(), and read on the test thread only after click()
		 * returns.
		 */
		final List<String> pressed = new ArrayList<String>();
		volatile boolean leave;

		public VetoLayer() {
			setTitle("Veto");
			setNextLayerClassName(INTRO);
			setPreviousLayerClassName(INTRO);
			setNextButtonText("Start");
		}

		/**
		 * Returning false vetoes the press, whichever button it is, and the layer stays.
		 */
		public boolean exitButtonPressed(JButton button) {
			pressed.add(button.getText());
			return leave;
		}
	}

	/** Counts its runLayer calls and notes the thread. */
	public static class RunLayer extends AbstractWizardLayer {
		/**
		 * Written on the application thread and read by the test thread, so the set is concurrent
		 * and the count volatile.
		 */
		final Set<Thread> threads = new CopyOnWriteArraySet<Thread>();
		volatile int runs;

		public void runLayer() {
			threads.add(Thread.currentThread());
			runs++;
		}
	}

	// ------------------------------------------------------------------ helpers

	private AbstractWizardLayer layer() throws Exception {
		// Returns the visible layer, or null once the wizard has ended.
		return onEDT(() -> {
			for (AbstractWizardLayer l : find(wizard, AbstractWizardLayer.class))
				if (l.isVisible()) return l;
			return null;
		});
	}

	private String title() throws Exception {
		// The first label found is taken as the title.
		return onEDT(() -> find(wizard, JLabel.class).get(0).getText());
	}

	private JButton button(String text) throws Exception {
		return onEDT(() -> {
			for (JButton b : find(wizard, JButton.class))
				if (text.equals(b.getText()) && SwingUtilities.getAncestorOfClass(AbstractWizardLayer.class, b) == null) return b;
			throw new AssertionError("no button " + text);
		});
	}

	private void click(String text) throws Exception {
		JButton b = button(text);
		// The press runs through onEDT, so the wizard has already switched layers when click()
		// returns.
		onEDT(() -> { b.doClick(); return null; });
	}
}
