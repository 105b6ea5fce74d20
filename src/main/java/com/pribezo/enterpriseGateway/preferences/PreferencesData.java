package com.pribezo.enterpriseGateway.preferences;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;
import com.pribezo.enterpriseTags.tags.TagCollectionReader;
import com.pribezo.readermanager.profiler.ProfileManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Provides a GUI for configuring data access options on the preferences panel.
 */
public class PreferencesData extends GUIPreferencePanel implements ActionListener
{
    // Preference names
    public static final String DATA_DIRECTORY            = "DataDirectory";
    /**
     * Relative path, so it is resolved against the process working directory.
     */
    public static final   String DEFAULT_DATA_DIRECTORY  = "data";
    public static final String SELECTED_TAG_COLLECTION = "SelectedTagCollection";
    public static final   String DEFAULT_TAG_COLLECTION  = "";

    // GUI components
    private GUITextField fileField;
    private JButton defaultButton;
    private JLabel tagCollectionResultLabel;
    private JLabel profileResultLabel;

    /**
     * Creates a preference panel to configure data access options.
     */
    public PreferencesData()
    {
        setName(Messages.getString("PreferencesData.Title"));

        StringBuffer tempBuf = new StringBuffer();
        tempBuf.append(Messages.getString("PreferencesData.Instructions1"));
        tempBuf.append(Messages.getString("PreferencesData.Instructions2"));
        setDescription(tempBuf.toString());

        getMainPanel().setLayout(new BorderLayout());
        getMainPanel().add(createOptions(), BorderLayout.CENTER);
    } // PreferencesData


    /**
     * Create and lay out the components of the options panel.
     * @return  the options panel.
     */
    private Component createOptions()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 5, 20, 5));

        // create subpanel with data directory options
        JPanel dataPanel = new JPanel();
        panel.add(dataPanel, BorderLayout.NORTH);

        // data directory label, text field and browse button
        JLabel landmarkFilenameLabel = new JLabel(Messages.getString("PreferencesData.DataDirectory"));
        dataPanel.add(landmarkFilenameLabel);

        fileField = new GUITextField(0, 30);
        fileField.addActionListener(this);
        fileField.setListenForLostFocus(true);
        dataPanel.add(fileField);

        JButton landmarkFilenameButton = new JButton(Messages.getString("PreferencesData.DotDotDot"));
        landmarkFilenameButton.addActionListener(this);
        dataPanel.add(landmarkFilenameButton);

        // create subpanel with status result labels
        JPanel resultPanel = new JPanel();
        resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.PAGE_AXIS));
        panel.add(resultPanel, BorderLayout.CENTER);

        tagCollectionResultLabel = new JLabel("", JLabel.CENTER);
        profileResultLabel = new JLabel(Messages.getString("PreferencesData.10"), JLabel.CENTER);

        tagCollectionResultLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        profileResultLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        resultPanel.add(Box.createVerticalStrut(20));
        resultPanel.add(tagCollectionResultLabel);
        resultPanel.add(profileResultLabel);
        resultPanel.add(Box.createVerticalGlue());

        // create default button
        defaultButton = new JButton(Messages.getString("PreferencesData.Button.RestoreDefaults"));
        defaultButton.addActionListener(this);
        panel.add(defaultButton, BorderLayout.SOUTH);

        return panel;
    } // createOptions


    /**
     * Update the data access configuration widgets with current values.
     *
     * @param  optionalData    This argument isn't used, and you can pass null.
     */
    public void displayPreferences(Object optionalData)
    {
        // get local preference for locating data files
        String dataDirectory = Preferences.get(DATA_DIRECTORY, DEFAULT_DATA_DIRECTORY);
        fileField.setText(dataDirectory);

        // Display Tag Collection status
        tagCollectionResultLabel.setText(Messages.getString("PreferencesData.TotalTagImageCollections")
                                        + TagCollectionManager.getTagCollectionCount());

        // Display Reader Profile status
        profileResultLabel.setText(Messages.getString("PreferencesData.TotalReaderProfiles")
                                   + ProfileManager.getProfileCount());
    } // displayPreferences


    /**
     * Called when any action button is pressed.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Restoring the default only resets the field; the code below then saves it and reloads
        // all data, like any other action.
        if (e.getSource() == defaultButton) {
            fileField.setText(DEFAULT_DATA_DIRECTORY);
        }

        // The browse button is matched by its action command, which Swing takes from the button
        // label, so this depends on the same message text.
        if (e.getActionCommand().equals(Messages.getString("PreferencesData.DotDotDot"))) {
            JFileChooser fileChooser = new JFileChooser();

            fileChooser.setPreferredSize(new Dimension(600, 400));
            fileChooser.setCurrentDirectory(new File(fileField.getText(), ""));
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = fileChooser.showOpenDialog(this);
            // Cancelling the chooser returns before anything is saved or reloaded, so the field
            // and the stored preference stay as they were.
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }
            fileField.setText(fileChooser.getSelectedFile().toString());
        }

        // Store and reload data files based on any content changes
        Utilities.setMouseBusy(this);
        // The field is stored and written before reloading because both init methods read the
        // directory from Preferences, not from the field.
        Preferences.set(DATA_DIRECTORY, fileField.getText());
        Preferences.write();

        // Tag collections load first because initTagCollectionData may replace the stored data
        // directory with the install-path fallback, and initProfileData then reads that stored
        // value.
        initTagCollectionData(this);
        initProfileData(this);

        // Update panel with new status results
        displayPreferences(null);

        Utilities.setMouseNormal(this);
    } // actionPerformed


    /**
     * Load the TagCollection data for use wherever needed. This is
     * designed to be used by other parts of the Gateway like the 
     * Gateway when it needs to load data.
     */
    public static void initTagCollectionData(Component parent)
    {
        // get local preference for locating data files
        String dataDirectory = Preferences.get(DATA_DIRECTORY,
                                               DEFAULT_DATA_DIRECTORY);

        // If the data directory is still set to the default and it
        // doesn't exist, start looking for a better directory
        File defaultDir = new File(dataDirectory);
        // The fallback applies only while the stored value is still the relative default and that
        // folder is missing under the working directory. A fallback that exists is persisted so
        // later loads use it directly; otherwise the missing default path is kept.
        if (dataDirectory.equals(DEFAULT_DATA_DIRECTORY)
            && !defaultDir.exists()) {
            // The correct setting on Windows will be
            // C:\Program Files\Alien RFID\Gateway\data
            dataDirectory = "C:\\Program Files\\Alien RFID\\Gateway\\data";
            defaultDir = new File(dataDirectory);

            // if the directory exist then make it the default or
            // use what we have
            if (defaultDir.exists()) {
                Preferences.set(DATA_DIRECTORY, dataDirectory);
                Preferences.write();
            } else {
                dataDirectory = DEFAULT_DATA_DIRECTORY;
            }// if
        }// if

        // Existing collections are removed before reading, so a failure partway leaves the manager
        // empty or partly loaded rather than restoring the old set.
        try {
            // Tag Collection
            TagCollectionManager.removeAllTagCollections();
            TagCollectionReader tcReader = new TagCollectionReader(parent);
            tcReader.readTagCollections(new File(dataDirectory));

            String selTCName = Preferences.get(SELECTED_TAG_COLLECTION,
                                               DEFAULT_TAG_COLLECTION);
            TagCollectionManager.setSelectedTagCollectionName(selTCName);
            TagCollectionManager.loadResources(parent);
        } catch (Exception e) {
        }// try/catch
    } // initTagCollectionData


    /**
     * Load the ProfileManager data for use wherever needed. This is
     * designed to be used by other parts of the Gateway like the 
     * Gateway when it needs to load data.
     */
    public static void initProfileData(Component parent)
    {

        try {
            // Unlike initTagCollectionData, no install-path fallback is tried here; profiles use
            // whatever directory is stored.
            String dataDirectory = Preferences.get(DATA_DIRECTORY,
                                                   DEFAULT_DATA_DIRECTORY);

            // Profiles
            ProfileManager.removeAllProfiles();
            ProfileManager.setProfileDirectory(dataDirectory);
            ProfileManager.loadProfiles();
        } catch (Exception e) {
            // Profile load failures are reported to the user, and the profile list may stay empty
            // after removeAllProfiles.
            GUIAlertBox.displayError(parent,
                                     Messages.getString("PreferencesData.Alert.LoadProfileData"),
                                     e);
        }
    } // initProfileData
}
