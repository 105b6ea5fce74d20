/*
 * A Swing action that hides or shows the property panel and the main attribute panel of a
 * ProfilerApplication together.
 */
package com.pribezo.enterpriseGateway.profiler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Action used to toggle the visibility of the property and
 * attribute panels together.
 */
class ProfilerApplicationTogglePanelsAction extends AbstractAction {
	final ProfilerApplication application;

	ProfilerApplicationTogglePanelsAction(ProfilerApplication application) {
		this.application = application;
	}

	public void actionPerformed(ActionEvent e) {
		// Nothing happens when there is no property panel. Both panels take the inverse of the
		// property panel's current state, so they end up matching.
		if (application.propertyPanel != null) {
			boolean existingVisibility = application.propertyPanel.isVisible();
			application.propertyPanel.setVisible(!existingVisibility);
			application.mainAttributePanel.setVisible(!existingVisibility);
		}
	}
}
