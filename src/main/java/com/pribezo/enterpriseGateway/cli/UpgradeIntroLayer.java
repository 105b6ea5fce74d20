/*
 * Collects the two inputs of a reader firmware upgrade wizard: the reader's location, which is
 * either a serial port or a network reader's address and command port, and an upgrade file, which
 * may be a single firmware file or a ZIP holding up to three parts. Picking a location opens the
 * reader to learn its type and model, and picking a file parses it into public static per-part
 * arrays that hold the raw lines, type, size and target-model pattern of each part. Each change
 * from the combo box, file field or browse button goes through actionPerformed, which chooses the
 * next layer class. When the user leaves the layer, exitButtonPressed re-runs any check still
 * pending, warns on a model mismatch or an old Rabbit firmware version, and advances only when
 * both checks have passed.
 */
package com.pribezo.enterpriseGateway.cli;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.ReaderLoginWindow;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.discovery.ReaderList;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienClassOEMReader;
import com.pribezo.enterpriseRFID.reader.AlienReaderCommandErrorException;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.reader.AlienReaderTimeoutException;
import com.pribezo.enterpriseRFID.util.SerialManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.filechooser.FileFilter;

/**
 * Wizard layer to collect the readerLocation and upgradeFile parameters.
 */
public class UpgradeIntroLayer extends AbstractWizardLayer implements ActionListener {

	/**
	 * Preference keys: the file path and the chosen location are restored or saved through
	 * Preferences, and the OEM baud key stores the rate that resetBaudRate returns for a reader
	 * that reached only the timeout path.
	 */
	public static final String	UPGRADE_FILE		= "UpgradeFile";
	public static final String	UPGRADE_ADDRESS		= "UpgradeAddress";					//saves the selected reader port
	public static final String	UPGRADE_OEM_BAUD	= "UpgradeOEMBaud";					//saves the baud rate for OEM readers
	public static final String	UPGRADE_NETWORK		= "UpgradeOverNetwork";


	/**
	 * Reader chosen by checkReaderLocation; each new location check replaces it, and after a
	 * timeout fallback it may hold the OEM reader instead. exitButtonPressed opens it again for
	 * the bootloader check.
	 */
	protected static AlienClass1Reader	SELECTED_READER;

	/**
	 * Part type codes stored in FILE_TYPES; NONE marks an empty slot, and loadData resets all
	 * three slots to it before parsing.
	 */
	public static final int	NONE				= 0;								//no file
	public static final int	RABBIT				= 1;								//rabbit
	public static final int	MICRO_915			= 2;								//micro
	public static final int	DSP_915				= 3;								//dsp
	public static final int	DSP_2450			= 4;								//dsp
	public static final int	PIC					= 5;								//PIC firmware
	public static final int	ALRx800_SERVICES	= 6;								//services for ALR-x8xx/9650/F800 readers
	/**
	 * Parallel arrays with three slots, one for each part of the upgrade file, filled in order by
	 * the stream loadData; slot i of each array describes the same part. TARGETTED_READER holds a
	 * regular expression that is matched against the whole reader model string.
	 */
	public static int[]		FILE_TYPES;
	public static long[]	FILE_SIZES;
	public static String[]	FILE_NAMES;
	public static String[]	FILE_DESCRIPTIONS;
	public static String[]	TARGETTED_READER;
	public static String[]	COMMAND_PREFIX;
	public static String[]	COMMAND_INITIAL;
	/**
	 * Each element is the String[] of raw lines for one part, added in slot order, so its size is
	 * the number of parts loaded so far.
	 */
	public static Vector	FILE_DATA;


	private JComboBox		readerLocationComboBox;
	private DefaultComboBoxModel	locationComboBoxModel;
	private JLabel			readerNameLabel;

	private static String	NO_READER_SELECTED_TEXT = Messages.getString("UpgradeIntroLayer.NoneSelected");
	private static String	CLEARED_READER_TEXT = Messages.getString("UpgradeIntroLayer.ClearedReader");
	
	/**
	 * Set only after a reader has answered at the chosen location; a reply that shows a bootloader
	 * sets it too, while leaving selectedReaderType null.
	 */
	private boolean			isPortChecked;
	private String  		selectedReaderType;
	private String  		selectedReaderModel;

	private GUITextField	fileField;
	private JButton			browseButton;

	/**
	 * isFileThere means some path has been entered, while isFileChecked means the file parsed into
	 * at least one known part; displayLayer sets only the first, so the file is parsed later.
	 */
	private boolean			isFileThere;
	private boolean			isFileChecked;

	/**
	 * Reader names longer than this are cut to this many characters and end with an ellipsis, in
	 * both the combo renderer and the selected-reader label.
	 */
	private int				maxReadernameLen = 20;

	/**
	 * Builds the instructions, the options grid and fresh three-slot part arrays; the arrays are
	 * static, so constructing a new layer discards the parts held by any earlier instance.
	 */
	public UpgradeIntroLayer() {
		super();
		setTitle(Messages.getString("UpgradeIntroLayer.Title.ReaderUpgradeWizard"));			//set the title of this layer
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		StringBuffer instructions = new StringBuffer("<html>");
		instructions.append(Messages.getString("UpgradeIntroLayer.Wizard.Instructions1"));
		instructions.append(Messages.getString("UpgradeIntroLayer.Wizard.Instructions2"));
		instructions.append(Messages.getString("UpgradeIntroLayer.Wizard.Instructions3"));

		JLabel instructionsLabel = new JLabel(instructions.toString(), JLabel.CENTER);
		this.add(instructionsLabel, BorderLayout.NORTH);

		this.add(createOptions(), BorderLayout.CENTER);

		FILE_TYPES			= new int[3];
		FILE_SIZES			= new long[3];
		FILE_NAMES			= new String[3];
		FILE_DESCRIPTIONS	= new String[3];
		TARGETTED_READER	= new String[3];
		COMMAND_INITIAL		= new String[3];
		COMMAND_PREFIX		= new String[3];
		FILE_DATA			= null;

	}

	/**
	 * Lays out three rows on a GridBag: location label and combo box, selected-reader label and
	 * name, file label with text field and browse button. The constraints object is reused and
	 * only the changed fields are reset for each cell.
	 */
	private Component createOptions() {

		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BorderLayout(0, 0));
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(50, 0, 50, 0));

		JPanel gridPanel = new JPanel(new GridBagLayout());
		optionsPanel.add(gridPanel, BorderLayout.NORTH);
		// Initial constraint values are overwritten below before first use, except the weights,
		// insets and fill.
		GridBagConstraints c	= new GridBagConstraints(3, 3, 1, 1, 0.5, 0.5, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(10, 0, 0, 1), 0, 0);


		c.gridx					= 0;
		c.gridy					= 0;
		c.anchor				= GridBagConstraints.LINE_END;
		gridPanel.add(new JLabel(Messages.getString("UpgradeIntroLayer.ReaderLocation")), c);

		c.gridx++;
		c.anchor				= GridBagConstraints.LINE_START;
		c.gridwidth				= 2;
		readerLocationComboBox	= new JComboBox();
		JTextField comboTextField = (JTextField) readerLocationComboBox.getEditor().getEditorComponent();
		readerLocationComboBox.addActionListener(this);

		// Discovered readers show their model, address and quoted name, and the full reader type
		// appears as a tooltip; any other entry, such as a serial port name or the placeholder, is
		// shown by its toString.
		readerLocationComboBox.setRenderer(new ListCellRenderer() {

			public Component getListCellRendererComponent(JList jList, Object object, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = new JLabel(object.toString());

				if (object instanceof DiscoveryItem) {

					DiscoveryItem di	= (DiscoveryItem) object;

					String readerName	= di.getReaderName();
					// With the limit of 20, a 25-character name keeps its first 20 characters
					// followed by a single ellipsis character.
					if (readerName.length() > maxReadernameLen) {
						readerName = new StringBuffer(readerName.substring(0, maxReadernameLen)).append('\u2026').toString();
					}

					label.setText(new StringBuffer("ALR-").append(GatewayUtils.extractReaderModel(di.getReaderType())).append(" @").append(di.getReaderAddress()).append(" - \"").append(readerName).append("\"").toString());
					label.setToolTipText(di.getReaderType());
				}

				return label;
			}
		});

		gridPanel.add(readerLocationComboBox, c);

		c.gridx			= 0;
		c.gridy++;
		c.anchor		= GridBagConstraints.LINE_END;
		c.gridwidth		= 1;
		gridPanel.add(new JLabel(Messages.getString("UpgradeIntroLayer.SelectedReader")), c);

		c.gridx++;
		c.anchor		= GridBagConstraints.LINE_START;
		c.gridwidth		= 2;
		readerNameLabel	= new JLabel(NO_READER_SELECTED_TEXT);
		readerNameLabel.setPreferredSize(new Dimension(500, 30));
		gridPanel.add(readerNameLabel, c);

		c.gridx			= 0;
		c.gridy++;
		c.anchor		= GridBagConstraints.LINE_END;
		c.gridwidth		= 1;
		gridPanel.add(new JLabel(Messages.getString("UpgradeIntroLayer.UpgradeFile")), c);

		c.gridx++;
		c.anchor		= GridBagConstraints.LINE_START;
		c.fill			= GridBagConstraints.HORIZONTAL;
		c.weightx		= 1.0;
		fileField		= new GUITextField();
		fileField.setListenForLostFocus(true);
		fileField.addActionListener(this);
		fileField.setFont(fileField.getFont().deriveFont(Font.BOLD, 14f));
		fileField.setPreferredSize(new Dimension(100, 30));
		gridPanel.add(fileField, c);

		c.gridx++;
		c.anchor		= GridBagConstraints.LINE_START;
		c.fill			= GridBagConstraints.NONE;
		c.weightx		= 0.5;
		browseButton	= new JButton("...");
		browseButton.addActionListener(this);
		gridPanel.add(browseButton, c);

		// An empty label in a new row with a vertical weight of 1 takes up the spare height, so
		// the three rows stay at the top.
		c.gridx			= 0;
		c.gridy++;
		c.weighty		= 1.0;
		gridPanel.add(new JLabel(""), c);

		return optionsPanel;
	}

	/**
	 * Restores the last upgrade file path and rebuilds the location list each time the layer is
	 * shown. It does not parse the file, so isFileChecked stays false until checkFile runs.
	 */
	public void displayLayer() {
		String upgradeFile = Preferences.get(UPGRADE_FILE, "");

		fileField.setText(upgradeFile);

		// A saved path longer than three characters counts as a file being present, which lets
		// actionPerformed pick a next layer once a port is checked.
		if (upgradeFile.length() > 3) {
			isFileThere = true;
		}


		populateReaderLocationList();

		setNextButtonText(Messages.getString("UpgradeIntroLayer.Button.StartUpgrade"));
	}

	/**
	 * Builds the combo list in a fixed order: serial port names, then the placeholder inserted at
	 * index 0, then discovered network readers, then manually added readers. It then tries to
	 * preselect the reader highlighted in the main reader list.
	 */
	private void populateReaderLocationList() {

		Vector readerLocationList = new Vector();
		try {
			// If the serial class cannot be loaded, the exception skips the port listing, so the
			// list keeps only the placeholder and the network entries.
			Class.forName("gnu.io.SerialPort");										//force loading the class
			SerialManager ser = new SerialManager();
			readerLocationList = ser.getSerialPortList();
		} catch (Exception e) {
			GUIAlertBox.displayMessage(this, Messages.getString("UpgradeIntroLayer.Alert.NoSerialClassesAvailable")); //javax.comm classes are not available.  Can't do serial stuff.
		}

		// Index 0 always holds the placeholder; the error paths call setSelectedIndex(0) to return
		// to "no location", and checkReaderLocation recognises it by its leading "[No" text.
		readerLocationList.insertElementAt(Messages.getString("UpgradeIntroLayer.NoLocationSelected"), 0);

		// Discovery items are added as objects rather than strings, so later code tells network
		// readers from serial ports with instanceof DiscoveryItem.
		if (ReaderList.networkDiscoveryListenerService != null) {

			DiscoveryItem []networkReaders = ReaderList.networkDiscoveryListenerService.getDiscoveryItems();
			if (networkReaders != null) {
				for (int i = 0; i < networkReaders.length; i++) {
					readerLocationList.addElement(networkReaders[i]);
				}
			}
		}

		if (ReaderList.MANUALLY_ADDED_READER_LIST != null) {
			for (int i = 0; i < ReaderList.MANUALLY_ADDED_READER_LIST.size(); i++) {
				readerLocationList.addElement((DiscoveryItem) ReaderList.MANUALLY_ADDED_READER_LIST.get(i));
			}
		}


		locationComboBoxModel = new DefaultComboBoxModel(readerLocationList);
		readerLocationComboBox.setModel(locationComboBoxModel);

		// preselect the reader currently selected in the reader list
		DiscoveryItem selectedDI = (DiscoveryItem) ReaderList.getList().getSelectedValue();
		// A serial reader appears in the list only as its port name, so the address string is
		// tried first; the item itself is then tried, which matches network and manually added
		// entries.
		if (selectedDI == null) return; // no reader selected: nothing to preselect
		if (selectedDI.getConnection().equals("Serial")) {
			readerLocationComboBox.setSelectedItem(selectedDI.getReaderAddress());
		}
		readerLocationComboBox.setSelectedItem(selectedDI);
	}

	/**
	 * Used to save the selected parameters.
	 *
	 * @param button	the button requesting exit
	 * @return	true if can advance, or false otherwise.
	 */
	public boolean exitButtonPressed(JButton button) {


		//Cancel button
		if (button.getText().equals(getCancelButtonText())) {
			return true; //can exit
		}

		// Checks that have not yet succeeded run again here, so a file path restored by
		// displayLayer is parsed before the wizard may advance.
		if (!isPortChecked) {
			checkReaderLocation();
		}
		if (!isFileChecked) {
			checkFile();
		}

		//try and figure out if we can match the file to reader type, otherwise lets bail
		if (selectedReaderType == null || selectedReaderType == "") {
			// No reader type is known, for example after a bootloader reply or a failed check, so
			// the user must confirm going on without a model match; choosing Cancel keeps the
			// wizard on this layer.
			GUIAlertBox confirmA = new GUIAlertBox(Utilities.getParentFrame(this), Messages.getString("UpgradeIntroLayer.Alert.UnknownReader"));
			confirmA.getCancelButton().setVisible(true);
			JPanel warningPanel = new JPanel();
			String message = new StringBuffer("<html>").append(Messages.getString("UpgradeIntroLayer.UndeterminedReaderModel1"))
			.append(Messages.getString("UpgradeIntroLayer.UndeterminedReaderModel2"))
			.append(Messages.getString("UpgradeIntroLayer.UndeterminedReaderModel3")).toString();
			warningPanel.add(new JLabel(message));

			confirmA.setComponent(warningPanel);
			confirmA.displayWindow(this);
			if (confirmA.getExitButtonText().equals(Messages.getString("UpgradeIntroLayer.Button.Cancel"))) {
				return false;
			}

		} else {
			//we can determine model of reader, best thing to do is let's check that we're running
			//the correct upgrade file for the reader, else we want to pop up an alert

			//let's first check so see if we are running firmware versions that match the model of reader

			boolean isWrongFirmwareType = false;
			String wrongFirmwareTarget = ""; //just used for message, in case we need it

			// Every loaded part's target pattern must fully match the model. Example: for model
			// "9800", a Rabbit part named for 9800 has the target "(9800)|(.780)|(.64.)" and
			// passes, while a Micro part targeted at "9750" fails. The last failing target is the
			// one shown.
			for (int i=0; i<3; i++) {
				if (FILE_TYPES[i] != NONE) {
					String targetReader = TARGETTED_READER[i];
					if (!selectedReaderModel.matches(targetReader)) {
						wrongFirmwareTarget = new StringBuffer("ALR-").append(targetReader).toString();
						isWrongFirmwareType = true;
					}
				}
			}

			if (isWrongFirmwareType) {
				GUIAlertBox confirmA = new GUIAlertBox(Utilities.getParentFrame(this), Messages.getString("UpgradeIntroLayer.Alert.ReaderFirmwareMismatch"));
				confirmA.getCancelButton().setVisible(true);
				JPanel warningPanel = new JPanel();
				
				String message = new StringBuffer("<html>").append(Messages.getString("UpgradeIntroLayer.FirmwareMismatch.Description"))
				.append(Messages.getString("UpgradeIntroLayer.FirmwareMismatch.ReaderModel"))
				.append(selectedReaderModel)
				.append(Messages.getString("UpgradeIntroLayer.FirmwareMismatch.FirmwareTarget"))
				.append(wrongFirmwareTarget)
				.append(Messages.getString("UpgradeIntroLayer.FirmwareMismatch.ContinueAnyway"))
				.toString();

				warningPanel.add(new JLabel(message));

				confirmA.setComponent(warningPanel);
				confirmA.displayWindow(this);
				if (confirmA.getExitButtonText().equals(Messages.getString("UpgradeIntroLayer.Button.Cancel"))) {
					return false;
				}
			}

			// Reads the bootloader version. Unless it is "0.0.0", each Rabbit part is checked so
			// that firmware older than 3.2.0 cannot be loaded. A command error is ignored, and any
			// other reader error is only printed, so both let the wizard continue. The reader is
			// closed whichever path is taken.
			try {
				SELECTED_READER.open();
				SELECTED_READER.doReaderCommand("get BootloaderVersion");
				String bootVer;
				bootVer = SELECTED_READER.getReaderReplyValueString();
				if (bootVer.equals("0.0.0")) {
					System.out.println("BootloaderVersion = "+ bootVer);
					//if bootVer = 0.0.0, then skip rest of this
				} else {
					for (int i=0; i<3; i++) {
						if (FILE_TYPES[i] == RABBIT) {
							String origFirmName = FILE_NAMES[i];
							String firmVer = parseFileVersion(origFirmName);
		
							//pop up window here
							if (laterVersion(firmVer, "3.2.0")) {
								// Reached when laterVersion finds "3.2.0" newer than the file's
								// version, for example a file version of "3.1.5".
								String warningMsg = 
									"<html>" + Messages.getString("UpgradeIntroLayer.FirmwareNotSupported1") + "<p>(v" + firmVer +
									Messages.getString("UpgradeIntroLayer.FirmwareNotSupported2") +
									Messages.getString("UpgradeIntroLayer.FirmwareNotSupported3");
								GUIAlertBox.displayMessage(Utilities.getParentFrame(this), warningMsg);
								return false; //don't advance 
							}
						}
					}
				}
			} catch (AlienReaderCommandErrorException exceptionCode) {
				//do nothing
			} catch (AlienReaderException e) {
				System.out.println("Error getting BootloaderVersion. "+ e);
			} finally {
				SELECTED_READER.close();
			}
		}

		// Preferences set during the checks, such as the file path and the address, are saved even
		// when the method returns false.
		Preferences.write();
		if (isFileChecked && isPortChecked) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Takes the text between the last underscore and the last dot of a file name, turns dashes
	 * into dots and removes letters. Example: "fw_3-1-5b.aef" gives "3-1-5b", then "3.1.5b", then
	 * "3.1.5". A name without an underscore, or with no dot after it, gives "".
	 */
	private String parseFileVersion(String fileName) {

		//check if inputs are okay
		if (fileName == null) {
			return "";
		}

		String version = "";
		// lastIndexOf returns -1 when there is no underscore, so startPos becomes 0 and the
		// substring step is skipped.
		int startPos = fileName.lastIndexOf("_") + 1;		 	//get position of fileVerionString i.e. filename_<version>.aef
		if (startPos > 0) {
			int endPos = fileName.lastIndexOf(".");		 	//get position of fileVerionString i.e. filename_<version>.aef
			if (endPos > startPos) {
				version = fileName.substring(startPos, endPos);
			}
		}

		//if file version contains "-" or alpha character, strip them
		version = version.replaceAll("-", ".");
		version = version.replaceAll("[a-zA-Z]", "");

		//if file version doesn't contain ".", but is 3+ characters, insert the "."s
		if ((version.indexOf(".") == -1) && (version.length() >= 3)) {
			// Dotless versions are split as one digit, one digit, then the rest: "0312" becomes
			// "0.3.12" and "320" becomes "3.2.0".
			version = new StringBuffer(version.substring(0, 1)).append(".").append(version.substring(1, 2)).append(".").append(version.substring(2)).toString();
		}
		
		return version;

	}

	/**
	 * Returns true only when version2 is strictly newer than version1, comparing dot-separated
	 * numbers from left to right. Missing trailing parts count as 0, so "3.2" against "3.2.0" is
	 * equal and gives false. Parts that are not numbers are skipped, and an empty or "0.0.0"
	 * version1 always gives false.
	 */
	public static boolean laterVersion(String version1, String version2) {
		if ((version1 == null) || (version1 == "") || version1.equals("0.0.0")) {
			return false; //treat no version or "0.0.0" as default, don't alert
		}

		String []firstTokens = version1.split("\\.");
		String []secondTokens = version2.split("\\.");

		//deal with different length delimeter strings
		//make all strings the same length (number of delimeters)
		for (int i=firstTokens.length; i<secondTokens.length; i++)
		version1 += ".0";
		for (int i=secondTokens.length; i<firstTokens.length; i++)
		version2 += ".0";
		// The strings are split again after padding. Example: "3.1" against "3.2.0" becomes
		// "3.1.0", so both have three parts and the loop compares 3=3, then 2>1, and returns true.
		firstTokens = version1.split("\\.");
		secondTokens = version2.split("\\.");

		if (firstTokens.length != secondTokens.length) {
			System.err.println("Oops. v1 and v2 have different lengths.");
		}

		for (int i=0; i<secondTokens.length; i++) {
			try {
				int firstNum = new Integer(firstTokens[i]);
				int secondNum = new Integer(secondTokens[i]);

				if (secondNum > firstNum) {
					return true; //version2 is newer than version1, return true;
				} else if (secondNum < firstNum) {
					return false;
				}

			}
			catch (NumberFormatException e) {
				//skip this component
			}
		}
		return false; //they're equal
	}
	
	/**
	 * Handles the browse button, the file field (on Enter or loss of focus) and the combo box.
	 * After any of them it recomputes the next layer from the current state and fires this layer's
	 * action event.
	 */
	public void actionPerformed(ActionEvent event) {

		Utilities.setMouseBusy(this);

		if (event.getSource() == browseButton) {
			JFileChooser fc  = new JFileChooser();

			fc.setPreferredSize(new Dimension(600, 400));
			// The file field's current text, which may be empty or a file path, is used as the
			// directory the chooser starts in.
			fc.setCurrentDirectory(new File(fileField.getText(), ""));
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setFileFilter(new FirmwareFileFilter(this, selectedReaderModel));

			int returnVal = fc.showOpenDialog(this);
			// On cancel the action event is still fired and the cursor is restored before
			// returning, so the wizard state stays in step.
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				fireActionEvent();
				Utilities.setMouseNormal(this);
				return;
			}
			else  {
				// set fileField text to user choice
				File ufile = fc.getSelectedFile();
				fileField.setText(ufile.toString());
				checkFile();
			}
		}

		// for once an enter has been detected, or the focus has left a
		// textfield then lets check what is inside...
		if (event.getSource() == fileField) {
			checkFile();
		}

		if (event.getSource() == readerLocationComboBox) {
			checkReaderLocation();
		}
		// Services archives go to the web upgrade layer. Other files go to the network layer when
		// a discovered reader is chosen, and to the serial layer otherwise. Only slot 0 is tested
		// for the services type. A null class name is set when either input is still missing.
		if (isPortChecked && isFileThere) {
			//set next layer based on file type
			if (FILE_TYPES[0] == ALRx800_SERVICES) { 
				setNextLayerClassName("com.pribezo.enterpriseGateway.cli.Start9800WebUpgradeLayer");
			} else if (readerLocationComboBox.getSelectedItem() instanceof DiscoveryItem) {

				setNextLayerClassName("com.pribezo.enterpriseGateway.cli.StartNetworkUpgradeLayer");

			} else {
				setNextLayerClassName("com.pribezo.enterpriseGateway.cli.StartUpgradeLayer");
			}
		} else {
			setNextLayerClassName(null);
		}

		fireActionEvent();
		Utilities.setMouseNormal(this);
	}

	/**
	 * Parses the path in the file field into the part arrays and lists each part's description and
	 * size in a message. Any failure, including a missing file, an unknown type or too many parts,
	 * is shown as an error and leaves isFileChecked false.
	 */
	private void checkFile() {
		isFileChecked = false;

		isFileThere		= false;
		String upgradeFile	= fileField.getText();

		try {
			// A blank or whitespace-only path leaves both flags false and shows no message.
			if (!upgradeFile.trim().equals("")) {
				isFileThere	= true;
				loadData(upgradeFile);
				Preferences.set(UPGRADE_FILE, upgradeFile);
				// build alert
				StringBuffer message = new StringBuffer(new StringBuffer(Messages.getString("UpgradeIntroLayer.FollowingFirmwareUpgradesFound")).append(GatewayUtils.nlnl).toString());
				// isFileChecked becomes true only if some slot holds a part; loadData has already
				// thrown when all three are empty.
				for (int i = 0; i < 3; i++) {
					if (FILE_TYPES[i] != 0) {
						message.append(new StringBuffer(FILE_DESCRIPTIONS[i]).append(" : ").append(FILE_SIZES[i]).append(Messages.getString("UpgradeIntroLayer.Bytes")).append(GatewayUtils.nl).toString());
						isFileChecked = true;
					}
				}
				GUIAlertBox.displayMessage(this,  message.toString());
				return;
			}
		} catch (Exception e) {
			GUIAlertBox.displayError(this,
					Messages.getString("UpgradeIntroLayer.Alert.LoadUpgradeFile"),
					e);
		}
	}

	/**
	 * Turns the combo selection into an address, opens the reader there to read its type, model
	 * and name, and sets isPortChecked. Each failure path selects the placeholder again and shows
	 * "no reader selected".
	 */
	private void checkReaderLocation() {
		Utilities.setMouseBusy(Utilities.getParentFrame(this));

		isPortChecked				= false;
		String selectedPort			= readerLocationComboBox.getSelectedItem().toString();				// ex. /dev/com1
		Object object				= readerLocationComboBox.getSelectedItem();
		if (object instanceof DiscoveryItem) {
			DiscoveryItem di		= (DiscoveryItem) object;
			// A network reader's location becomes "address:commandPort". The colon is what sends
			// it down the network branch below, since serial port names are used as they stand.
			selectedPort			= new StringBuffer(String.valueOf(di.getReaderAddress())).append(":").append(di.getCommandPort()).toString();
		}

		// The placeholder entry, or an empty name, clears the selection and skips any reader
		// access.
		if (selectedPort.startsWith("[No") || selectedPort.length() <= 0) {
			selectedPort			= null;
			readerNameLabel.setText(NO_READER_SELECTED_TEXT);
		}

		if (selectedPort != null) {
			//
			// Save the selected ReaderLocation to parameter
			//

			Preferences.set(UpgradeIntroLayer.UPGRADE_ADDRESS, selectedPort);

			// The chosen address is saved before any contact is tried, so it is kept even if
			// opening the reader fails.
			SELECTED_READER			= new AlienClass1Reader(selectedPort);
			// A network reader is opened only if the login window closes through its OK button;
			// otherwise nothing is opened and isPortChecked stays false.
			if (selectedPort.indexOf(":") >= 0) {
				// network reader upgrade selected if the selectedPort contains ":"


				ReaderLoginWindow	window	= new ReaderLoginWindow(Utilities.getParentFrame(this));
				window.displayWindow();

				if (window.getExitButton() == window.getOKButton()) {
					SELECTED_READER.setUsername(window.getUsername());
					SELECTED_READER.setPassword(window.getPassword());
					
					try {
						SELECTED_READER.open();
						try {
							SELECTED_READER.setAutoMode(0);
							// A failure of this query is reported as the reader possibly not
							// supporting network upgrades, in place of the original exception.
							SELECTED_READER.doReaderCommand("get networkupgrade");
							selectedReaderType		= SELECTED_READER.getReaderType();
							selectedReaderModel		= GatewayUtils.extractReaderModel(selectedReaderType);
							setReaderLabel(SELECTED_READER.getReaderName(), selectedReaderModel);
							isPortChecked			= true;
							if (!selectedReaderModel.matches("[89]800")) {
								//nothing to do here
							}

						} catch (AlienReaderException are) {
							are			= new AlienReaderException("Network Upgrades may not be supported by this reader.");
							GUIAlertBox.displayError(this,
							"verify the selected reader.",
									are);
							// Selecting index 0 changes the combo selection, which raises a new
							// combo action and runs this check again on the placeholder.
							readerLocationComboBox.setSelectedIndex(0);
							readerNameLabel.setText(NO_READER_SELECTED_TEXT);
						}

					} catch (AlienReaderException are) {
						GUIAlertBox.displayError(this,
						"open the reader at the selected location.",
								are);
						readerLocationComboBox.setSelectedIndex(0);
						readerNameLabel.setText(NO_READER_SELECTED_TEXT);
					} finally {
						SELECTED_READER.close();
					}
				}
			} else {
				// Serial upgrades are refused unless the configured serial baud preference is
				// 115200; the message shows the current value.
				if (ReaderManager.fetchSerialBaudPreference() != 115200) {
					GUIAlertBox.displayMessage(this, 
							new StringBuffer(Messages.getString("UpgradeIntroLayer.SerialBaudWarning1"))
							.append(Messages.getString("UpgradeIntroLayer.SerialBaudWarning2"))
							.append(ReaderManager.fetchSerialBaudPreference())
							.append(Messages.getString("UpgradeIntroLayer.SerialBaudWarning3"))
							.append(Messages.getString("UpgradeIntroLayer.SerialBaudWarning4"))
							.append(Messages.getString("UpgradeIntroLayer.SerialBaudWarning5"))
							.toString());
					readerLocationComboBox.setSelectedIndex(0);
					readerNameLabel.setText(NO_READER_SELECTED_TEXT);
					selectedReaderType = null;
					isPortChecked = false;
				} 
				else {
					//
					// we have a serial reader, reader locally 
					//
					try {

						// The port is opened without validation and with a one-second timeout, so
						// a reader that does not answer ends in AlienReaderTimeoutException and
						// the OEM fallback.
						SELECTED_READER.setTimeOutMilliseconds(1000);
						SELECTED_READER.setValidateOpen(false);
						SELECTED_READER.open();
						SELECTED_READER.sendString(GatewayUtils.crnl);				// send a cr twice with pause to throw off any control junk being thrown out of
						Thread.sleep(10);											// the serial port
						SELECTED_READER.sendString(GatewayUtils.crnl);
						// The first reply is thrown away, and only the second reply, with its
						// whitespace trimmed, decides how the reader is handled.
						String response	= SELECTED_READER.receiveString(true);
						response		= SELECTED_READER.receiveString(true).trim();
						// A normal reply means the reader runs its firmware; the connection is
						// reopened, after a 200 ms pause, to read the type and name.
						if (response.startsWith("Alien")) {
							Thread.sleep(200);
							SELECTED_READER.close();
							SELECTED_READER.open();
							SELECTED_READER.setAutoMode(0);
							selectedReaderType		= SELECTED_READER.getReaderType();
							selectedReaderModel		= GatewayUtils.extractReaderModel(selectedReaderType);
							setReaderLabel(SELECTED_READER.getReaderName(), selectedReaderModel);
							//do not allow serial port upgrades for 9800 model readers
							if (selectedReaderModel.matches(".[89].0") || selectedReaderModel.matches("96.0")) {
								// Models such as "9800" (matched by ".[89].0") and "9650" (matched
								// by "96.0") must be upgraded over the network, so the serial
								// choice is cleared.
								GUIAlertBox.displayMessage(this, Messages.getString("UpgradeIntroLayer.Alert.SerialUpgradeNotSupported"));
								readerLocationComboBox.setSelectedIndex(0);
								readerNameLabel.setText(NO_READER_SELECTED_TEXT);
								selectedReaderType = null;
								isPortChecked = false;
							} else {
								isPortChecked			= true;
							}
						} else if (response.startsWith("Bootloader")) {
							// A reader that answers from its bootloader is accepted with no known
							// type, which makes exitButtonPressed ask the user to confirm.
							readerNameLabel.setText(CLEARED_READER_TEXT);
							selectedReaderType		= null;
							isPortChecked			= true;
						}

					} catch (AlienReaderTimeoutException toe) {
						//
						// could be DLE port, let's try and reset the baud rate
						//
						SELECTED_READER.close();
						// After a timeout the same port is tried as an OEM reader; its baud rate
						// is reset and saved, and it replaces SELECTED_READER for the next layers.
						AlienClassOEMReader dleReader = new AlienClassOEMReader(selectedPort);
						try {
							int baudRate = dleReader.resetBaudRate();
							Preferences.set(UpgradeIntroLayer.UPGRADE_OEM_BAUD, baudRate);

							selectedReaderType		= dleReader.getReaderType();
							selectedReaderModel		= GatewayUtils.extractReaderModel(selectedReaderType);
							setReaderLabel(dleReader.getReaderName(), selectedReaderModel);
							SELECTED_READER			= dleReader;
							isPortChecked			= true;

						} catch (AlienReaderException ex) {
							handleInvalidReader(ex);
						} finally {
							dleReader.close();
						}

					} catch (Exception ex) {
						handleInvalidReader(ex);
					} finally {
						SELECTED_READER.close();
					}
				}
			}
		}


		Utilities.setMouseNormal(Utilities.getParentFrame(this));
	}

	/**
	 * Shows one generic message about a missing or switched-off reader in place of the original
	 * exception, then resets the selection, the label and the reader type.
	 */
	private void handleInvalidReader(Exception ex) {
		ex				= new Exception("There is either no reader connected, or the reader is switched off.");
		GUIAlertBox.displayError(this,
				"open the reader at the selected location.",
						ex);
		readerLocationComboBox.setSelectedIndex(0);
		isPortChecked	= false;
		readerNameLabel.setText(NO_READER_SELECTED_TEXT);
		selectedReaderType = null;
	}

	/**
	 * Shows the reader name in quotes, cut to maxReadernameLen with an ellipsis, followed by the
	 * model when one is known; a null name is shown as "".
	 */
	private void setReaderLabel(String name, String model) {
		if (name == null) {
			name = "";
		}

		if (name.length() > maxReadernameLen) {
			name = new StringBuffer(name.substring(0, maxReadernameLen)).append('\u2026').toString();
		}

		String readerLabel = new StringBuffer("\"").append(name).append("\"").toString();

		if (!model.equals("")) {
			readerLabel = new StringBuffer(readerLabel).append(", ALR-").append(model).toString(); 
		}
		readerNameLabel.setText(readerLabel);
	}

	/**
	 * Starts a fresh part list, parses either every entry of an archive or the single file, and
	 * throws when no slot got a known type. FILE_NAMES and the other string arrays are not
	 * cleared, so only FILE_TYPES tells which slots are live.
	 */
	private void loadData(String fileName) throws Exception {
		FILE_DATA           = new Vector();
		for (int i = 0; i < 3; i++) {
			FILE_TYPES[i]    = NONE;
		}

		File tfile = new File(fileName);
		if (!tfile.exists()) { throw new Exception("File Does Not Exist"); }
		// Files ending in ".zip" or ".aru", in any case, are read as ZIP archives.
		if (fileName.toLowerCase().endsWith(".zip") || fileName.toLowerCase().endsWith(".aru")) {
			loadZipData(fileName);
		} else {
			InputStream inp = new FileInputStream(fileName);
			loadData(inp, fileName, tfile.length());
			inp.close();
		}

		if ((FILE_TYPES[0] == NONE) && (FILE_TYPES[1] == NONE) && (FILE_TYPES[2] == NONE)) {
			throw new Exception(new StringBuffer(
			"Not A Valid Reader Upgrade File")
			.append(GatewayUtils.nl)
			.append(fileName).toString());
		}
	}


	/**
	 * Opens the archive and passes each entry, with its name and uncompressed size, to the stream
	 * loader. Any failure to open the archive is turned into a generic invalid-file exception.
	 */
	private void loadZipData(String fileName) throws Exception {
		Enumeration		entries		= null;
		ZipFile			zf;

		try {
			zf						= new ZipFile(fileName);
			entries					= zf.entries();
			if (entries == null) {
				//Something thrown here so the code will fall into the
				//catch chunk
				throw new Exception();
			}
		} catch (Exception e) {
			throw new Exception("Not a Valid Reader Upgrade File");
		}


		// Entries are passed in archive order, and each entry of a known type takes the next free
		// slot; a fourth such entry makes the stream loader throw.
		while (entries.hasMoreElements()) {
			ZipEntry zipEntry	= (ZipEntry) entries.nextElement();
			InputStream inp		= zf.getInputStream(zipEntry);
			loadData(inp, zipEntry.getName(), zipEntry.getSize());
		}
	}


	/**
	 * Reads every line of one part, decides its type from its name, and if the type is known
	 * stores the lines and metadata in the next slot. Types are found first from a
	 * model-and-component name pattern, then, if none matched, from the file extension.
	 */
	private void loadData(InputStream inStream, String fileName, long fileLength) throws Exception {

		String				regExp;
		Pattern				p;
		Matcher				m;
		String				line;
		InputStreamReader	isr		= new InputStreamReader(inStream);
		BufferedReader		inp		= new BufferedReader(isr);

		line					= null;
		Vector results			= new Vector();
		do {
			line				= inp.readLine();
			if (line != null) {
				results.addElement(line);
			}
		} while (line != null);

		String []			rawData;
		rawData			= new String[results.size()];

		results.copyInto(rawData);

		int fileType		= NONE;
		long fileSize		= fileLength;
		String origFileName	= fileName;
		String description	= "";
		// Group 1 is a four-character model made of x, F or digits, and group 3 is a one- or
		// two-letter component. Example: "alr9650_m_1.2.hex" gives model "9650" and component "m".
		regExp				= ".*[aA][lL][rR]-?([xF0-9]{4})(-?[A-Z])?_([a-zA-z][a-zA-Z]?)_.*$";
		p					= Pattern.compile(regExp);
		m					= p.matcher(origFileName);
		String prefix		= "";
		String initial		= "";
		String target		= "";

		if (m.matches()) {
			String modelNumber			= m.group(1);
			String firmwareComponent	= m.group(3);

			// Component codes ending in "b" are treated as bootloaders and skipped with a message,
			// leaving the slots unchanged; "Pb" is the one exception.
			if ( firmwareComponent.endsWith("b") && (!firmwareComponent.equals("Pb")) ) {
				GUIAlertBox.displayMessage(this, "The firmware file:" + GatewayUtils.nl + origFileName + GatewayUtils.nl + "is a bootloader file, which cannot be handled with this wizard.\nThis file will be skipped.");
				return;
			}
			
			if (firmwareComponent.equals("R")) {
				fileType		= RABBIT;
				description		= new StringBuffer("ALR-").append(modelNumber).append(" Enterprise Firmware").toString();
				initial			= "Flash Core";
				prefix			= "Core";
				// The Rabbit target accepts the named model as well as any model matching ".780"
				// or ".64.".
				target			= new StringBuffer("(").append(m.group(1)).append(")|(.780)|(.64.)").toString();

			}
			if (firmwareComponent.equals("D")) {
				// For model 9750 the "D" code is read as the 915 DSP variant and handled by the
				// "d" branch further down.
				if (modelNumber.equals("9750")) {
					firmwareComponent = "d";
				} else {
					fileType		= DSP_915;
					description		= new StringBuffer("ALR-").append(modelNumber).append(" DSP Firmware").toString();
					initial			= "Flash BPT_DSP";
					prefix			= "BPT_DSP:";
					target			= m.group(1);
				}
			}
			if (firmwareComponent.equals("P")) {
				fileType			= PIC;
				description			= new StringBuffer("ALR-").append(modelNumber).append(" PIC Reader Firmware").toString();
				initial				= "Flash PIC";
				prefix				= "PIC:";
				// PIC parts target models matching ".93." or "964." whatever the model in the
				// name.
				target				= "(.93.)|(964.)";
			}
			if (firmwareComponent.equals("Pb")) {
				fileType			= PIC;
				description			= new StringBuffer("ALR-").append(modelNumber).append(" PIC Bootloader Firmware").toString();
				initial				= "Flash PIC";
				prefix				= "PIC:";
				target				= "(.93.)|(964.)";
			}			
			if (firmwareComponent.equalsIgnoreCase("m")) {
				fileType			= MICRO_915;
				description			= new StringBuffer("ALR-").append(modelNumber).append(" Micro Firmware").toString();
				initial				= "Flash 915_Micro";
				prefix				= "915_Micro";
				target				= m.group(1);
			}
			if (firmwareComponent.equals("d")) {
				fileType			= DSP_915;
				description			= new StringBuffer("ALR-").append(modelNumber).append(" DSP Firmware").toString();
				initial				= "Flash 915_DSP";
				prefix				= "915_DSP:";
				target				= m.group(1);
			}
		}
		// The extension rules apply only when the name pattern gave no type, and a later matching
		// rule overrides an earlier one.
		if (fileType == NONE) {

			if (fileName.endsWith(".tar.aef")) {
				fileType		= ALRx800_SERVICES;
				description		= "ALR-x800/x900/9650/F800 Services";
				initial 		= null;
				prefix			= null;
				target			= "(.800)|(.900)|(9890)|(9650)|(F800)";
			}

			if (fileName.endsWith("aed")) {
				fileType		= ALRx800_SERVICES;
				description		= "ALR-F800 Services";
				initial 		= null;
				prefix			= null;
				target			= "F800";
			}
			if (fileName.endsWith(".HEX")) {
				fileType			= RABBIT;
				description			= "Enterprise Firmware";
				initial				= "Flash Core";
				prefix				= "Core";
				// The four dots match any four-character model.
				target				= "....";			// any reader model
			}
			if (fileName.endsWith(".hex")) {
				fileType			= MICRO_915;
				description			= "Micro Firmware";
				initial				= "Flash 915_Micro";
				prefix				= "915_Micro";
				target				= "(9750)|(2750)";
			}
			if (fileName.toUpperCase().endsWith(".BNM")) {
				fileType			= DSP_915;
				description			= "DSP Firmware";
				initial				= "Flash 915_DSP";
				prefix				= "915_DSP:";
				target				= "(9750)|(2750)";
			}
			if (fileName.toUpperCase().endsWith(".M00")) {
				fileType			= DSP_2450;
				description			= "DSP Firmware";
				initial				= "Flash BPT_DSP";
				prefix				= "BPT_DSP:";
				target				= "(.780)|(2.50)";
			}
		}
		// The slot index is the number of parts already stored, so the parts take slots 0, 1 and 2
		// in the order they are read.
		if (fileType != NONE) {
			int parts			= FILE_DATA.size();
			if (parts < 0) {
				parts			= 0;
			}

			// A fourth known part is rejected with an exception; loadData's caller checkFile then
			// shows the error.
			if (parts >= 3) {
				throw new Exception("Too Many Parts Inside Upgrade File");
			}

			FILE_DATA.addElement(rawData);
			FILE_NAMES[parts]			= fileName;
			FILE_SIZES[parts]			= fileSize;
			FILE_TYPES[parts]			= fileType;
			FILE_DESCRIPTIONS[parts]	= description;
			COMMAND_INITIAL[parts]		= initial;
			COMMAND_PREFIX[parts]		= prefix;
			TARGETTED_READER[parts]		= target;
		}

	}

	/**
	 * Limits the file chooser to firmware file extensions, narrowed by the model known when the
	 * browse button was pressed; directories are always shown so the user can navigate.
	 */
	static class FirmwareFileFilter extends FileFilter {
		private String readerModel;
		final UpgradeIntroLayer layer;
		
		public FirmwareFileFilter(UpgradeIntroLayer layer, String rModel) {
			this.layer = layer;
			readerModel = rModel;
			System.out.println("Filtering files for model: " + readerModel);
		}
		
		private String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');

			// Returns null when there is no dot, when the dot is the first character (as in
			// ".hidden"), or when it is the last character, so such files are rejected.
			if (i > 0 &&  i < s.length() - 1) {
				ext = s.substring(i + 1).toLowerCase();
			}
			return ext;
		}

		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f);
			if (extension == null) {
				return false;
			}

			// Models like "9800" or "9650" see only aef and zip files, models like "F800" see only
			// aed and zip, and an unknown or null model sees all five known extensions.
			if (readerModel != null && readerModel.matches("[89][689]..")) {
				if ((extension.equals("aef")) || (extension.equals("zip"))) {
					return true;
				} else {
					return false;
				}
			} else if (readerModel != null && readerModel.matches("F[89]..")) {
				if ((extension.equals("aed")) || (extension.equals("zip"))) {
					return true;
				} else {
					return false;
				}
			} else if ((extension.equals("aef")) || (extension.equals("aed")) || (extension.equals("hex"))
				|| (extension.equals("m00")) || (extension.equals("zip"))) {
					return true;
				} else {
					return false;
				}
		}

		public String getDescription() {
			return "Firmware Files";
		}
	}
}
