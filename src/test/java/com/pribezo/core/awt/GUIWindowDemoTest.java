/*
 * Runs the GUIWindow demo and checks what it shows: an alert with the demo error, over an
 * application window holding two labelled input fields. Pressing OK on the alert must let the
 * demo's main return.
 */
package com.pribezo.core.awt;

import static com.pribezo.TestSupport.find;
import static com.pribezo.TestSupport.onEDT;
import static com.pribezo.TestSupport.waitForShowing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GUIWindowDemoTest {

	@Test
	void demoShowsItsFieldsAndThenItsError() throws Exception {
		// main runs on its own thread so the test can inspect the windows while it waits; the join
		// below expects it to return after OK.
		Thread demo = new Thread(() -> GUIWindow.main(new String[0]));
		demo.start();
		GUIAlertBox alert = waitForShowing(GUIAlertBox.class);
		List<String> lines = new ArrayList<String>();
		for (Label line : find(alert, Label.class)) lines.add(line.getText());
		assertEquals(List.of("An error occurred while trying to :", "Test the Error System", "", "This is the error!"), lines);

		GUIWindow app = null;
		// The application window is taken to be the showing GUIWindow that is not the alert.
		for (Window w : Window.getWindows())
			for (GUIWindow window : find(w, GUIWindow.class))
				if (!(window instanceof GUIAlertBox) && w.isShowing()) app = window;
		List<String> labels = new ArrayList<String>();
		for (GUILabelPanel field : find(app, GUILabelPanel.class)) labels.add(find(field, Label.class).get(0).getText());
		assertEquals(List.of("Input Field 1", "Input Field 2"), labels);

		onEDT(() -> { alert.actionPerformed(new ActionEvent(alert.getOKButton(), 1, "OK")); return null; });
		demo.join(5000);
		assertFalse(demo.isAlive());
		assertEquals("OK", alert.getExitButtonText());
		app.getWindow().dispose();
	}
}
