package com.pribezo.enterpriseGateway.tagCollections;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUILabel;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesAcquire;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.notify.MessageListener;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseTags.tags.TagCollection;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;
import com.pribezo.enterpriseTags.tags.TagCollectionWriter;
import com.pribezo.enterpriseTags.tags.TagInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A wizard layer for associating tags with images.
 */
public class TagCollectionSpecificImagesLayer 
	extends AbstractWizardLayer
	implements
		ActionListener,
		ListSelectionListener,
		MessageListener
{

	//  Attributes about the lists
	private ImageList imageList;
	private JButton associateButton;
	private JButton removeButton;

	//  Attributes about the reader
	private JLabel tagIDLabel;
	private GUILabel tagImageLabel;
	private JLabel progressLabel;
	private int progressColor;									//  0-255 value for the progress label color
	private int progressDirection;								//  Direction of the color instensity

	//  Constants for the progress label
	private static final int NO_TAG = 0;						//  Not reading a tag
	private static final int READING_TAG = 1;					//  Reading a tag
	private static final int PURGING_TAG = 2;					//  At the end of a read, before the purge
	/**
	 * Number of empty reads in a row before the shown tag is removed.
	 */
	private static final int TAG_PURGE_COUNTDOWN = 10;

	private int tagReadingState = NO_TAG;						//  Current state
	private boolean isRunning;									//  Are we running?
	private Tag currentTag;										//  Current tag
	private int tagRemoveCounter;								//  Used to purge tags after we lose their signal

	private AlienClass1Reader reader;	
	private boolean useTagStream = false;
	private MessageListenerService listener;
	/**
	 * The same string is given to TagUtil for parsing and shown to the user as the reader's
	 * TagStreamCustomFormat; the two must match for messages to parse.
	 */
	private final String defaultHHFormatStr = "%k,RSSI=${RSSI}, %a, %D %T, %p";

	/**
	 * Create a new layer
	 */
	public TagCollectionSpecificImagesLayer() {
		this.setTitle(Messages.getString("TagCollectionSpecificImagesLayer.Title"));
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createEmptyBorder(20, 50, 20, 50));
		
		//  Add instructions to the top of the layer
		StringBuffer buf = new StringBuffer("<html>");
		buf.append(Messages.getString("TagCollectionSpecificImagesLayer.InstructionsHTML"));	
		JLabel labelInstructions = new JLabel(buf.toString(), JLabel.CENTER);
		this.add(labelInstructions, BorderLayout.NORTH);
		
		//  Add the remaining components
		this.add(createOptions(), BorderLayout.CENTER);
		
		//  Configure back/next buttons
		this.setPreviousLayerClassName("com.pribezo.enterpriseGateway.tagCollections.TagCollectionEditLayer");
		this.setNextButtonText(Messages.getString("TagCollectionSpecificImagesLayer.Button.Finish"));
		isRunning = false;  
	}

	// --------------  Create User Interface

	/**
	 * Create the main options panel
	 */
	private Component createOptions() {

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(20, 20));
		panel.setBorder(BorderFactory.createEmptyBorder(50, 0, 20, 0));

		//  Create the list holding all of the images
		imageList = new ImageList(120);
		imageList.setPreferredSize(new Dimension(400, 0));
		imageList.setSaveButtonManagedExternally(true);
		imageList.setSaved(true);
		imageList.setActionListener(this);
		imageList.getList().addListSelectionListener(this);
		panel.add(imageList, BorderLayout.EAST);

		//  Add a panel for the middle column
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BorderLayout());
		panel.add(middlePanel, BorderLayout.CENTER);

		//  Add the TOP components to the center panel
		JPanel middleTopPanel = new JPanel();
		middleTopPanel.setLayout(new GridLayout(0, 1, 10, 10));
		middlePanel.add(middleTopPanel, BorderLayout.NORTH);
		
		associateButton = new JButton(Messages.getString("TagCollectionSpecificImagesLayer.Button.Associate"));
		associateButton.addActionListener(this);
		middleTopPanel.add(associateButton);
		
		removeButton = new JButton(Messages.getString("TagCollectionSpecificImagesLayer.Button.Remove"));
		removeButton.addActionListener(this);
		removeButton.setEnabled(true);
		middleTopPanel.add(removeButton);		
		
		//  WEST  Create the panel for the Tag ID (EPC)
		panel.add(createTagIDPanel(), BorderLayout.WEST);		

		return panel;
	}

	/**
	 * Create the Tag ID panel
	 */
	private Component createTagIDPanel() {

		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(300, 10));
		panel.setLayout(new BorderLayout());

		LineBorder lineBorder = (LineBorder)BorderFactory.createLineBorder(Color.lightGray);
		TitledBorder border = BorderFactory.createTitledBorder(lineBorder, 
				Messages.getString("TagCollectionSpecificImagesLayer.TagIDFromReader"));
		border.setTitleColor(Color.lightGray);
		panel.setBorder(border);

		tagIDLabel = new JLabel(GatewayUtils.mt, JLabel.CENTER);
		tagIDLabel.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 18));
		tagIDLabel.setForeground(Color.black);
		tagIDLabel.setOpaque(true);
		panel.add(tagIDLabel, BorderLayout.NORTH);

		tagImageLabel = new GUILabel((Image)null);
		panel.add(tagImageLabel, BorderLayout.CENTER);

		progressLabel = new JLabel(GatewayUtils.mt, JLabel.CENTER);
		progressLabel.setOpaque(true);
		panel.add(progressLabel, BorderLayout.SOUTH);

		return panel;
	}

	// --------------  Tree Structure

	/**
	 * Display the layer.  Load all the underlying images into the
	 * list.  Start the reader.
	 */
	public void displayLayer() {
		Utilities.setMouseBusy(this);

		imageList.removeAll();

		//  Add the image file names, walking the tag infos in reverse order
		TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
		Vector filenameList = new Vector();
		// Each TagInfo needs an IMAGE entry, because new File throws on a null name. Relative
		// names are resolved against the collection's PATHNAME.
		for (int i=tagCollection.getTagInfoCount()-1; i >= 0; i--) {
			TagInfo tagInfo = tagCollection.getTagInfo(i);
			String imageName = (String)tagInfo.get("IMAGE");

			File file = new File(imageName);
			String filename = file.toString();
			if (!file.isAbsolute()) {
				String pathName = (String)tagCollection.get("PATHNAME");
				filename = new File(pathName, imageName).toString();
			}
			filenameList.addElement(filename);
		}
		imageList.addImages(filenameList);

		//  Disable the save button
		imageList.setSaved(true);

		//  Start the reader
		startReader();

		Utilities.setMouseNormal(this);
	}

	// --------------  Action Listeners

	/**
	 * Handle action events: associating tags with images, removing
	 * associations and saving the changes.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == associateButton) {
			associateTagAndImage();
			// Clearing currentTag first defeats the same-tag shortcut in setTag, so the image,
			// tooltip and remove button are refreshed after the collection changed.
			Tag tag = currentTag;
			currentTag = null;
			setTag(tag);
		}
		if (event.getSource() == removeButton) {
			removeTagAssociation();
			Tag tag = currentTag;
			currentTag = null;
			setTag(tag);			
		}
		if (event.getSource() == imageList) {
			//  Write the changes to disk
			saveChanges();
		}		
	}
	
	// --------------  Application Support
	
	/**
	 * Start the reader.  If no reader is open, offer to listen
	 * for a TagStream instead.
	 */
	public void startReader() {
		int tsPort = Preferences.get("Acquire_ListenerPort", 4000);
		String tsIP = Preferences.get("Acquire_ListenerIP", PreferencesAcquire.DEFAULT_LISTENER_IP);
		// An empty listener IP preference means listen on the local address.
		if ("".equals(tsIP)) {
			tsIP = GatewayUtils.getLocalIPAddress();
		}

		//  Reset the UI components
		resetProgress();
		progressLabel.setText(Messages.getString("TagCollectionSpecificImagesLayer.Progress.ReadingTags"));
		tagReadingState = NO_TAG;		
		useTagStream = false;
		setTag(null);

		//  Open the reader -- be sure to configure the global scroll parameters
		try {
			// Open a reader only when one has been selected; otherwise fall through to the
			// TagStream offer.
			reader = ReaderManager.getReader() == null ? null : ReaderManager.getOpenReader();

			if (reader == null) {
				//  Ask the user if they want to listen for a TagStream instead
				int answer = JOptionPane.showConfirmDialog(this, 
						"No reader was selected.\n" +
						"Would you like to just listen for a TagStream instead?",
						Messages.getString("TagCollectionSpecificImagesLayer.Alert.OpenTheReader"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (answer == JOptionPane.YES_OPTION) {
					useTagStream = true;
					listener = new MessageListenerService(tsPort);
					try {
						listener.setListenerInterface(InetAddress.getByName(tsIP));
					}
					catch (UnknownHostException uhe) {
					}
					listener.setMessageListener(this);
					listener.setDebug(false);
					// Parse incoming messages with the custom format set on the next line.
					listener.setIsCustomTagList(true);
					TagUtil.setCustomFormatString(defaultHHFormatStr);
					try {
						listener.startService();
					}
					catch (IOException ioe) {
						System.out.println("Couldn't start MessageListenerService." + ioe.getMessage());
					}
					GUIAlertBox.displayMessage(this, "Configure your reader with:\n   " +
							"TagStreamFormat = Custom\n   " +
							"TagStreamCustomFormat = " + defaultHHFormatStr + "\n   "+
							"TagStreamAddress = " + listener.getListenerInterface().getHostAddress() + ":" + listener.getListenerPort() + "\n   " +
							"TagStreamMode = On");
				}
				else {
					GUIAlertBox.displayMessage(this, "Please click one of the buttons at the bottom of the window to continue...");
				}
			}
			else {

				//  Be sure we are not in any pre-defined auto or acquire mode -- this
				//  would interfere with our reading
				reader.autoModeReset();
				reader.setDefaultTagListFormat();

				try {
					reader.setPersistTime(-1);
					reader.setAcquireMode("Global Scroll");
				} catch (AlienReaderException rex) {
					//  OK to ignore
				}

				//  Configure for global scroll if we are expected to use the preferences
				//  from the acquire screens
				try {
					// Missing preferences fall back to 1 cycle, count 10 and Q 0.
					if (Preferences.get("Acquire_Use Preferences", true)) {
						reader.setAcquireG2Cycles(Preferences.get("Acquire_Global Scroll_G2 - Cycles", 1));
						reader.setAcquireG2Count(Preferences.get("Acquire_Global Scroll_G2 - Count", 10));
						reader.setAcquireG2Q(Preferences.get("Acquire_Gloval_Scroll_G2 - Q", 0));
					}
				} catch (Exception ex) {
				}
				if (useTagStream) {
					try {
						reader.setTagStreamFormat("Custom");
						reader.setTagStreamCustomFormat(defaultHHFormatStr);
						reader.setTagStreamAddress(tsIP, tsPort);
						reader.setTagStreamMode(1);      
						reader.setAutoMode(1);
					}
					catch (Exception ex) {
						System.out.println("Error configuring TagStream or AutoMode." + ex.getMessage());
					}
				}
				
				//  We are reading!  Want to purge tags from the list when we are not
				//  getting signals any longer.
				isRunning = true;
			}
		}
		catch (Exception exx) {
			GUIAlertBox.displayError(this, Messages.getString("TagCollectionSpecificImagesLayer.Alert.OpenTheReader"), exx);
		}
	}

	/**
	 * Stop reading and close the reader.
	 */
	public void stopReader() {

		isRunning = false;
		resetProgress();

		if (listener != null) {
			listener.stopService();
		}

		//  Close the reader
		if (reader != null) {
			try {
				if (useTagStream) {
					// Turn off streaming and auto mode before closing so the reader stops pushing
					// tags.
					reader.setAutoMode(0);
					reader.setTagStreamMode(0);
				}
				reader.close();
			}
			catch (Exception ex) {
				System.out.println("Error stopping the reader. " + ex.getMessage());
			}
		}

		//  Update the UI
		progressLabel.setText(Messages.getString("TagCollectionSpecificImagesLayer.Progress.NotReading"));
		setTag(null);
		tagReadingState = NO_TAG;
	}

	/**
	 * Get the next tag from the reader.  If no tag is found after 
	 * TAG_PURGE_COUNTDOWN times to this method, remove the tag from
	 * the screen.
	 */
	public void runLayer() {

		// In TagStream mode tags arrive through messageReceived instead of polling.
		if (!isRunning || useTagStream) {
			return;
		}

		try {
			//  Change the progress label to show that work is being
			//  performed
			incrementProgress();

			//  Read a single tag from the reader
			Tag tag = reader.getTag(1);

			//  Read the tag and place on the UI
			if (tag != null) {

				//  Keep the reported tag
				tagReadingState = READING_TAG;
				// Any read re-arms the countdown, so a tag is blanked only after
				// TAG_PURGE_COUNTDOWN empty reads in a row.
				tagRemoveCounter = TAG_PURGE_COUNTDOWN;
				setTag(tag);
			}

			//  Transition to purging mode -- remove the current tag after a delay.  We 
			//  don't want to remove the tag immediately, as there are times we see
			//  intermittent signals.
			else {				
				tagReadingState = PURGING_TAG;
				// The counter starts at 0, so an empty read before any tag takes it below zero and
				// blanks the screen at once.
				tagRemoveCounter--;
				if (tagRemoveCounter <= 0) {
					tagReadingState = NO_TAG;
					setTag(null);
				}
			}
		}
		catch (Exception ex) {
			// Show the error only while still running, then stop in every case.
			if (isRunning) {
				GUIAlertBox.displayError(this, Messages.getString("TagCollectionSpecificImagesLayer.Alert.ReadTags"), ex);
			}
			stopReader();
		}
	}

	/**
	 * Set the tag.  This verifies if a tag was actually reported,
	 * locates the image, and updates the screen.  
	 * 
	 * @param tag  Tag to display or null if no tag was read
	 */
	public void setTag(Tag tag) {

		//  Have a valid tag, and it has not changed
		if (tag != null && currentTag != null && tag.getTagID().equals(currentTag.getTagID())) {
			tagIDLabel.setBackground(new Color(0, 180, 0));
			return;
		}

		try {
			//  No tag -- blank out the screen
			imageList.getList().clearSelection();
			if (tag == null) {
				tagIDLabel.setText(Messages.getString("TagCollectionSpecificImagesLayer.NoTagsRead"));
				tagImageLabel.setImage(null);
				tagImageLabel.setToolTipText(Messages.getString("TagCollectionSpecificImagesLayer.ToolTip.NoImage"));
				removeButton.setEnabled(false);
				tagIDLabel.setBackground(new Color(180, 0, 0));
			}

			//  We have a tag, update the screen and try to determine if 
			//  an image is associated.
			else {
				tagIDLabel.setBackground(Color.cyan);
				if (GatewayUtils.mt.equals(tag.getTagID())) {
					tagIDLabel.setText(Messages.getString("TagCollectionSpecificImagesLayer.NoEPC"));
				}
				else {
					tagIDLabel.setText(tag.getTagID());
				}

				//  Attempt to locate the associated image
				TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
				TagInfo tagInfo = tagCollection.getTagInfo(tag);
				if (tagInfo != null && tag.getTagID().equals(tagInfo.getTagID())) {
					String imageName = (String)tagInfo.get("IMAGE");
					File file = new File(imageName);
					if (!file.isAbsolute()) {
						String pathName = (String)tagCollection.get("PATHNAME");
						imageName = new File(pathName, imageName).toString();
					}
					tagImageLabel.setToolTipText(imageName);
					Image image = TagCollectionManager.getImage(this, imageName, true);
					tagImageLabel.setImage(image);
					removeButton.setEnabled(true);
				}

				//  No image found
				else {
					tagImageLabel.setImage(null);
					tagImageLabel.setToolTipText(Messages.getString("TagCollectionSpecificImagesLayer.ToolTip.NoImage"));
					removeButton.setEnabled(false);
				}			
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		//  Force the screen to update
		tagImageLabel.repaint();
		Utilities.layoutTree(tagImageLabel);

		//  Keep track of the current tag
		currentTag = tag;
	}

	/**
	 * Handle an action for selecting the image.  Just enable 
	 * the associate button if we have a tag
	 */
	public void valueChanged(ListSelectionEvent event) {
		// Ignore intermediate events while the user is still dragging the selection.
		if (event.getValueIsAdjusting()) {
			return;
		}

		//  Only allow us to add a tag to the association if we have both
		//  a valid tag and a selected image.
		boolean isEnabled = false;
		// Associate needs both a selected image and a tag currently shown.
		if (!imageList.getList().isSelectionEmpty()) {
			if (currentTag != null) {
				isEnabled = true;
			}
		}
		associateButton.setEnabled(isEnabled);
	}

	/**
	 * Increment the progress label just to add a little flare.
	 */
	public void incrementProgress() {
		// The colour swings between 110 and 190. Starting from 150 going up: 170, 190 (turns
		// down), 170, 150, 130, 110 (turns up), 130 and so on. This stays inside Color's 0-255
		// range.
		progressColor += progressDirection * 20;
		if (progressColor > 180) {
			progressDirection = -1;
		}
		if (progressColor < 120) {
			progressDirection = 1;
		}

		//  Based on the current tag reader state, update the color
		Color color = Color.black;
		// Any other state leaves the label black.
		switch(tagReadingState) {
		case NO_TAG: 
			color = new Color(progressColor, 0, 0);
			break;

		case READING_TAG: 
			color = new Color(0, progressColor, 0);
			break;

		case PURGING_TAG: 
			color = new Color(progressColor, progressColor, 0);
			break;
		}
		progressLabel.setBackground(color);
	}

	/**
	 * Reset the progress label
	 */
	public void resetProgress() {
		// Mid-range start value so the first steps stay within the 120-180 turning points.
		progressColor = 150;
		progressDirection = 1;
		progressLabel.setBackground(new Color(0, 0, 0));		
	}

	/**
	 * Associate the current tag (EPC) with the currently selected 
	 * image in the list.  If a TagInfo instance already exists
	 * for this tag, just update the image.
	 */
	public void associateTagAndImage() {

		if (currentTag == null) {
			return;
		}
		// The selected label's name is taken as the image file path.
		GUILabel imageLabel = (GUILabel)imageList.getList().getSelectedValue();
		if (imageLabel == null) {
			return;
		}
		// Marked unsaved before the lookup, so the change counts even though it is only in memory
		// until saveChanges runs.
		imageList.setSaved(false);
		String filename = imageLabel.getName();

		//  Locate the tag in the collection
		TagInfo tagInfo = null;
		TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
		// Scans every entry. The last matching ID wins, and an entry that throws is skipped.
		for (int i=0; i<tagCollection.getTagInfoCount(); i++) {
			try {
				TagInfo tag = tagCollection.getTagInfo(i);
				if (tag.getTagID().equals(currentTag.getTagID())) {
					tagInfo = tag;
				}
			} catch (Exception e) {
				// ok to ignore
			}
		}

		//  Tag information is not available yet, we need to create
		//  the instance
		if (tagInfo == null) {
			tagInfo = new TagInfo(currentTag.getTagID());
			tagCollection.addTagInfo(tagInfo);
		}

		//  Add the name of the file to the map.  Be sure to use
		//  relative path names, not absolute
		String pathName = (String)tagCollection.get("PATHNAME");
		// The trailing separator stops a sibling folder from matching as a prefix. With PATHNAME
		// "/data/col", the path "/data/col2/a.png" stays absolute, while "/data/col/img/a.png" is
		// stored as "img/a.png".
		if (!pathName.endsWith(File.separator)) {
			pathName += File.separator;
		}

		//  Make the filename name relative to the path
		if (filename.startsWith(pathName)) {
			filename = filename.substring(pathName.length());
		}
		tagInfo.put("IMAGE", filename);
	}

	/**
	 * Remove the association between the current tag and its
	 * image.  If a TagInfo instance doesn't exist in the collection,
	 * just skip this step.
	 */
	public void removeTagAssociation() {
		if (currentTag == null) {
			return;
		}
		imageList.setSaved(false);

		//  Locate the tag in the collection
		TagInfo tagInfo = null;
		TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
		for (int i=0; i<tagCollection.getTagInfoCount(); i++) {
			try {
				TagInfo tag = tagCollection.getTagInfo(i);
				if (tag.getTagID().equals(currentTag.getTagID())) {
					tagInfo = tag;
				}
			} catch (Exception e) {
				// ok to ignore
			}
		}
		//  Tag information is not available, just skip it.
		if (tagInfo == null) {
			return;
		}
		// Removes the whole TagInfo for this tag, not just its IMAGE entry.
		tagCollection.removeTagInfo(tagInfo);
	}

	// --------------  Lifecycle Methods

	/**
	 * Exit Button
	 */
	public boolean exitButtonPressed(JButton button) {

		//  Nothing to do if the images are already saved
		if (imageList.isSaved()) {
			stopReader();
			return true;
		}

		//  Otherwise, warn the user
		GUIAlertBox alertBox = new GUIAlertBox(
				Utilities.getParentFrame(this), Messages.getString("TagCollectionSpecificImagesLayer.Alert.LoseChanges.Title"));
		alertBox.addText(Messages.getString("TagCollectionSpecificImagesLayer.Alert.LoseChanges.Question"));
		alertBox.getOKButton().setText(Messages.getString("TagCollectionSpecificImagesLayer.Alert.LoseChanges.Yes"));
		alertBox.getCancelButton().setVisible(true);
		alertBox.getCancelButton().setText(Messages.getString("TagCollectionSpecificImagesLayer.Alert.LoseChanges.No"));
		alertBox.displayWindow(this);

		//  If they agree to lose the changes, reload the data; otherwise stay on this layer
		if (alertBox.getExitButtonText().equals(Messages.getString("TagCollectionSpecificImagesLayer.Alert.LoseChanges.Yes"))) {
			stopReader();
			TagCollectionWizardApplication.reloadTagCollectionData(this);
			return true;
		}
		return false;
	}

	/**
	 * Save the tag/image associations to disk
	 */
	public void saveChanges() {
		try {
			TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
			TagCollectionWriter writer = new TagCollectionWriter();
			writer.writeTagCollection(tagCollection);
			// Reached only after a successful write, so a failed save leaves the list marked
			// unsaved.
			imageList.setSaved(true);
		}
		catch (Exception e) {
			GUIAlertBox.displayError(this, Messages.getString("TagCollectionSpecificImagesLayer.Alert.WriteTagCollection"), e);
		}
	}

	public void messageReceived(Message message) {

		//  Change the progress label to show that work is being
		//  performed
		incrementProgress();
		Tag tag = null;

		//  Take the first tag of the message, if any
		if (message.getTagCount() > 0) {
			tag = message.getTag(0);

		}

		//  Read the tag and place on the UI
		if (tag != null) {

			//  Keep the reported tag
			tagReadingState = READING_TAG;
			tagRemoveCounter = TAG_PURGE_COUNTDOWN;
			setTag(tag);
		}

		//  Transition to purging mode -- remove the current tag after a delay.  We 
		//  don't want
		//  to remove the tag immediately, as there are times we see
		//  intermittent signals.
		else {				
			tagReadingState = PURGING_TAG;
			tagRemoveCounter--;
			if (tagRemoveCounter <= 0) {
				tagReadingState = NO_TAG; 
				setTag(null);
			}
		}
	}
}
