package com.pribezo.enterpriseGateway.tagCollections;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.AbstractWizardApplication;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;
import com.pribezo.enterpriseTags.tags.TagCollectionReader;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Wizard for creating and updating a tag collection.
 */
public class TagCollectionWizardApplication
	extends AbstractWizardApplication
	implements ActionListener
{

	//  Constants
	public static final String DATA_DIRECTORY = "DataDirectory";
	public static final String DEFAULT_DATA_DIRECTORY = Messages.getString("TagCollectionWizardApplication.1");
	public static final String SELECTED_TAG_COLLECTION = "SelectedTagCollection";
	/**
	 * Selected collection name used when the preference is missing.
	 */
	public static final String DEFAULT_TAG_COLLECTION = "Alien Technology";
	
	/**
	 * Create an application
	 */
	public TagCollectionWizardApplication() {
		this.setName(Messages.getString("TagCollectionWizardApplication.Title"));
		this.setReaderLevel(0);
		this.setSleepTime(100);
		this.setPreferredWindowSize(1);
	}

	// --------------  Application Lifecycle

	/**
	 * Start the application by loading the base layer.
	 */
	public void startApplication() {
		super.startApplication();
		displayWizardLayer("com.pribezo.enterpriseGateway.tagCollections.TagCollectionListLayer");
	}
	
	// --------------  Support Methods	
	
	/**
	 * Initialize and load the tag collections
	 * from disk
	 */
	public static void initTagCollectionData(Component parent) {
		try {
			//  Get the name of the data directory from preferences,
			//  use the default if we can't find it
			String directoryName = Preferences.get(DATA_DIRECTORY, DEFAULT_DATA_DIRECTORY);

			//  Remove all existing tag collections before reading into the system
			TagCollectionManager.removeAllTagCollections();

			//  Load the tag collections
			TagCollectionReader tagCollectionReader = new TagCollectionReader(parent);
			tagCollectionReader.readTagCollections(new File(directoryName));
			// Selection and resources are set only after the collections are read, so the name can
			// be found.
			String selectedName = Preferences.get(SELECTED_TAG_COLLECTION, DEFAULT_TAG_COLLECTION); 
			TagCollectionManager.setSelectedTagCollectionName(selectedName);
			TagCollectionManager.loadResources(parent);

		} catch (Exception e) {
			GUIAlertBox.displayError(parent, Messages.getString("TagCollectionWizardApplication.Alert.LoadTagCollectionData"), e);
		}
	}
	
	/**
	 * Reload the tag collection data
	 */
	public static void reloadTagCollectionData(Component parent) {
		try {
			//  Get the name of the data directory from preferences,
			//  use the default if we can't find it
			String directoryName = Preferences.get(DATA_DIRECTORY, DEFAULT_DATA_DIRECTORY);

			//  Remove all existing tag collections before reading into the system
			TagCollectionManager.removeAllTagCollections();

			//  Load the tag collections
			TagCollectionReader tagCollectionReader = new TagCollectionReader(parent);
			// Unlike initTagCollectionData, this does not set the selected collection name or
			// reload resources; only the collection data is read again from disk.
			tagCollectionReader.readTagCollections(new File(directoryName));
		} catch (Exception e) {
			GUIAlertBox.displayError(parent, Messages.getString("TagCollectionWizardApplication.Alert.LoadTagCollectionData"), e);
		}
	}
}
