package com.pribezo.enterpriseGateway.application;

import javax.swing.JLabel;

//
// ApplicationPanel
//
//  The base of every application of the Gateway: a card of the main window
//  with a name, a tooltip, the kind of reader it needs, the window size it
//  prefers, and the application thread that calls runApplication() over and
//  over while the application is running.
//
public class ApplicationPanel extends JLabel {
	private String tooltip;

	// 0 no reader needed, 1 and 5 any reader but a handheld, 3 a Class BPT reader,
	// 4 an ALR-x8x0 / x9x0 reader, 6 any reader (see GatewayWindow.valueChanged)
	private int readerLevel = 1;

	// 0 small, 1 medium, anything else the full screen
	private int preferredWindowSize = 2;

	// milliseconds between two calls of runApplication()
	private volatile int sleepTime = 100;

	private volatile boolean running = false;
	private volatile Thread applicationThread;

	public ApplicationPanel() {
		super();
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public int getReaderLevel() {
		return readerLevel;
	}

	public void setReaderLevel(int readerLevel) {
		this.readerLevel = readerLevel;
	}

	public int getPreferredWindowSize() {
		return preferredWindowSize;
	}

	public void setPreferredWindowSize(int preferredWindowSize) {
		this.preferredWindowSize = preferredWindowSize;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Starts the application thread: it calls runApplication(), then sleeps for
	 * the sleep time, until stopApplication() is called; setRunning() only sets
	 * the flag its turns read. A thread started before ends at its next turn.
	 */
	public void startApplication() {
		running = true;
		Thread thread = new Thread("Application " + getName()) {
			public void run() {
				while (applicationThread == this) {
					try {
						runApplication();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(Math.max(sleepTime, 0));
					} catch (InterruptedException e) {
					}
				}
			}
		};
		thread.setDaemon(true);
		applicationThread = thread;
		thread.start();
	}

	/**
	 * Stops the application thread after its current turn. Never waits for it,
	 * so runApplication() may call it too.
	 */
	public void stopApplication() {
		running = false;
		applicationThread = null;
	}

	/**
	 * One turn of the application thread; applications override it.
	 */
	public void runApplication() {
	}
}
