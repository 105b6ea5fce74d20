/*
 * Builds a Swing panel that shows an attached reader's external input pins as indicator lamps and
 * lets the user drive its output pins. Outputs can be set by toggling switches, by typing a
 * decimal value, or by an automatic stepper. Controls are created once for the largest pin counts;
 * startApplication then calls configureForReader, which lowers numInputs and numOutputs by reader
 * type and hides the unused columns. While running, runApplication polls the input bitmask and, in
 * automatic mode, steps outputMode once per dwell interval; actionPerformed handles user edits.
 * Every output value reaches the reader through setReaderOutput, and settings and pin names
 * persist through Preferences.
 */
package com.pribezo.enterpriseGateway.engineering;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUILabelPanel;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Displays and controls the external inputs and outputs of the attached reader.
 * 
 */
public class ExternalIOApplication extends ApplicationPanel 	implements ActionListener, PropertyListener {
	PropertyPanel propertyPanel;
	/**
	 * The max counts fix the array sizes and must be declared before the array initializers below,
	 * which read numInputs and numOutputs while these still equal the maxima; configureForReader
	 * later lowers only the num counts.
	 */
	private int maxInputs = 4;
	private int maxOutputs = 8;
	private int numInputs = maxInputs;
	private int numOutputs = maxOutputs;

	/**
	 * Every per-pin array is indexed by pin number, which is also the bit position in the reader's
	 * input or output value.
	 */
	private JLabel[]           inputsHeaderLabels = new JLabel[numInputs];
	private JToggleButton[]    inputControls      = new JToggleButton[numInputs];
	private GUITextField[]     inputNameFields    = new GUITextField[numInputs];
	/**
	 * Shows the whole input bitmask as a decimal number, or blank while stopped.
	 */
	private JLabel             inputsValueLabel;
	
	private JLabel[]           outputsHeaderLabels = new JLabel[numOutputs];
	private JToggleButton[]    outputControls      = new JToggleButton[numOutputs];
	private GUITextField[]     outputNameFields    = new GUITextField[numOutputs];
	/**
	 * Both displays and accepts the whole output bitmask in decimal; a typed value is sent to the
	 * reader by actionPerformed.
	 */
	private GUITextField outputsValueField;
	
	private ImageIcon outputOnImage  = new ImageIcon(Utilities.getImage(this, "icons", "MetalSlideSwitch_on.gif"));
	private ImageIcon outputOffImage = new ImageIcon(Utilities.getImage(this, "icons", "MetalSlideSwitch_off.gif"));
	private ImageIcon inputOnImage  = new ImageIcon(Utilities.getImage(this, "icons", "MetalIndicator_on.gif"));
	private ImageIcon inputOffImage = new ImageIcon(Utilities.getImage(this, "icons", "MetalIndicator_off.gif"));
	
	// automated settings
	private int outputMode;
	/**
	 * outputTimer holds the time in milliseconds of the last automatic step, and outputMode above
	 * holds the current output bitmask; runApplication advances it and the manual controls
	 * overwrite it.
	 */
	private long outputTimer;	
	/**
	 * Output value read at start, written back by stopApplication when reader settings are to be
	 * restored.
	 */
	private int originalOutputValue;
	private JCheckBox autoControl;
	private GUITextField autoMinValueField;
	private GUITextField autoMaxValueField;
	private GUITextField autoDwellTimeField;
	private GUITextField autoStepField;
	// reader communication failures since the application was started
	private int errorCount;
	
    /**
     * Creates the external I/O panel.
     */
    public ExternalIOApplication() {
        
        setName(Messages.getString("ExternalIOApplication.Title"));
        setTooltip(Messages.getString("ExternalIOApplication.ToolTip"));
        setSleepTime(200);
        setPreferredWindowSize(0);
        setLayout(new BorderLayout(0, 0));

        propertyPanel = createPropertyPanel();
        add(propertyPanel, BorderLayout.WEST);

        add(createCenterPanel(), BorderLayout.CENTER);

        
        // F1 shows or hides the property panel anywhere in the focused window; the null check
        // covers a key press before the panel is assigned.
        Action toggleProperties = new AbstractAction() {
        	public void actionPerformed(ActionEvent e) {
        		if (propertyPanel != null) propertyPanel.setVisible(!propertyPanel.isVisible());
        	}
        };
        setFocusable(true);
        // The binding name here must match the ActionMap key on the next line, or the key press
        // finds no action.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "toggleProperies");
        getActionMap().put("toggleProperies", toggleProperties);
    }

    /**
     * Stacks the title, the automatic-output options, a spacer and the start/stop control in that
     * order.
     */
    private PropertyPanel createPropertyPanel() {
    	PropertyPanel pp = new PropertyPanel(this);
    		
        pp.add(PropertyPanel.APP_TITLE);
        pp.setAppTitle(Messages.getString("ExternalIOApplication.Title"));
        pp.add(createOptionsPanel());
        pp.add(PropertyPanel.STICKY_SPACE);
        pp.add(PropertyPanel.START_STOP);
        pp.selectStartStopButton(true);
        return pp;
    }

    /**
     * Builds the automatic-output options; each field reports to actionPerformed, which stores its
     * value in Preferences under the key it was loaded from.
     */
    private Component createOptionsPanel() {
    	JPanel panel = new JPanel();
    	panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
    	panel.setLayout(new GridLayout(0, 1, 2, 2));
		panel.add(new JPanel()); /* add some space between entries and headers */
		autoControl = new JCheckBox(Messages.getString("ExternalIOApplication.AutomaticOutputValues"));
		// The checkbox state and the four values below are restored from Preferences, with
		// defaults min 0, max 255, dwell 2 and step 1.
		autoControl.setSelected(Preferences.get("ExternalIO_AutoOutputs", false));
		autoControl.addActionListener(this);
		panel.add(autoControl);
		autoMinValueField = new GUITextField(2);
		autoMinValueField.setNumericalRange(0, 255);
		autoMinValueField.setText(Preferences.get("ExternalIO_AutoOutputsMin", 0));
		// The value fields are editable only while automatic mode is selected; actionPerformed
		// toggles them together when the checkbox changes.
		autoMinValueField.setEnabled(autoControl.isSelected());
		autoMinValueField.addActionListener(this);
		autoMinValueField.setListenForLostFocus(true);
		panel.add(new GUILabelPanel(autoMinValueField, "Minimum Value", 150));
		autoMaxValueField = new GUITextField(2);
		autoMaxValueField.setNumericalRange(0, 255);
		autoMaxValueField.setText(Preferences.get("ExternalIO_AutoOutputsMax", 255));
		autoMaxValueField.setEnabled(autoControl.isSelected());
		autoMaxValueField.addActionListener(this);
		autoMaxValueField.setListenForLostFocus(true);
		panel.add(new GUILabelPanel(autoMaxValueField, "Maximum Value", 150));
		autoDwellTimeField = new GUITextField(2);
		// Whole seconds; runApplication multiplies this by 1000 to compare with elapsed
		// milliseconds.
		autoDwellTimeField.setNumericalRange(0, 10);
		autoDwellTimeField.setText(Preferences.get("ExternalIO_AutoOutputsDwell", 2));
		autoDwellTimeField.setEnabled(autoControl.isSelected());
		autoDwellTimeField.addActionListener(this);
		autoDwellTimeField.setListenForLostFocus(true);
		panel.add(new GUILabelPanel(autoDwellTimeField, "Dwell Time (sec)", 150));
		autoStepField = new GUITextField(2);
		// A negative step counts downward, which makes runApplication wrap from below the minimum
		// up to the maximum.
		autoStepField.setNumericalRange(-100, 100);
		autoStepField.setText(Preferences.get("ExternalIO_AutoOutputsStep", 1));
		autoStepField.setEnabled(autoControl.isSelected());
		autoStepField.addActionListener(this);
		autoStepField.setListenForLostFocus(true);
		panel.add(new GUILabelPanel(autoStepField, "Step", 150));
		panel.add(new JPanel()); /* add some space between entries and headers */
		return panel;
    }
    
    /**
     * Lays out two grids, inputs above outputs, each with a row of pin numbers, a row of lamps or
     * switches plus the value display, and a row of editable names.
     */
    private Component createCenterPanel() {
		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(false);
		centerPanel.setLayout(new GridLayout(2,1, 0, 10));
		centerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.lightGray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		JPanel inputsPanel = new JPanel(new GridBagLayout());
		inputsPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ExternalIOApplication.ExternalInputs")));
		GridBagConstraints gbc = new GridBagConstraints(0,0,1,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		JLabel inputPinLabel = new JLabel("Pin #");
		inputPinLabel.setHorizontalAlignment(JLabel.RIGHT);
		inputsPanel.add(inputPinLabel, gbc);
		// Columns are added from the highest pin down, so pin 0 lands in the rightmost column and
		// the row reads like the binary digits of the value.
		for (int i=numInputs-1; i>=0; i--) { /* add in the labels for the input pins */
			gbc.gridx++;
			JLabel inPinLabel = new JLabel(GatewayUtils.mt+i);
			inPinLabel.setFont(PropertyPanel.largeFont);
			inPinLabel.setHorizontalAlignment(JLabel.CENTER);
			inputsHeaderLabels[i] = inPinLabel;
			inputsPanel.add(inPinLabel, gbc);
		}
		gbc.gridx++;
		JLabel inputValueHeaderLabel = new JLabel("Value");
		inputValueHeaderLabel.setHorizontalAlignment(JLabel.CENTER);
		inputsPanel.add(inputValueHeaderLabel, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		JLabel inputStatesLabel = new JLabel("<html>On<br>Off</html>");
		inputStatesLabel.setHorizontalAlignment(JLabel.RIGHT);
		inputsPanel.add(inputStatesLabel, gbc);
		for (int i=numInputs-1; i>=0; i--) { /* add in the digital inputs */
			gbc.gridx++;
			JToggleButton inputControl = new JToggleButton();
			inputControl.setIcon(inputOffImage);
			inputControl.setSelectedIcon(inputOnImage);
			inputControl.setMargin(new Insets(9, 9, 9, 9));
			inputControl.setHorizontalAlignment(SwingConstants.CENTER);
			inputControl.setSelected(false);
			/* remove the mouse listeners - so that no one can click on them */
			MouseListener[] mlisteners = inputControl.getMouseListeners();
			// With the mouse listeners gone, clicks no longer toggle the input lamps; only
			// updateInputsDisplay changes their state.
			for (int j=0; j<mlisteners.length; j++)
				inputControl.removeMouseListener(mlisteners[j]);
			inputControls[i] = inputControl;
			inputsPanel.add(inputControls[i], gbc);
		}
		gbc.gridx++;
		inputsValueLabel = new JLabel(GatewayUtils.mt);
		inputsValueLabel.setBackground(new Color(0,0,90));
		inputsValueLabel.setOpaque(true);
		inputsValueLabel.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 48));
		inputsValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		inputsValueLabel.setPreferredSize(new Dimension(90, 50));
		inputsPanel.add(inputsValueLabel, gbc);
		/* display some names */
		gbc.gridx = 0;
		gbc.gridy++;		
		JLabel inputNamesLabel = new JLabel("Name");
		inputNamesLabel.setHorizontalAlignment(JLabel.RIGHT);
		inputsPanel.add(inputNamesLabel, gbc);
		for (int i=numInputs-1; i>=0; i--) {
			gbc.gridx++;
			// Name fields stretch to the column width; fill is set back to NONE after the loop so
			// later cells keep their natural size.
			gbc.fill = gbc.HORIZONTAL;
			GUITextField inputName = new GUITextField(0, 1);
			inputName.setHorizontalAlignment(GUITextField.CENTER);
			// Each name is stored under a key ending in its pin index, falling back to "In#" plus
			// the index.
			inputName.setText(Preferences.get("ExternalIO_InputName" + i, "In#" + i));
			inputName.addActionListener(this);
			inputName.setListenForLostFocus(true);
			inputNameFields[i] = inputName;
			inputsPanel.add(inputName, gbc);
		}
		gbc.fill = gbc.NONE;
		centerPanel.add(inputsPanel);

		JPanel outputsPanel = new JPanel(new GridBagLayout());
		outputsPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ExternalIOApplication.ExternalOutputs")));
		// Fresh constraints so the output grid starts at column 0, row 0, independent of the input
		// grid.
		gbc = new GridBagConstraints(0,0,1,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		JLabel outputPinLabel = new JLabel("Pin #");
		outputPinLabel.setHorizontalAlignment(JLabel.RIGHT);
		outputsPanel.add(outputPinLabel, gbc);
		for (int i=numOutputs-1; i>=0; i--) {
			gbc.gridx++;
			JLabel outputHeaderLabel = new JLabel(GatewayUtils.mt+i);
			outputHeaderLabel.setHorizontalAlignment(JLabel.CENTER);
			outputHeaderLabel.setFont(PropertyPanel.largeFont);
			outputsHeaderLabels[i] = outputHeaderLabel;
			outputsPanel.add(outputHeaderLabel, gbc);
		}
		gbc.gridx++;
		JLabel outputValueHeaderLabel = new JLabel("Value");
		outputValueHeaderLabel.setHorizontalAlignment(JLabel.CENTER);
		outputsPanel.add(outputValueHeaderLabel, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		JLabel outputStatesLabel = new JLabel("<html>On<br>Off</html>");
		outputStatesLabel.setHorizontalAlignment(JLabel.RIGHT);
		outputsPanel.add(outputStatesLabel, gbc);
		for (int i=numOutputs-1; i>=0; i--) { /* add in the digital outputs */
			gbc.gridx++;
			JToggleButton outputButton = new JToggleButton();
			outputButton.setMargin(new Insets(5, 9, 5, 9));
			outputButton.setHorizontalAlignment(SwingConstants.CENTER);
			outputButton.setEnabled(true);
			outputButton.setSelected(false);
			outputButton.setIcon(outputOffImage);
			outputButton.setSelectedIcon(outputOnImage);
			outputButton.addActionListener(this);
			// All output switches share this action command, so actionPerformed handles any of
			// them in one branch without checking which switch fired.
			outputButton.setActionCommand("output");
			outputControls[i] = outputButton;
			outputsPanel.add(outputControls[i], gbc);
		}
		gbc.gridx++;
		outputsValueField = new GUITextField(2, 2);
		// This range stays 0 to 255 whatever the reader supports; setReaderOutput drops values too
		// large for the current pin count.
		outputsValueField.setNumericalRange(0, 255);
		outputsValueField.addActionListener(this);
		outputsValueField.setListenForLostFocus(true);
		outputsValueField.setBackground(new Color(0,0,90));
		outputsValueField.setOpaque(true);
		outputsValueField.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 48));
		outputsValueField.setHorizontalAlignment(SwingConstants.CENTER);
		outputsValueField.setPreferredSize(new Dimension(100, 60));
		outputsPanel.add(outputsValueField, gbc);
		/* display some names */
		gbc.gridx = 0;
		gbc.gridy++;		
		JLabel outputNamesLabel = new JLabel("Name");
		outputNamesLabel.setHorizontalAlignment(JLabel.RIGHT);
		outputsPanel.add(outputNamesLabel, gbc);
		for (int i=numOutputs-1; i>=0; i--) {
			gbc.gridx++;
			gbc.fill = gbc.HORIZONTAL;
			GUITextField outputName = new GUITextField(0, 1);
			outputName.setText(Preferences.get("ExternalIO_OutputName" + i, "Out#" + i));
			outputName.setHorizontalAlignment(GUITextField.CENTER);
			outputName.addActionListener(this);
			outputName.setListenForLostFocus(true);
			outputNameFields[i] = outputName;
			outputsPanel.add(outputName, gbc);
		}
		gbc.fill = gbc.NONE;
		centerPanel.add(outputsPanel);
		
		return centerPanel;
	}

	/**
	 * Dispatches on the event source; only settings and name changes set the flag, so Preferences
	 * is written at most once per event and output changes are never persisted.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		boolean needToWritePreferences = false;
		
		/* check various actions */
		if (source == autoControl) {
			boolean autoSelected = autoControl.isSelected(); 
			autoMinValueField.setEnabled(autoSelected);
			autoMaxValueField.setEnabled(autoSelected);
			autoDwellTimeField.setEnabled(autoSelected);
			autoStepField.setEnabled(autoSelected);
			Preferences.set("ExternalIO_AutoOutputs", autoSelected);
			needToWritePreferences = true;
		} else if (event.getActionCommand().equals("output")) {
			outputMode = setCurrentOutputs();
			setReaderOutput(outputMode);
		} else if (source == outputsValueField) {
			// A typed value drives the switches through updateOutputsDisplay and is then sent to
			// the reader.
			outputMode = outputsValueField.getInteger();
			updateOutputsDisplay(outputMode);
			setReaderOutput(outputMode);
		} else if (source == autoMinValueField) {
			Preferences.set("ExternalIO_AutoOutputsMin", autoMinValueField.getInteger());
			needToWritePreferences = true;
		} else if (source == autoMaxValueField) {
			Preferences.set("ExternalIO_AutoOutputsMax", autoMaxValueField.getInteger());
			needToWritePreferences = true;
		} else if (source == autoDwellTimeField) {
			Preferences.set("ExternalIO_AutoOutputsDwell", autoDwellTimeField.getInteger());
			needToWritePreferences = true;
		} else if (source == autoStepField) {
			Preferences.set("ExternalIO_AutoOutputsStep", autoStepField.getInteger());
			needToWritePreferences = true;
		} else {
			// Name fields are searched by identity; only indices below the current counts are
			// checked, and the first match is saved under its pin index.
			for (int i=0; i<numInputs; i++) {
				if (source == inputNameFields[i]) {
					Preferences.set("ExternalIO_InputName" + i, inputNameFields[i].getText());
					needToWritePreferences = true;
					break;
				}
			}
			for (int i=0; i<numOutputs; i++) {
				if (source == outputNameFields[i]) {
					Preferences.set("ExternalIO_OutputName" + i, outputNameFields[i].getText());
					needToWritePreferences = true;
					break;
				}
			}
		}
		if (needToWritePreferences) Preferences.write();
 	}
	
	/**
	 * Bit i of the input value drives lamp i; for example 5 (binary 0101) lights lamps 0 and 2 and
	 * shows "5".
	 */
	private void updateInputsDisplay(int inputVal) {
		inputsValueLabel.setText(GatewayUtils.mt+inputVal);
		for (int i=0; i<numInputs; i++) {
			boolean bitState = (((inputVal >> i) & 1) == 1);
			inputControls[i].setSelected(bitState);
		}
	}

	/**
	 * Same bit mapping as the inputs; 9 (binary 1001) turns on switches 0 and 3, and only the
	 * first numOutputs bits are shown.
	 */
	private void updateOutputsDisplay(int outputVal) {
		outputsValueField.setText(GatewayUtils.mt+outputVal);
		for (int i=0; i<numOutputs; i++) {
			boolean bitState = (((outputVal >> i) & 1) == 1);
			outputControls[i].setSelected(bitState);
		}
	}
	
	/**
	 * Packs switch i into bit i; with switches 0 and 3 on the result is 1 + 8 = 9, which is also
	 * written to the value field.
	 */
	private int setCurrentOutputs() {
		int outputVal = 0;
		
		for (int i=0; i<numOutputs; i++) {
			outputVal |= (((outputControls[i].isSelected()) ? 1 : 0) << i);
		}
		outputsValueField.setText(GatewayUtils.mt+outputVal);
		return outputVal;
	}

	private void setReaderOutput(int outputVal) {
		// Values at or above 2 to the power numOutputs are not sent; with 4 outputs the limit is
		// 16, and with 0 outputs only 0 passes.
		if (outputVal >= Math.pow(2, numOutputs)) return;

    	try {
    		ReaderManager.getOpenReader().setExternalOutput(outputVal);
    	} catch (final Exception e) {
    		// A write failure reports the error and stops the application at once, unlike input
    		// polling, which tolerates several failures.
    		GUIAlertBox.displayError(this, Messages.getString("ExternalIOApplication.Alert.CommunicateWithReader"), e);
    		stopApplication();
    	}
	}
	
	/**
	 * Blanks the decimal value only; the lamps keep their last state until the next poll.
	 */
	private void resetInputsDisplay() {
		inputsValueLabel.setText(GatewayUtils.mt);		
	}
	
	private void resetOutputsDisplay() {
		outputsValueField.setText(GatewayUtils.mt);
		// With automatic mode on, the first step adds the step to this value and then wraps it;
		// with max 15 and step 1, 200 exceeds 15 and becomes the minimum.
		outputMode = 199;
		// Backdating the timer by a second makes the first automatic step happen on the first poll
		// when dwell is 0, and just after a poll otherwise.
		outputTimer = System.currentTimeMillis()-1000;
	}
	
	/**
	 * Setup for startApplication.
	 */
	public void startApplication() {
		/* set the gui dependent upon the features of the attached reader */
		configureForReader();

		// The original output is captured before polling starts, so stopApplication can put it
		// back; if the read fails, the previous value, initially 0, is kept.
		if (Preferences.get("RestoreReaderSettings", false)) {
			try {
				originalOutputValue = ReaderManager.getOpenReader().getExternalOutput();
			} catch (final Exception e) {
	    		e.printStackTrace();
	    	}
		}

		// The failure counter restarts with each run, and the output state is reset after the base
		// class has started.
		errorCount = 0;
		super.startApplication();
		setRunning(true);
		resetInputsDisplay();
		resetOutputsDisplay();
	}

	/**
	 * Picks pin counts by matching substrings of the reader type; the first matching branch wins,
	 * and unknown types get 8 outputs and 4 inputs.
	 */
	private void configureForReader() {
		DiscoveryItem di = ReaderManager.getDiscoveryItem();
		String rt = di.getReaderType();
		if (rt.indexOf("9640")>=0 || rt.indexOf("8780")>=0 || rt.indexOf("9780")>=0) {
			numOutputs = 4;
			numInputs = 4;
		} else if (rt.indexOf("9770")>=0) {
			/* no I/O */
			numOutputs = 0;
			numInputs = 0;
		} else if (rt.indexOf("9890")>=0) {
			/* inputs only */
			numOutputs = 0;
			numInputs = 4;			
		} else if (rt.indexOf("9650")>=0 || rt.indexOf("9680")>=0) {
			numOutputs = 2;
			numInputs = 2;
		} else {
			numOutputs = 8;
			numInputs  = 4;
		}
		// update the ranges for the automatic output values
		autoMinValueField.setNumericalRange(0, Math.pow(2,numOutputs)-1);
		autoMaxValueField.setNumericalRange(0, Math.pow(2,numOutputs)-1);
		// hide / show components that may or may not have that information
		for (int i=0; i<maxOutputs; i++) {
			boolean isEnabled = i<numOutputs;
			outputsHeaderLabels[i].setVisible(isEnabled);
			outputControls[i].setVisible(isEnabled);
			outputNameFields[i].setVisible(isEnabled);
		}
		for (int i=0; i<maxInputs; i++) {
			boolean isEnabled = i<numInputs;
			inputsHeaderLabels[i].setVisible(isEnabled);
			inputControls[i].setVisible(isEnabled);
			inputNameFields[i].setVisible(isEnabled);
		}
	}
	
    /**
     * Stop the application
     */
    public void stopApplication() {
		// Displays are blanked before the base class stops, whether the stop came from the user or
		// from a communication error.
		outputsValueField.setText(GatewayUtils.mt); /* clear the displays */
		inputsValueLabel.setText(GatewayUtils.mt);
		super.stopApplication();
        if (Preferences.get("RestoreReaderSettings", false)) {
        	// Because of the short-circuit, the confirmation dialog appears only when prompting is
        	// enabled; declining it leaves the reader's outputs as they are.
        	if (!Preferences.get("RestoreReaderSettingsPrompt", true) ||
        		JOptionPane.showConfirmDialog(this, Messages.getString("PreferencesOptimize.PromptMessage"), 
        									  Messages.getString("PreferencesOptimize.PromptTitle"),
        									  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
        		try {
        			// Errors while restoring are ignored so that stopping always completes and
        			// setRunning(false) is reached.
        			ReaderManager.getOpenReader().setExternalOutput(originalOutputValue);
        		} catch (Exception e) { /* nothing */ }
        	}
        }
        setRunning(false);
    }
    
    /**
     * Polls the reader inputs and steps the automatic output values.
     */
    public void runApplication() {
    	int inputValue;
    	long deltaTime;
    	    	
		try {
			// Each poll reads the input bitmask first; a failure here skips the automatic step for
			// this poll.
			inputValue = ReaderManager.getOpenReader().getExternalInput();
			updateInputsDisplay(inputValue);
			if (autoControl.isSelected()) {
				deltaTime = System.currentTimeMillis() - outputTimer;
				// Stepping happens only after more than dwell seconds have passed since the last
				// step, however often this method is called.
				if (deltaTime>(autoDwellTimeField.getInteger()*1000)) {
					// outputMode wraps at both ends; with min 0, max 255 and step 1, 255 becomes
					// 256 and wraps to 0, and with step -1, 0 becomes -1 and wraps to 255.
					outputMode += autoStepField.getInteger();
					if (outputMode<autoMinValueField.getInteger()) {
						outputMode = autoMaxValueField.getInteger();
					} else if (outputMode>autoMaxValueField.getInteger()) {
						outputMode = autoMinValueField.getInteger();
					}
					updateOutputsDisplay(outputMode);
					setReaderOutput(outputMode);
					outputTimer = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			// Failures add up across the whole run, since the counter is reset only in
			// startApplication, and the fourth failure shows the error and stops.
			errorCount++;
			if (errorCount>3) {
				GUIAlertBox.displayError(this, Messages.getString("ExternalIOApplication.Alert.CommunicateWithReader"), e);
	    		stopApplication();
			}
		}
    }

	/**
	 * Reader commands queued for this panel are ignored.
	 */
	public void queueReaderCommand(Object command) { /* nothing */ }

	/**
	 * Resuming runs the full start sequence, so pin counts are reconfigured and the original
	 * output value is read again.
	 */
	public void resume() { startApplication(); }

	/**
	 * Pausing runs the full stop sequence, including the optional restore of the original outputs.
	 */
	public void pause() { stopApplication(); }

}
