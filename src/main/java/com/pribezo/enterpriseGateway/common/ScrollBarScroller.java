package com.pribezo.enterpriseGateway.common;

import javax.swing.JScrollBar;

/**
 * Scrolls a scroll bar to its end; run it on the event thread (SwingUtilities.invokeLater)
 * after text was added.
 */
public class ScrollBarScroller implements Runnable {
	private JScrollBar scrollBar;

	public ScrollBarScroller(JScrollBar scrollBar) {
		this.scrollBar = scrollBar;
	}

	public void run() {
		scrollBar.setValue(scrollBar.getMaximum());
	}
}
