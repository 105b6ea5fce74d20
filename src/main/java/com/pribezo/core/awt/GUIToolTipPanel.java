/*
 * Shows the tip text as a pop-up through GUIPopUpManager once the pointer has rested on this
 * panel. Entering the panel starts a thread that waits 800 ms and then opens the tip. Any other
 * mouse event clears the thread reference and closes the pop-ups, so a waiting thread finds it has
 * been replaced and shows nothing.
 */
package com.pribezo.core.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

public class GUIToolTipPanel extends GUIPanel implements Runnable {

	private String tipText;

	private transient Thread motor;
	/**
	 * Set as soon as the timer starts, before the tip is visible, so a stop during the wait still
	 * runs.
	 */
	private boolean isDisplaying = false;

	public GUIToolTipPanel() {
		super();
	}

	public GUIToolTipPanel(int borderType) {
		this();
		setBorderType(borderType);
	}

	public GUIToolTipPanel(Dimension size) {
		this();
		setSize(size);

	}

	public GUIToolTipPanel(Dimension size, int borderType) {
		this();
		setBorderType(borderType);
		setSize(size);
	}

	public void setTipText(String text) {
		tipText = text;
	}

	public String getTipText() {
		return tipText;
	}

	// events : MOUSE_PRESSED; MOUSE_RELEASED;  MOUSE_ENTERED;  MOUSE_EXITED;

	public void processMouseEvent(MouseEvent event) {

		super.processMouseEvent(event);
		if (event.isConsumed()) {
            return;
        }

		// not necessary if not listening
		if (getTipText() == null) {
            return;
        }

		if (event.getID() == MouseEvent.MOUSE_ENTERED) {
			tipTextStart();
		}
		else {
            tipTextStop();
        }
	}

	private void tipTextStart() {

		GUIPopUpManager popUpManager = Utilities.getPopUpManager(this);
		if (popUpManager == null) {
            return;
        }

		// No tip is shown while another pop-up already holds the manager.
		if (popUpManager.isPopUpManagerInControl()) {
            return;
        }

		if (motor != null) {
            tipTextStop();
        }
		if (tipText == null) {
            return;
        }

		isDisplaying = true;
		motor = new Thread(this);
		motor.setPriority(Thread.MIN_PRIORITY);
		motor.start();
	}

	private void tipTextStop() {

		if (!isDisplaying) {
            return;
        }

		// let motor die off
		motor = null;

		if (getTipText() == null) {
            return;
        }

		GUIPopUpManager popUpManager = Utilities.getPopUpManager(this);
		if (popUpManager != null) {
            // closeWindow() closes every pop-up panel, not only the tip.
            popUpManager.closeWindow();
        }

		isDisplaying = false;
	}

	public void run() {
		try {
			int delay = 800;
			Thread.sleep(delay);

			// stopped or replaced while waiting
			if (motor != Thread.currentThread()) {
                return;
            }

			GUIIcon icon = new GUIIcon(getTipText());
			icon.setBackground(new Color(1, 1, .5f));
			icon.setForeground(Color.black);
			icon.setFont(LookAndFeel.getLabelFont());
			icon.setSize(icon.getPreferredSize());

			GUIPopUpManager popUpManager = Utilities.getPopUpManager(this);
			if (popUpManager != null) {
				popUpManager.displayPopUp(this, this, icon);
				// displayPopUp turns translation on, so it is switched off again here and events
				// keep their original IDs while the tip is up. Being a GUIIcon, the tip is placed
				// below this panel and left-aligned with it.
				popUpManager.setTranslateMouseEvents(false);
			}

		}
		catch (Exception e) {
            // An interrupted sleep or any failure while building the tip ends the thread without
            // showing anything.
            ;
        }

	}

}
