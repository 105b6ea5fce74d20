/*
 * Runs a go/no-go tag test as a polled state machine. startApplication configures the open reader
 * and enters WAITING_FOR_NEW_TAG, and each runApplication call performs one step for the current
 * mode. A detected tag starts a 3-second countdown. A fixed number of polls then counts its reads,
 * and the read ratio grades it passed, intermittent or failed, which updates the totals, a
 * coloured log line and the tag panel. The modeCounter field means something different in each
 * mode, so each transition sets it before the next mode reads it. Both start/stop buttons and
 * repeated reader errors route through startApplication and stopApplication.
 */
package com.pribezo.enterpriseGateway.engineering;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUILabelPanel;
import com.pribezo.core.swing.GUITextArea;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.swing_ext.GUIApplicationWindow;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

public class GoNoGoApplication extends ApplicationPanel implements ActionListener {
	/**
	 * Values of mode; runApplication's switch has one case for each, and only setMode assigns it.
	 */
	public static final int OFF = 0;
	public static final int WAITING_FOR_NEW_TAG = 1;
	public static final int WAITING_TO_START_TEST = 2;
	public static final int TESTING = 3;
	public static final int FINISHED_TEST = 4;
	public static final int RESETTING_TEST = 5;

	private JButton startStopButton2;
	private JToggleButton startStopButton;

	private GoNoGoTagPanel tagPanel;
	private int mode;
	/**
	 * Holds the dot-animation step (0 to 3) while waiting for a tag, and an epoch-millisecond
	 * deadline during the countdown and the reset pause. While testing, it holds the poll count
	 * times 25.
	 */
	private long modeCounter;

	/**
	 * readCounter sums renew counts over one test; lastTagID and lastTagTimer keep the same tag
	 * from being retested until 5000 ms after its test finished.
	 */
	private long readCounter;
	private String lastTagID;
	private long lastTagTimer;

	private int totalPassed;
	private int totalFailed;
	private int totalIntermittent;

	private JLabel totalTestedLabel;
	private JLabel totalPassedLabel;
	private JLabel totalFailedLabel;
	private JLabel totalIntermittentLabel;

	private JButton resetButton;
	private GUITextArea textArea;
	// reader errors since the application was started
	private int errorCount;

	public GoNoGoApplication() {
		setName("Go, No-Go Tag Tester...");
		setTooltip("Engineering Tool to Evaluate New Tags");
		setLayout(new BorderLayout(0, 0));
		// The panels must be built first, because stopApplication and resetTagCounter write to the
		// tag panel, buttons, labels and text area they create.
		add(createCenterPanel(), BorderLayout.CENTER);
		add(createMenuPanel(), BorderLayout.WEST);
		stopApplication();
		setMode(OFF);
		resetTagCounter();
	}

	private Component createMenuPanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(true);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		panel.setLayout(new BorderLayout());
		panel.add(createOptionsPanel(), BorderLayout.NORTH);
		panel.add(createListPanel(), BorderLayout.CENTER);
		panel.add(createStartStopPanel(), BorderLayout.SOUTH);
		return panel;
	}

	public Component createStartStopPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel subPanel = new JPanel();
		subPanel.setLayout(new GridLayout(0, 1, 0, 0));
		panel.add(subPanel, BorderLayout.SOUTH);

		resetButton = new JButton("Clear Totals");
		resetButton.addActionListener(this);
		subPanel.add(resetButton);

		startStopButton2 = new JButton("Turn Reader On");
		startStopButton2.addActionListener(this);
		subPanel.add(startStopButton2);

		// Toggle button section
		Image alienImage = Utilities.getImage(this, "icons", "alien_small.gif");
		Image alienBWImage = Utilities.getImage(this, "icons", "alien_bw.gif");
		startStopButton = new JToggleButton();
		startStopButton.setIcon(new ImageIcon(alienBWImage));
		startStopButton.setSelectedIcon(new ImageIcon(alienImage));
		startStopButton.setMargin(new Insets(0, 0, 0, 0));
		startStopButton.setFocusPainted(false);
		startStopButton.setBorderPainted(false);
		startStopButton.setVerticalAlignment(SwingConstants.TOP);
		startStopButton.setOpaque(false);
		startStopButton.addActionListener(this);
		startStopButton.setToolTipText("Turn the Reader On and Off");
		panel.add(startStopButton, BorderLayout.CENTER);

		return panel;
	}

	private Component createOptionsPanel() {
		JLabel label;
		Dimension size;

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 20, 0));
		panel.setLayout(new GridLayout(0, 1, 2, 2));

		label = new JLabel("Go, No-Go Tag Tester", JLabel.CENTER);
		size = new Dimension(300, 10);
		label.setPreferredSize(size);
		label.setBackground(GUIApplicationWindow.DEFAULT_FOREGROUND_COLOR);
		label.setForeground(GUIApplicationWindow.DEFAULT_BACKGROUND_COLOR);
		label.setOpaque(true);
		panel.add(label);

		panel.add(new JPanel());

		totalPassedLabel = new JLabel();
		panel.add(createTotalPanel(totalPassedLabel, "Total Passed:", 1, 0));

		totalFailedLabel = new JLabel();
		panel.add(createTotalPanel(totalFailedLabel, "Total Failed:", 0, 0));

		totalIntermittentLabel = new JLabel();
		panel.add(createTotalPanel(totalIntermittentLabel, "Total Intermittent:", 0, 0));

		totalTestedLabel = new JLabel();
		panel.add(createTotalPanel(totalTestedLabel, "Total Tested:", 1, 1));

		return panel;
	}

	/**
	 * upperLine and lowerLine are the top and bottom thicknesses of the light grey rule; Passed
	 * gets a top line and Tested gets both, framing the four totals.
	 */
	private Component createTotalPanel(JLabel label, String name, int upperLine, int lowerLine) {
		GUILabelPanel labelPanel = new GUILabelPanel(label, name, 210);
		MatteBorder matteBorder = BorderFactory.createMatteBorder(upperLine, 0, lowerLine, 0, Color.lightGray);
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 20, 0, 20);
		labelPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, matteBorder));
		return labelPanel;
	}

	public Component createListPanel() {
		textArea = new GUITextArea();
		textArea.setEditable(false);
		textArea.setBackground(Color.black);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

		int vsbPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
		int hsbPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
		JScrollPane scrollPane = new JScrollPane(textArea, vsbPolicy, hsbPolicy);

		return scrollPane;
	}

	private Component createCenterPanel() {
		tagPanel = new GoNoGoTagPanel();
		return tagPanel;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void resetTagCounter() {
		totalFailed = 0;
		totalPassed = 0;
		totalIntermittent = 0;
		textArea.setText("");
		updateTagCounter();
	}

	/**
	 * Total tested is not stored but summed, e.g. 3 passed, 1 failed and 2 intermittent show 6.
	 */
	public void updateTagCounter() {
		totalPassedLabel.setText(new StringBuffer().append(totalPassed).toString());
		totalFailedLabel.setText(new StringBuffer().append(totalFailed).toString());
		totalIntermittentLabel.setText(new StringBuffer().append(totalIntermittent).toString());
		totalTestedLabel.setText(new StringBuffer().append(totalPassed + totalFailed + totalIntermittent).toString());
	}

	/**
	 * Either button toggles the reader based on isRunning. Start and stop then set the toggle's
	 * selection and the plain button's text, so both stay in sync whichever one was clicked.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == startStopButton || event.getSource() == startStopButton2) {
			if (isRunning())
				stopApplication();
			else
				startApplication();
		}

		if (event.getSource() == resetButton)
			resetTagCounter();
	}

	/**
	 * Reader setup runs before the running flag is set. If any step throws, stopApplication
	 * returns the controls to the off state and the error is shown. errorCount restarts at zero so
	 * earlier failures don't count toward the stop limit.
	 */
	public void startApplication() {
		try {
			ReaderManager.getOpenReader().setPersistTime(0);
			ReaderManager.getOpenReader().setAcquireMode("Global Scroll");
			ReaderManager.getOpenReader().setDefaultTagListFormat();
			errorCount = 0;
			super.startApplication();
			setRunning(true);
			startStopButton.setSelected(true);
			startStopButton2.setText("Press To Turn Off Reader");
			setMode(WAITING_FOR_NEW_TAG);
		} catch (Exception e) {
			stopApplication();
			GUIAlertBox.displayError(this, "Start Application", e);
		}
	}

	public void stopApplication() {
		super.stopApplication();
		setRunning(false);
		startStopButton.setSelected(false);
		startStopButton2.setText("Press To Turn On Reader");
		setMode(OFF);
		runApplication(); // runs once more to show the off state
	}

	public void runApplication() {
		Tag tag;
		long deltaTime;

		try {
			switch (mode) {

				case OFF:
					tagPanel.setImageName(null);
					tagPanel.setMessage("[Reader is Off]");
					tagPanel.setTagID(null);
					break;

				case WAITING_FOR_NEW_TAG:
					tagPanel.setImageName(null);
					modeCounter++;

					// Forgets the last tag 5000 ms after its test finished, so the same tag can be
					// tested again; until then it is shown as still visible and ignored.
					if (System.currentTimeMillis() - lastTagTimer > 5000)
						lastTagID = null;

					String extra = null;
					tag = ReaderManager.getOpenReader().getTag(3);

					if (tag != null && lastTagID != null && lastTagID.equals(tag.getTagID())) {
						extra = " (Last Tag Still Visible)";
						tag = null;
					}

					// Wraps the dot animation through 0 to 3. This also clears the leftover
					// deadline from the reset pause on the first poll after it.
					if (modeCounter > 3)
						modeCounter = 0;

					if (modeCounter == 0)
						tagPanel.setMessage(".Waiting For Tag.");
					if (modeCounter == 1)
						tagPanel.setMessage("..Waiting For Tag..");
					if (modeCounter == 2)
						tagPanel.setMessage("...Waiting For Tag...");
					if (modeCounter == 3)
						tagPanel.setMessage("....Waiting For Tag....");

					tagPanel.setTagID(extra);

					if (tag != null) {
						lastTagID = tag.getTagID();
						setMode(WAITING_TO_START_TEST);
						// From here modeCounter is a deadline 3000 ms ahead.
						modeCounter = System.currentTimeMillis() + 3000;
					}
					break;

				case WAITING_TO_START_TEST:
					// The countdown and the test run with a sleep time of 1; FINISHED_TEST sets it
					// back to 150.
					setSleepTime(1);
					tagPanel.setImageName(GoNoGoTagPanel.NO_IMAGE);
					deltaTime = modeCounter - System.currentTimeMillis();
					tagPanel.setImageName(null);
					double displayTime = deltaTime / 1000.0;
					if (displayTime < 0.0)
						displayTime = 0.0;
					// Rounds to tenths, e.g. deltaTime 1234 gives 1.234, then 12.34 rounds to 12,
					// shown as 1.2.
					displayTime = Math.round(displayTime * 10.0) / 10.0;
					tagPanel.setMessage(new StringBuffer("Test Starting in ").append(displayTime).append(" secs").toString());
					tagPanel.setTagID("Tag Detected");

					if (deltaTime <= 0) { // done waiting
						setMode(TESTING);
						// Both counters restart at zero, since modeCounter held the deadline until
						// now.
						readCounter = 0;
						modeCounter = 0;
					}
					break;

				case TESTING:
					tag = ReaderManager.getOpenReader().getTag(3);

					if (tag != null)
						readCounter += tag.getRenewCount();
					// Each poll adds 25, so after 10 polls modeCounter reaches 250, passes 249 and
					// ends the test; 250 is then the divisor in FINISHED_TEST.
					modeCounter += 25;
					tagPanel.setImageName(null);
					tagPanel.setMessage(new StringBuffer("Testing in Progress: ").append(readCounter).append(" / ").append(modeCounter).toString());
					tagPanel.setTagID(lastTagID);

					if (modeCounter > 249)
						setMode(FINISHED_TEST);
					break;

				case FINISHED_TEST:
					// The 5-second same-tag window counts from here, so it includes the 2-second
					// reset pause.
					lastTagTimer = System.currentTimeMillis();
					setSleepTime(150);
					Color color = Color.green;
					// Capped at 100 because readCounter may exceed modeCounter. E.g. readCounter
					// 200 over 250 gives 80, intermittent; 20 gives 8, failed; 230 gives 92,
					// passed.
					long percent = Math.min(100, (readCounter * 100) / modeCounter);
					String result = "";

					// The ranges below 10, 10 to 89, and 90 or more are disjoint and cover every
					// percent, so exactly one total rises per test.
					if (percent < 10) {
						tagPanel.setImageName(GoNoGoTagPanel.FAILED_IMAGE);
						result = "FAILED";
						totalFailed++;
						color = Color.red;
					}

					if (percent >= 90) {
						tagPanel.setImageName(GoNoGoTagPanel.PASSED_IMAGE);
						result = "PASSED";
						totalPassed++;
					}

					if (percent >= 10 && percent < 90) {
						tagPanel.setImageName(GoNoGoTagPanel.INTERMITTENT_IMAGE);
						result = "INT'NT";
						totalIntermittent++;
						color = new Color(255, 190, 100);
					}

					updateTagCounter();
					// Each result is logged as one line coloured green, red or amber by outcome.
					textArea.append(new StringBuffer(String.valueOf(lastTagID)).append(" [").append(result).append("][").append(percent).append("%]\n").toString(), color);

					tagPanel.setTagID(lastTagID);
					tagPanel.setMessage(new StringBuffer(result).append("  (Read ").append(percent).append("%  Total=").append(readCounter).append(")").toString());
					setMode(RESETTING_TEST);
					// modeCounter becomes a 2000 ms deadline before waiting for the next tag.
					modeCounter = System.currentTimeMillis() + 2000;
					break;

				case RESETTING_TEST:
					deltaTime = modeCounter - System.currentTimeMillis();
					if (deltaTime <= 0)
						setMode(WAITING_FOR_NEW_TAG);
					break;
			}

		} catch (Exception e) {
			// Tolerates up to three failed steps; the fourth since start sets the sleep time back
			// to 150, shows the error and stops the reader.
			errorCount++;
			if (errorCount > 3) {
				setSleepTime(150);
				GUIAlertBox.displayError(this, "Read Tags", e);
				stopApplication();
			}
		}
	}
}
