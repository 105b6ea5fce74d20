/*
 * Builds a Swing panel that reads a configuration profile from the selected reader, shows it as
 * editable text, applies it back to the reader and stores it by name through ProfileManager.
 * Button, checkbox and combo-box events all go to actionPerformed, which matches the event's
 * source object and calls the right private step. CURRENT_PROFILE is the shared state: generating,
 * loading, saving and applying each replace it, and displayProfile draws it into the text pane.
 * startApplication has to run before the panel is used, because resetUI fills the stored-profile
 * list, shows the reader details and picks which attribute tree is in view.
 */
package com.pribezo.enterpriseGateway.profiler;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.PromptWindow;
import com.pribezo.enterpriseGateway.preferences.PreferencesData;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.readermanager.profiler.Profile;
import com.pribezo.readermanager.profiler.ProfileManager;
import com.pribezo.readermanager.profiler.ProfileMask;
import com.pribezo.readermanager.profiler.ReaderProfiler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A window containing the various components for generating and applying
 * profiles to a selected reader.
 * <p>
 * The property panel on the left shows the selected reader's details
 * and the command buttons for generating and applying profiles.
 * The main window consists of:
 * <ul>
 *  <li>An interface for setting the mask properties when generating a profile.</li>
 *  <li>A scrolled text window for viewing the profile output.</li>
 *  <li>Controls for loading, saving and deleting stored profiles.</li>
 * </ul>
 */
public class ProfilerApplication extends ApplicationPanel 
						implements ActionListener, PropertyListener {

	/**
	 * Holds three columns, the attribute tree, the profile text and the stored-profile controls,
	 * in that order. createMainPanel builds it.
	 */
	private JPanel mainPanel;

	JPanel mainAttributePanel;
	PropertyPanel propertyPanel;

	private JLabel selectedReaderNameLabel;
	private JLabel selectedReaderAddressLabel;
	private JLabel selectedReaderModelLabel;
	private JScrollPane attributeScrollPane;
	/**
	 * The tree in view, used by Select All, Select None and generateProfile. It only ever points
	 * at one of the two trees below, and resetUI picks which one from the reader model.
	 */
	private AttributeTree attributeTree;
	private AttributeTree attributeTree9780;
	private AttributeTree attributeTree9800;
	private JButton selectAllAttrsButton;
	private JButton selectNoneAttrsButton;
	private JButton readerGenerateProfileButton;
	private JButton readerApplyProfileButton;
	/**
	 * Editable pane for the profile text. saveProfile and applyProfile read its text back, so hand
	 * edits made here become part of what is saved or applied.
	 */
	private JTextPane logArea;
	private JCheckBox factorySettingsCheckbox;
	private JCheckBox autoModeResetCheckbox;
	private JCheckBox saveSettingsCheckbox;
	private JComboBox profilesComboBox;
	private JButton saveProfileButton;
	private JButton deleteProfileButton;

	/**
	 * The profile shown in logArea. It is null when the "New Profile" entry is selected and right
	 * after resetUI. Its name is the default when saving and the label used when applying.
	 */
	private Profile CURRENT_PROFILE;

	/**
	 * Style that displayProfile gives a profile's first line when that line starts with "//": red,
	 * bold, 14 point.
	 */
	static SimpleAttributeSet LOG_HEADER  = new SimpleAttributeSet();
	static {
		StyleConstants.setForeground(LOG_HEADER, Color.red);
		StyleConstants.setBold(LOG_HEADER, true);		
		StyleConstants.setFontSize(LOG_HEADER, 14);		
	}
	/**
	 * Style for every later line that starts with "//". It matches LOG_HEADER except for its 11
	 * point size.
	 */
	static SimpleAttributeSet GROUP_HEADER = new SimpleAttributeSet();
	static {
		StyleConstants.setForeground(GROUP_HEADER, Color.red);
		StyleConstants.setBold(GROUP_HEADER, true);		
		StyleConstants.setFontSize(GROUP_HEADER, 11);		
	}

	public ProfilerApplication() {
		super();

		this.setName(Messages.getString("ProfilerApplication.Title"));
		this.setTooltip(Messages.getString("ProfilerApplication.ToolTip"));
		setReaderLevel(1);

		// The property panel goes on the west side and the main panel in the centre, with a 10
		// pixel horizontal gap between them.
		this.setLayout(new BorderLayout(10,0));
		createPropertyPanel();
		add(propertyPanel, BorderLayout.WEST);
		createMainPanel();
		add(mainPanel, BorderLayout.CENTER);


		// Toggle properties
		Action toggleProperies = new ProfilerApplicationTogglePanelsAction(this);
		// WHEN_IN_FOCUSED_WINDOW lets F1 work whenever any component in this window has focus. The
		// key string in the input map must match the action map key, or the keystroke does
		// nothing.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("F1"), "toggleProperies");
		getActionMap().put("toggleProperies", toggleProperies);

	
	}

	public void actionPerformed(ActionEvent e) {
	    // The busy cursor stays on for the whole dispatch, including blocking reader calls and
	    // modal prompts.
	    Utilities.setMouseBusy(this);	
	    performAction(e);
	    Utilities.setMouseNormal(this);
	}
	
	private void performAction(ActionEvent ae) {

		// Sources are compared by reference against the fields created in the build methods, so a
		// component created anywhere else is ignored here.
		if (ae.getSource() == readerGenerateProfileButton) {
			// Selecting index 0 fires the combo-box branch below, which clears CURRENT_PROFILE and
			// the pane. generateProfile then fills both again.
			resetProfilesComboBox();
			saveProfileButton.setEnabled(true);
			readerApplyProfileButton.setEnabled(true);
			generateProfile();
			return;
		}

		if (ae.getSource() == readerApplyProfileButton) {
			applyProfile();
			return;
		}

		if (ae.getSource() == selectAllAttrsButton) {
			attributeTree.selectAll(true);
			return;
		}

		if (ae.getSource() == selectNoneAttrsButton) {
			attributeTree.selectAll(false);
			return;
		}

		// If a profile is shown, ticking or clearing the box adds or removes the command and
		// redraws from CURRENT_PROFILE, so unsaved text typed into logArea is replaced. If none is
		// shown, the tick is only kept and read by the next generateProfile.
		if (ae.getSource() == factorySettingsCheckbox) {
			if (CURRENT_PROFILE!=null) {
				if (factorySettingsCheckbox.isSelected()) {
					CURRENT_PROFILE.addCommand("FactorySettings");
				} else {
					CURRENT_PROFILE.removeCommand("FactorySettings");
				}
				displayProfile();				
			}
		}

		if (ae.getSource() == autoModeResetCheckbox) {
			if (CURRENT_PROFILE!=null) {
				if (autoModeResetCheckbox.isSelected()) {
					CURRENT_PROFILE.addCommand("AutoModeReset");
				} else {
					CURRENT_PROFILE.removeCommand("AutoModeReset");
				}
				displayProfile();
			}
		}

		if (ae.getSource() == saveSettingsCheckbox) {
			if (CURRENT_PROFILE!=null) {
				if (saveSettingsCheckbox.isSelected()) {
					CURRENT_PROFILE.addCommand("Save");
				} else {
					CURRENT_PROFILE.removeCommand("Save");
				}
				displayProfile();
			}
		}

		if (ae.getSource() == profilesComboBox) {

            // Index 0 is the "New Profile" entry that generateProfilesComboBox always adds first;
            // every later index is a stored profile name.
            if (profilesComboBox.getSelectedIndex()==0) {
            	CURRENT_PROFILE = null;
            	logArea.setText(GatewayUtils.mt);
            	logArea.setCaretPosition(0);
        		saveProfileButton.setEnabled(true);
        		readerApplyProfileButton.setEnabled(true);
        		deleteProfileButton.setEnabled(false);
            } else {
            	// Looks the stored profile up by the name shown, then draws it. Delete is only
            	// enabled here, so deleteProfile always acts on a stored name.
            	CURRENT_PROFILE = ProfileManager.getProfile((String)profilesComboBox.getSelectedItem());
            	displayProfile();
        	    saveProfileButton.setEnabled(true);
        	    readerApplyProfileButton.setEnabled(true);
        	    deleteProfileButton.setEnabled(true);
            }
			return;
		}

		if (ae.getSource() == saveProfileButton) {
			saveProfile();
			return;
		}

		if (ae.getSource() == deleteProfileButton) {
			deleteProfile();
			return;
		}
		
	}

	// -----------------------------------------------------------------------
	private void saveProfile() {

		// The parent frame makes the name prompt and the overwrite prompt modal to this window.
		Frame parentFrame = Utilities.getParentFrame(this);
		//if previous profile was loaded enter name as default
		String profileName = null;
		// When a stored profile is loaded, its name is reused. Saving it again then goes straight
		// to the overwrite check without asking for a name.
		if (CURRENT_PROFILE!=null) {
			profileName = CURRENT_PROFILE.getName();
		}
		//if "New Profile" selected prompt for name
		if (profilesComboBox.getSelectedIndex()==0) {
			String promptTitle = Messages.getString("ProfilerApplication.StorePrompt.Title");
			String promptMsg = Messages.getString("ProfilerApplication.StorePrompt.Message");
			PromptWindow promptWindow = new PromptWindow(parentFrame, promptTitle, promptMsg);
			promptWindow.setInput(profileName);
			promptWindow.displayWindow();
			if (promptWindow.getExitButton()!=promptWindow.getOKButton()) {
				return;
			}
			profileName = promptWindow.getInput();
			if (profileName.equals(GatewayUtils.mt)) {
				return; // no name entered
			}
		}
		//if profile name conflicts to existing name prompt for overwrite
		for (int i=0; i<profilesComboBox.getItemCount(); i++) {
			String listProfileName = (String) profilesComboBox.getItemAt(i);
			if (listProfileName.equals(profileName)) {
				String promptTitle = Messages.getString("ProfilerApplication.OverwritePrompt.Title");
				String promptMsg = new StringBuffer(String.valueOf(Messages.getString("ProfilerApplication.OverwritePrompt.Message")))
								.append(listProfileName).append("\"?").toString();
				PromptWindow confirmWindow = new PromptWindow(parentFrame, promptTitle, promptMsg);
				confirmWindow.hideInput();
				confirmWindow.displayWindow();
				if (confirmWindow.getExitButton()!=confirmWindow.getOKButton()) {
					return;
				}
				break;
			}
		}

		// The profile is rebuilt from the pane's text rather than from CURRENT_PROFILE's data, so
		// hand edits are what gets saved.
		CURRENT_PROFILE = new Profile(profileName, logArea.getText());

		ProfileManager.addProfile(CURRENT_PROFILE);
		// Stores the profile by name, then lets PreferencesData refresh its profile data from this
		// panel.
		ProfileManager.saveProfile(CURRENT_PROFILE.getName());
		PreferencesData.initProfileData(this);
		
		// Rebuilding the list leaves index 0 selected and clears CURRENT_PROFILE through the combo
		// branch. Selecting profileName then fires that branch again, which reloads the saved
		// profile from ProfileManager and shows it.
		generateProfilesComboBox();
		profilesComboBox.setSelectedItem(profileName);
		
	}

	// -----------------------------------------------------------------------
	private void deleteProfile() {

		Frame parentFrame = Utilities.getParentFrame(this);
		// Delete is enabled only while a stored profile is selected, so this is a real profile
		// name and never the "New Profile" entry.
		String profileName = (String) profilesComboBox.getSelectedItem();

		String promptTitle = Messages.getString("ProfilerApplication.DeletePrompt.Title");
		String promptMsg = new StringBuffer(String.valueOf(Messages.getString("ProfilerApplication.DeletePrompt.Message")))
						.append(profileName).append("\"?").toString();
		PromptWindow confirmWindow = new PromptWindow(parentFrame, promptTitle, promptMsg);
		confirmWindow.hideInput();
		confirmWindow.displayWindow();
		if (confirmWindow.getExitButton()!=confirmWindow.getOKButton()) {
			return;
		}

		// Removes the profile, refreshes the preferences data, then reloads the list from the data
		// directory so the deleted name disappears.
		ProfileManager.deleteProfile(profileName);
		PreferencesData.initProfileData(this);
		
		generateProfilesComboBox();
		// Leaves "New Profile" selected with Delete disabled and the pane cleared.
		resetProfilesComboBox();
		
	}
	
	// -----------------------------------------------------------------------
	private void generateProfile() {

		// The mask is taken from whichever tree resetUI put in view, so it matches the selected
		// reader's model.
		ProfileMask profileMask = attributeTree.getProfileMask();
		// Reads the settings picked in the mask from the reader that ReaderManager holds and
		// replaces CURRENT_PROFILE.
		CURRENT_PROFILE = ReaderProfiler.extractProfile(ReaderManager.getReader(), GatewayUtils.mt, profileMask);

		// The extra commands follow the checkboxes as they stand now. Later toggles are handled
		// one by one in performAction.
		if (factorySettingsCheckbox.isSelected()) {
			CURRENT_PROFILE.addCommand("FactorySettings");
		}

		if (autoModeResetCheckbox.isSelected()) {
			CURRENT_PROFILE.addCommand("AutoModeReset");
		}

		if (saveSettingsCheckbox.isSelected()) {
			CURRENT_PROFILE.addCommand("Save");
		}
		
		displayProfile();

		saveProfileButton.setEnabled(true);
	    readerApplyProfileButton.setEnabled(true);

	}

	// -----------------------------------------------------------------------
	private void applyProfile() {

		// "Untitled" names the profile only in the result messages when nothing has been generated
		// or loaded.
		String profileName = "Untitled";
		if (CURRENT_PROFILE!=null) {
			profileName = CURRENT_PROFILE.getName();
		}
		
		// extract the data from the log area and create the profile
		//may have been edited
		CURRENT_PROFILE = new Profile(profileName, logArea.getText());

		// Any exception from applying shows a details box with the exception message and returns
		// before the success message, so the user sees only one of the two results.
		try {
			ReaderProfiler.applyProfile(ReaderManager.getReader(), CURRENT_PROFILE);
		} catch (Exception ex) {
			GUIAlertBox.displayDetails(this, 
					new StringBuffer("Profile, \"").append(profileName).append("\", was not completely applied.").toString(),
					ex.getMessage()
			);
			return;
		}

		GUIAlertBox.displayMessage(this, 
				new StringBuffer("Profile, \"").append(profileName).append("\", was successfully applied to the reader.").toString()
		);

	}


	// -----------------------------------------------------------------------
	private void displayProfile() {
		// The pane is cleared first, so a null CURRENT_PROFILE leaves it empty.
		logArea.setText(GatewayUtils.mt);
		if (CURRENT_PROFILE!=null) {
			// Only the first line can get LOG_HEADER, and only if it starts with "//". For
			// example, data "// Reader", "a=1", "// Tags" gives a 14 point header, a plain line
			// and an 11 point header.
			boolean firstLine = true;
			for (Iterator iterator = CURRENT_PROFILE.getData().iterator(); iterator.hasNext();) {
				String profileLine = (String) iterator.next();
				if (profileLine.startsWith("//")) {
					if (firstLine) {
						appendStyledText(profileLine, LOG_HEADER);												
					} else {
						appendStyledText(profileLine, GROUP_HEADER);						
					}
				} else {
					appendText(profileLine);
				}
				firstLine = false;
			}
			// Moves the caret to the start so the scroll pane shows the top of the profile, not
			// its end.
			logArea.setCaretPosition(0);
		}

	}

	// -----------------------------------------------------------------------
	private void appendStyledText(String message, SimpleAttributeSet style) {
		// Each call adds one line to the pane, ended with GatewayUtils.nl.
		message = new StringBuffer(String.valueOf(message)).append(GatewayUtils.nl).toString();
		try {
		    StyledDocument doc = logArea.getStyledDocument();
			// Inserting at the document's current length always appends. That cannot raise
			// BadLocationException, so the catch only prints a trace.
			doc.insertString(doc.getLength(), message, style);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	// -----------------------------------------------------------------------
	private void appendText(String message) {
		// A null attribute set inserts the text in the pane's default style.
		appendStyledText(message, null);
	}

	// -----------------------------------------------------------------------
	private void createPropertyPanel() {

		// The property panel's title goes first, then the selected-reader box with its two command
		// buttons, then STICKY_SPACE.
		propertyPanel = new PropertyPanel(this);
		propertyPanel.add(PropertyPanel.APP_TITLE);
		propertyPanel.setAppTitle(Messages.getString("ProfilerApplication.PageTitle"));

		JPanel selectedReaderPanel = new JPanel();
		propertyPanel.add(selectedReaderPanel);
		selectedReaderPanel.setToolTipText(Messages.getString("ProfilerApplication.SelectedReader.ToolTip"));
		TitledBorder titledBorder = BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(PropertyPanel.foregroundColor),
				Messages.getString("ProfilerApplication.SelectedReader"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, PropertyPanel.smallFont, PropertyPanel.foregroundColor
		);
		selectedReaderPanel.setBorder(titledBorder);
		selectedReaderPanel.setLayout(new GridBagLayout());
		
	    // leadingInsets puts 10 pixels above each new heading, and indentedInsets moves each value
	    // 10 pixels right of its heading.
	    Insets standardInsets = new Insets(0, 0, 0, 0);
	    Insets leadingInsets = new Insets(10, 0, 0, 0);
	    Insets indentedInsets = new Insets(0, 10, 0, 0); 
	    //row 0
	    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0.0, 
	            GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, standardInsets, 0, 0);
		JLabel selectedReaderNameHeading = new JLabel(Messages.getString("ProfilerApplication.ReaderName"));
	    selectedReaderNameHeading.setFont(PropertyPanel.tinyFont);
		selectedReaderNameLabel = new JLabel(GatewayUtils.mt);
	    selectedReaderNameLabel.setFont(PropertyPanel.mediumFont);
	    // gridy starts at 0 and goes up before every add, so the first heading lands in row 1.
	    // Each heading, value and button then gets its own row; gridx stays at 0 and the
	    // horizontal fill stretches them to the panel width.
	    gbc.gridy++;
	    gbc.insets = standardInsets;
		selectedReaderPanel.add(selectedReaderNameHeading, gbc);
	    gbc.gridy++;
	    gbc.insets = indentedInsets;
		selectedReaderPanel.add(selectedReaderNameLabel, gbc);
	    //row 1
		JLabel selectedReaderAddressHeading = new JLabel(Messages.getString("ProfilerApplication.ReaderAddress"));
	    selectedReaderAddressHeading.setFont(PropertyPanel.tinyFont);
		selectedReaderAddressLabel = new JLabel(GatewayUtils.mt);
	    selectedReaderAddressLabel.setFont(PropertyPanel.mediumFont);
	    gbc.gridy++;
	    gbc.insets = leadingInsets;
		selectedReaderPanel.add(selectedReaderAddressHeading, gbc);
	    gbc.gridy++;
	    gbc.insets = indentedInsets;
		selectedReaderPanel.add(selectedReaderAddressLabel, gbc);
	    //row 2
		JLabel selectedReaderModelHeading = new JLabel(Messages.getString("ProfilerApplication.ReaderModel"));
	    selectedReaderModelHeading.setFont(PropertyPanel.tinyFont);
		selectedReaderModelLabel = new JLabel(GatewayUtils.mt);
	    selectedReaderModelLabel.setFont(PropertyPanel.mediumFont);
	    gbc.gridy++;
	    gbc.insets = leadingInsets;
		selectedReaderPanel.add(selectedReaderModelHeading, gbc);
	    gbc.gridy++;
	    gbc.insets = indentedInsets;
		selectedReaderPanel.add(selectedReaderModelLabel, gbc);
	    //row 3
		readerGenerateProfileButton = createCommandButton(Messages.getString("ProfilerApplication.Button.GenerateProfile"));
		readerGenerateProfileButton.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.GenerateProfile"));
		readerApplyProfileButton = createCommandButton(Messages.getString("ProfilerApplication.Button.ApplyProfile"));
		readerApplyProfileButton.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.ApplyProfile"));
	    gbc.gridy++;
	    gbc.insets = leadingInsets;
		selectedReaderPanel.add(readerGenerateProfileButton, gbc);
	    gbc.gridy++;
	    gbc.insets = standardInsets;
		selectedReaderPanel.add(readerApplyProfileButton, gbc);

		propertyPanel.add(PropertyPanel.STICKY_SPACE);

	}

	// -----------------------------------------------------------------------
	private void createMainPanel() {

	    // The 10 pixel gap in BorderLayout separates the three columns.
	    mainPanel = new JPanel();
	    mainPanel.setLayout(new BorderLayout(10,0));
		
	    mainPanel.add(createAttributeListPanel(), BorderLayout.WEST);
	    mainPanel.add(createProfilePanel(), BorderLayout.CENTER);
	    mainPanel.add(createStoredProfilesPanel(), BorderLayout.EAST);
	    
	}
	
	// -----------------------------------------------------------------------
	private Component createAttributeListPanel() {

		JLabel attributeTreeLabel = new JLabel(Messages.getString("ProfilerApplication.SelectProperties"));
	    attributeTreeLabel.setFont(PropertyPanel.mediumFont);
	    attributeTreeLabel.setToolTipText(Messages.getString("ProfilerApplication.AttributeToolTip"));

	    // Both trees are built once here. resetUI only swaps which one the scroll pane shows, so a
	    // tree keeps its ticks while it is swapped out.
	    attributeTree9780 = new AttributeTree9780();
	    attributeTree9800 = new AttributeTree9800();
	    
	    attributeTree9780.setToolTipText(Messages.getString("ProfilerApplication.AttributeToolTip"));
	    attributeTree9800.setToolTipText(Messages.getString("ProfilerApplication.AttributeToolTip"));

	    // The AttributeTree9780 tree is shown until resetUI sees a model matching ".800".
	    attributeTree = attributeTree9780;
		attributeScrollPane = new JScrollPane(attributeTree9780);
		// The fixed preferred width keeps the west column narrow, and the BorderLayout stretches
		// its height.
		attributeScrollPane.setPreferredSize(new Dimension(210, 100));

		selectAllAttrsButton = createCommandButton(Messages.getString("ProfilerApplication.Button.SelectAll"));
		selectAllAttrsButton.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.SelectAll"));
		selectNoneAttrsButton = createCommandButton(Messages.getString("ProfilerApplication.Button.SelectNone"));
		selectNoneAttrsButton.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.SelectNone"));

		mainAttributePanel = new JPanel(new BorderLayout(5, 0));
		mainAttributePanel.add(attributeTreeLabel, BorderLayout.NORTH);

		JPanel attributeTreePanel = new JPanel(new BorderLayout(0, 0));
		mainAttributePanel.add(attributeTreePanel, BorderLayout.CENTER);
		attributeTreePanel.add(attributeScrollPane, BorderLayout.CENTER);
		JPanel attributeButtonsPanel = new JPanel(new GridLayout(1, 2));
		attributeButtonsPanel.add(selectAllAttrsButton);
		attributeButtonsPanel.add(selectNoneAttrsButton);
		attributeTreePanel.add(attributeButtonsPanel, BorderLayout.SOUTH);

		return mainAttributePanel;
	}

	// -----------------------------------------------------------------------
	private Component createProfilePanel() {
		JPanel profilePanel = new JPanel(new BorderLayout());

		JLabel profilePanelLabel = new JLabel(Messages.getString("ProfilerApplication.ViewProfileContents"));
	    profilePanelLabel.setFont(PropertyPanel.mediumFont);
		profilePanel.add(profilePanelLabel, BorderLayout.NORTH);

		logArea = new JTextPane();
		// Editable because save and apply read this text back instead of the stored profile data.
		logArea.setEditable(true);
	    // A monospaced font keeps the profile's columns of text aligned.
	    logArea.setFont(new Font(GatewayUtils.monosp, Font.PLAIN, 12));
		logArea.setToolTipText(Messages.getString("ProfilerApplication.ViewContents.ToolTip"));
		JScrollPane s = new JScrollPane(logArea);
		profilePanel.add(s, BorderLayout.CENTER);
		
		JPanel additionalCommandsPanel = new JPanel();
		profilePanel.add(additionalCommandsPanel, BorderLayout.SOUTH);
		
		JLabel additionalCommandsLabel = new JLabel(Messages.getString("ProfilerApplication.Include"));
		additionalCommandsLabel.setFont(PropertyPanel.tinyFont);
		additionalCommandsPanel.add(additionalCommandsLabel);

		// Each checkbox reports to this panel. performAction updates a loaded profile at once, and
		// generateProfile reads the ticks when it runs.
		factorySettingsCheckbox = new JCheckBox(Messages.getString("ProfilerApplication.Checkbox.FactorySettings"), false);
		factorySettingsCheckbox.addActionListener(this);
		factorySettingsCheckbox.setFont(PropertyPanel.tinyFont);
		factorySettingsCheckbox.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.FactorySettings"));
		additionalCommandsPanel.add(factorySettingsCheckbox);
		
		autoModeResetCheckbox = new JCheckBox(Messages.getString("ProfilerApplication.Checkbox.AutoModeReset"), false);
		autoModeResetCheckbox.addActionListener(this);
		autoModeResetCheckbox.setFont(PropertyPanel.tinyFont);
		autoModeResetCheckbox.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.AutoModeReset"));
		additionalCommandsPanel.add(autoModeResetCheckbox);

		saveSettingsCheckbox = new JCheckBox(Messages.getString("ProfilerApplication.Checkbox.Save"), false);
		saveSettingsCheckbox.addActionListener(this);
		saveSettingsCheckbox.setFont(PropertyPanel.tinyFont);
		saveSettingsCheckbox.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.Save"));
		additionalCommandsPanel.add(saveSettingsCheckbox);
				
		return profilePanel;
	}

	// -----------------------------------------------------------------------
	private Component createStoredProfilesPanel() {
		JPanel storedProfilesPanel = new JPanel(new BorderLayout());
		
		JLabel storedProfilesPanelLabel = new JLabel(Messages.getString("ProfilerApplication.StoredProfiles"));
		storedProfilesPanelLabel.setFont(PropertyPanel.mediumFont);
		storedProfilesPanel.add(storedProfilesPanelLabel, BorderLayout.NORTH);
		
		//create a grid bag layout to anchor controls at the top of the right side panel
		JPanel storedProfilesControlPanel = new JPanel(new GridBagLayout());
		// gridy starts at 0 and goes up before each add, so the combo box, Save and Delete stack
		// downward from row 1.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0.0, 
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5,0,5,0), 0, 0);
		storedProfilesPanel.add(storedProfilesControlPanel, BorderLayout.CENTER);
		
		profilesComboBox = new JComboBox();
		profilesComboBox.addActionListener(this);
		profilesComboBox.setFont(PropertyPanel.smallFont);
		profilesComboBox.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.StoredProfiles"));
		c.gridy++;
		storedProfilesControlPanel.add(profilesComboBox, c);
		
		saveProfileButton = createCommandButton(Messages.getString("ProfilerApplication.Button.SaveProfile"));
		saveProfileButton.setEnabled(false); // disabled until a new profile has bee generated or selected
		saveProfileButton.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.SaveProfile"));
		c.gridy++;
		storedProfilesControlPanel.add(saveProfileButton, c);
	    
		deleteProfileButton = createCommandButton(Messages.getString("ProfilerApplication.Button.DeleteProfile"));
		deleteProfileButton.setEnabled(false); // disabled until an existing profile is selected.
		deleteProfileButton.setToolTipText(Messages.getString("ProfilerApplication.ToolTip.DeleteProfile"));
		c.gridy++;
		storedProfilesControlPanel.add(deleteProfileButton, c);

		//place a label in remaining space below controls
		c.gridy++;
		// The empty filler label takes every spare pixel of height because weighty is 1, which
		// keeps the controls pinned to the top.
		c.anchor = GridBagConstraints.LAST_LINE_START;
		c.weighty = 1;
		storedProfilesControlPanel.add(new JLabel(GatewayUtils.mt), c);

		return storedProfilesPanel;
	}

	// -----------------------------------------------------------------------
	private void resetProfilesComboBox() {
		// JComboBox sends an action event when a selection is set, so this runs the index-0 branch
		// of performAction: it clears CURRENT_PROFILE and the pane, then sets the same button
		// states as the lines below.
		profilesComboBox.setSelectedIndex(0);
		saveProfileButton.setEnabled(true);
		deleteProfileButton.setEnabled(false);
	}
	
	// -----------------------------------------------------------------------
	private void generateProfilesComboBox() {		
		// The listener is taken off while the items are rebuilt, so selection changes during the
		// rebuild never reach performAction.
		profilesComboBox.removeActionListener(this);
		profilesComboBox.removeAllItems();
		profilesComboBox.addItem(Messages.getString("ProfilerApplication.ComboItem.NewProfile"));

		// Profiles are read from the "DataDirectory" preference, or "data" if it is not set. The
		// in-memory set is emptied, reloaded and listed after "New Profile" in ProfileManager's
		// index order.
		String pathname = Preferences.get("DataDirectory", "data");
		ProfileManager.removeAllProfiles();
		ProfileManager.loadProfiles(pathname);
		for (int i=0; i<ProfileManager.getProfileCount(); i++) {
			Profile profile = ProfileManager.getProfile(i);
			profilesComboBox.addItem(profile.getName());
		}
		
		// The listener is added back before the reset, so selecting index 0 reaches performAction
		// and clears the old profile from view.
		profilesComboBox.addActionListener(this);		
		resetProfilesComboBox();
		
	}
	
	// -----------------------------------------------------------------------
	private void resetUI() {

		// Reloads the stored list, then clears the current profile and the pane before showing the
		// reader.
		generateProfilesComboBox();
		CURRENT_PROFILE=null;
		displayProfile();

		DiscoveryItem di = ReaderManager.getDiscoveryItem();
		if (di!=null) {
			selectedReaderNameLabel.setText(di.getReaderName());
			String address = di.getReaderAddress();
			//if connection is network, include port
			if ("Network".equals(di.getConnection())) {
				address = new StringBuffer(String.valueOf(address)).append(":")
					.append(di.getCommandPort())
					.toString();
			}
			selectedReaderAddressLabel.setText(address);
			String selectedReaderModel = GatewayUtils.extractReaderModel(di.getReaderType());
			selectedReaderModelLabel.setText(new StringBuffer("ALR-").append(selectedReaderModel).toString());
			// matches needs the whole string to be one character followed by "800". So "9800"
			// picks AttributeTree9800, while "9780" and five-character strings such as "19800"
			// fall to AttributeTree9780.
			if (selectedReaderModel.matches(".800")) {
				attributeTree = attributeTree9800;
				attributeScrollPane.setViewportView(attributeTree);
			} else {
				attributeTree = attributeTree9780;
				attributeScrollPane.setViewportView(attributeTree);
			}
		} else {
			// With no reader selected, the application is stopped and placeholder text goes in the
			// labels; the attribute tree is left as it was.
			stopApplication();
			selectedReaderNameLabel.setText(Messages.getString("ProfilerApplication.NoReaderSelected"));
			selectedReaderAddressLabel.setText(GatewayUtils.mt);
			selectedReaderModelLabel.setText(GatewayUtils.mt);
		}
		
	}
	
	// -----------------------------------------------------------------------
	public void startApplication() {
		// The running flag is set before resetUI, because resetUI calls stopApplication when no
		// reader is selected.
		setRunning(true);
		resetUI();
	}
	
	// -----------------------------------------------------------------------------
	public void stopApplication() {
		setRunning(false);
	}

	// -----------------------------------------------------------------------------
	public void runApplication() {}
	public void queueReaderCommand(Object command) {}
	public void resume() {}
	public void pause() {}

	// -----------------------------------------------------------------------------
	private JButton createCommandButton(String commandButtonTitle) {
	    JButton commandButton = new JButton(commandButtonTitle);
	    // Every button made here reports to this panel, so performAction must have a matching
	    // source test for it.
	    commandButton.addActionListener(this);
	    commandButton.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 12));
	    return commandButton;
	}

}
