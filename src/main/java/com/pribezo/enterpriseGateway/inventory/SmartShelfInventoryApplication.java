/*
 * Runs an RFID shelf display that shows tags as they are added to or removed from a shelf,
 * depending on the chosen mode and the antenna that read them. Tag events from the base class pass
 * through tagAdded, which uses displayList membership to accept or reject each tag, plays a sound
 * and sets banner text. The newest accepted tag goes in a large center panel, and displayTags
 * fills eight small slots from displayList. The mode combo box and the per-antenna check boxes
 * feed per-mode state arrays. setMode turns those arrays into an antenna-sequence command that
 * runMain sends before it reads tags, and it pauses or resumes when no antenna or some antenna is
 * selected. initializeConnection sets which antennas can be used, based on the reader's type and
 * antenna count.
 */
package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.core.util.Preferences;
import com.pribezo.core.util.Sort;
import com.pribezo.core.util.SoundPlayer;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseTags.tags.TagCollection;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;
import com.pribezo.enterpriseTags.tags.TagInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Listens to its own combo box and check boxes, and receives property events through
 * PropertyListener.
 */
public class SmartShelfInventoryApplication extends BasicInventoryPanel
implements ActionListener, PropertyListener {  
	/**
	 * Shows the tag last added or removed; tagsRead clears it once three seconds pass without a
	 * new one.
	 */
	private TagPanel centerTagPanel;
	/**
	 * Eight small slots filled by displayTags; any slot beyond the number of shown tags is
	 * cleared.
	 */
	private TagPanel [] tagPanelList;
	/**
	 * Follows pause/resume so setMode calls each of them only on a real change of state.
	 */
	private boolean isRunning;
	/**
	 * Recomputed by setMode; runMain reads tags only while it is true.
	 */
	private boolean antennasAreSelected;
	PropertyPanel propertyPanel;
	/**
	 * The synchronized list locks on itself, and runMain locks the same object while draining, so
	 * an add waits until a drain finishes.
	 */
	private List queuedCommands = Collections.synchronizedList(new ArrayList());

	/**
	 * These values match the combo box item order (Add, Remove, Add/Remove), because setMode
	 * receives the selected index.
	 */
	private static final int MODE_ADD = 0;
	private static final int MODE_REMOVE = 1;
	private static final int MODE_AUTO = 2;
	private int mode;
	private JComboBox modeComboBox;

	// These variables are setup to default
	// to the 4-antenna reader config
	// but could be made dynamic for other
	// reader configs.
	private int numAntennas = 4;
	private JPanel addAntennasPanel;
	private JCheckBox addAnt0CheckBox, addAnt1CheckBox, addAnt2CheckBox, addAnt3CheckBox;
	private JCheckBox [] addAntennas;
	/**
	 * Add-mode selection per antenna, saved here so setMode can restore the check boxes when the
	 * user returns to add mode.
	 */
	private boolean[] addAntennaStates = new boolean[numAntennas];

	private JPanel removeAntennasPanel;
	private JCheckBox removeAnt0CheckBox, removeAnt1CheckBox, removeAnt2CheckBox, removeAnt3CheckBox;
	private JCheckBox [] removeAntennas;
	/**
	 * Remove-mode selection; createModePanel does not copy the boxes into it, so it stays all
	 * false until configurePanelForReader sets it.
	 */
	private boolean[] removeAntennaStates = new boolean[numAntennas];

	/**
	 * Auto-mode add antennas; actionPerformed and configurePanelForReader keep an antenna from
	 * being both auto-add and auto-remove.
	 */
	private boolean[] autoAddAntennaStates = new boolean[numAntennas];
	private boolean[] autoRemoveAntennaStates = new boolean[numAntennas];
	/**
	 * Zero means the center panel is empty; otherwise it holds the time in milliseconds when the
	 * center panel last changed.
	 */
	private long centerTagDiscoverTime;
	/**
	 * Maps tag ID to Tag for the tags now on the shelf; an ID being present or absent decides
	 * whether add or remove applies.
	 */
	private Hashtable displayList;
	/**
	 * Banner values set by addDisplayTag or removeDisplayTag and reset to null at the start of
	 * each tagAdded.
	 */
	private String bannerText;
	private String bannerColor;

	public SmartShelfInventoryApplication() {
		setName(Messages.getString("SmartShelfInventoryApplication.Title")); //$NON-NLS-1$
		setTooltip(Messages.getString("SmartShelfInventoryApplication.ToolTip")); //$NON-NLS-1$
		setLayout(new BorderLayout(20, 20));

		add(createCenterPanel(), BorderLayout.CENTER);
		add(createPropertyPanel(), BorderLayout.WEST);

		Action toggleProperties = new AbstractAction() {
			public void actionPerformed(ActionEvent ev) {
				if (propertyPanel != null) {
					propertyPanel.setVisible(!propertyPanel.isVisible());
				}
			}
		};

		// The same action name must be put in both the input map and the action map;
		// WHEN_IN_FOCUSED_WINDOW makes F1 work anywhere in the window.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(KeyStroke.getKeyStroke("F1"),"toggleProperies"); //$NON-NLS-1$ //$NON-NLS-2$

		getActionMap().put("toggleProperies", toggleProperties); //$NON-NLS-1$

		// startMain and stopMain replace this map, so each run starts with an empty shelf.
		displayList = new Hashtable();

		// Set persist time real big
		setPersistTime(1000000);
	}

	/**
	 * Assigns the propertyPanel field, which the F1 action, configurePanelForReader and startMain
	 * use later.
	 */
	private PropertyPanel createPropertyPanel() {
		propertyPanel = new PropertyPanel(this);
		propertyPanel.add(PropertyPanel.APP_TITLE);
		propertyPanel.setAppTitle(Messages.getString("SmartShelfInventoryApplication.PageTitle")); //$NON-NLS-1$
		propertyPanel.add(createModePanel());
		propertyPanel.add(PropertyPanel.STICKY_SPACE);
		propertyPanel.add(PropertyPanel.START_STOP);
		return propertyPanel;
	}

	private Component createCenterPanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout(30, 30));
		centerTagPanel = new TagPanel(0);
		centerTagPanel.setOpaque(false);
		centerTagPanel.getDateLabel().setVisible(false);
		panel.add(centerTagPanel, BorderLayout.CENTER);

		panel.add(createTagListPanel(), BorderLayout.SOUTH);

		return panel;
	}

	private Component createTagListPanel() {
		JPanel tagListContainer = new JPanel();
		tagListContainer.setOpaque(false);
		// With a nonzero row count, GridLayout ignores the column count, so the eight panels share
		// a single row.
		tagListContainer.setLayout(new GridLayout(1, 11, 10, 0));
		tagListContainer.setPreferredSize(new Dimension(140, 140));

		tagPanelList = new TagPanel[8];

		for (int i = 0; i < tagPanelList.length; i++) {
			TagPanel tagPanel = new TagPanel(1);
			tagPanelList[i] = tagPanel;
			tagListContainer.add(tagPanel);
		}

		return tagListContainer;
	}

	/**
	 * All eight check boxes start selected, so the add and auto-add states start all true;
	 * listeners route their clicks to actionPerformed.
	 */
	private Component createModePanel() {

		JPanel modePanel = new JPanel(new BorderLayout(0, 0));
		modePanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("SmartShelfInventoryApplication.Mode"))); //$NON-NLS-1$

		String[] modeStrings = {Messages.getString("SmartShelfInventoryApplication.Mode.Add"), Messages.getString("SmartShelfInventoryApplication.Mode.Remove"), Messages.getString("SmartShelfInventoryApplication.Mode.AddRemove")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		modeComboBox = new JComboBox(modeStrings);
		modeComboBox.addActionListener(this);
		modeComboBox.setToolTipText(Messages.getString("SmartShelfInventoryApplication.ToolTip.ChangeMode")); //$NON-NLS-1$
		modeComboBox.setFont(PropertyPanel.smallFont);

		modePanel.add(modeComboBox, BorderLayout.NORTH);

		JPanel antennasPanel = new JPanel();
		antennasPanel.setLayout(new BoxLayout(antennasPanel, BoxLayout.PAGE_AXIS));
		modePanel.add(antennasPanel, BorderLayout.CENTER);

		addAntennasPanel = new JPanel(new GridBagLayout());
		addAntennasPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("SmartShelfInventoryApplication.AddAntennas"))); //$NON-NLS-1$
		// gridx is incremented between adds so the four boxes sit side by side in one row.
		GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,0.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0);

		addAnt0CheckBox = new JCheckBox(Messages.getString("SmartShelfInventoryApplication.Ant0"), true); //$NON-NLS-1$
		addAnt1CheckBox = new JCheckBox(Messages.getString("SmartShelfInventoryApplication.Ant1"), true); //$NON-NLS-1$
		addAnt2CheckBox = new JCheckBox(Messages.getString("SmartShelfInventoryApplication.Ant2"), true); //$NON-NLS-1$
		addAnt3CheckBox = new JCheckBox(Messages.getString("SmartShelfInventoryApplication.Ant3"), true); //$NON-NLS-1$

		addAnt0CheckBox.addActionListener(this);
		addAnt1CheckBox.addActionListener(this);
		addAnt2CheckBox.addActionListener(this);
		addAnt3CheckBox.addActionListener(this);

		addAnt0CheckBox.setFont(PropertyPanel.smallFont);
		addAnt1CheckBox.setFont(PropertyPanel.smallFont);
		addAnt2CheckBox.setFont(PropertyPanel.smallFont);
		addAnt3CheckBox.setFont(PropertyPanel.smallFont);

		addAntennas = new JCheckBox[numAntennas];
		addAntennas[0] = addAnt0CheckBox;
		addAntennas[1] = addAnt1CheckBox;
		addAntennas[2] = addAnt2CheckBox;
		addAntennas[3] = addAnt3CheckBox;

		// Replaces the arrays made in the field initializers and fills them from the boxes'
		// starting selection.
		addAntennaStates = new boolean[numAntennas];
		autoAddAntennaStates = new boolean[numAntennas];

		for (int i=0; i<numAntennas; i++) {
			addAntennaStates[i]   =  addAntennas[i].isSelected();
			autoAddAntennaStates[i] =  addAntennas[i].isSelected();
		}

		addAntennasPanel.add(addAnt0CheckBox, gbc);
		gbc.gridx++;
		addAntennasPanel.add(addAnt1CheckBox, gbc);
		gbc.gridx++;
		addAntennasPanel.add(addAnt2CheckBox, gbc);
		gbc.gridx++;
		addAntennasPanel.add(addAnt3CheckBox, gbc);

		antennasPanel.add(addAntennasPanel);

		removeAntennasPanel = new JPanel(new GridBagLayout());
		removeAntennasPanel.setBorder(PropertyPanel.createTitledBorder(Messages.getString("SmartShelfInventoryApplication.RemoveAntennas"))); //$NON-NLS-1$
		gbc = new GridBagConstraints(0,0,1,1,0.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0);

		removeAnt0CheckBox = new JCheckBox(Messages.getString("SmartShelfInventoryApplication.Ant0"), true); //$NON-NLS-1$
		removeAnt1CheckBox = new JCheckBox(Messages.getString("SmartShelfInventoryApplication.Ant1"), true); //$NON-NLS-1$
		removeAnt2CheckBox = new JCheckBox(Messages.getString("SmartShelfInventoryApplication.Ant2"), true); //$NON-NLS-1$
		removeAnt3CheckBox = new JCheckBox(Messages.getString("SmartShelfInventoryApplication.Ant3"), true); //$NON-NLS-1$

		removeAnt0CheckBox.addActionListener(this);
		removeAnt1CheckBox.addActionListener(this);
		removeAnt2CheckBox.addActionListener(this);
		removeAnt3CheckBox.addActionListener(this);

		removeAnt0CheckBox.setFont(PropertyPanel.smallFont);
		removeAnt1CheckBox.setFont(PropertyPanel.smallFont);
		removeAnt2CheckBox.setFont(PropertyPanel.smallFont);
		removeAnt3CheckBox.setFont(PropertyPanel.smallFont);


		removeAntennas = new JCheckBox[numAntennas];
		removeAntennas[0] = removeAnt0CheckBox;
		removeAntennas[1] = removeAnt1CheckBox;
		removeAntennas[2] = removeAnt2CheckBox;
		removeAntennas[3] = removeAnt3CheckBox;

		removeAntennasPanel.add(removeAnt0CheckBox, gbc);
		gbc.gridx++;
		removeAntennasPanel.add(removeAnt1CheckBox, gbc);
		gbc.gridx++;
		removeAntennasPanel.add(removeAnt2CheckBox, gbc);
		gbc.gridx++;
		removeAntennasPanel.add(removeAnt3CheckBox, gbc);

		antennasPanel.add(removeAntennasPanel);

		return modePanel;
	}

	/**
	 * Out-of-range numbers are ignored; enabling or disabling affects the add and remove box of
	 * the same antenna together.
	 */
	private void enableAntenna(int antennaNum, boolean enabled) {
		if (antennaNum<0 || antennaNum>=numAntennas)
			return;

		addAntennas[antennaNum].setEnabled(enabled);
		removeAntennas[antennaNum].setEnabled(enabled);
	}



	/**
	 * The check on centerTagDiscoverTime being nonzero makes the clear and redisplay run once per
	 * shown tag, not on every read cycle.
	 */
	public void tagsRead(Tag[] tagList) {
		// Clear the center tag once no tag has been
		// shown there for more than three seconds.
		long deltaTime = System.currentTimeMillis() - centerTagDiscoverTime;
		if (deltaTime>3000 && centerTagDiscoverTime!=0) {
			centerTagPanel.setTag(null, null);
			centerTagDiscoverTime = 0;
			repaint();
			displayTags();
		}

		getTagTable().clearTagList();
	}

	public void tagRemoved(Tag tag) {
		// ignore
	}

	/**
	 * Chooses add or remove by mode; in auto mode the antenna decides, with add checked first, and
	 * a tag from an antenna outside 0 to 3 is ignored.
	 */
	public void tagAdded(Tag tag) {
		bannerText = null;
		bannerColor = null;

		boolean displayMe = false;

		if (mode==MODE_ADD)
			displayMe = addDisplayTag(tag);

		if (mode==MODE_REMOVE)
			displayMe=removeDisplayTag(tag);

		if (mode==MODE_AUTO) {
			int tagAntenna = tag.getAntenna();

			if (tagAntenna>=0 && tagAntenna<numAntennas) {
				if (autoAddAntennaStates[tagAntenna])			
					displayMe = addDisplayTag(tag);
				else if (autoRemoveAntennaStates[tagAntenna])
					displayMe=removeDisplayTag(tag);
			}
		}

		// Nothing is shown for a duplicate add, a remove of an absent tag, or an antenna with
		// neither auto role.
		if (!displayMe)
			return;

		// Update center tag info panel.
		centerTagDiscoverTime = System.currentTimeMillis();

		TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
		TagInfo tagInfo = null;

		if (tagCollection!=null)
			tagInfo = tagCollection.getTagInfo(tag);

		// The default info gets no banner values; they are added only to info from the selected
		// collection.
		if (tagInfo==null)
			tagInfo = getDefaultTagInfo();
		else {
			// Append banner info
			tagInfo = (TagInfo) tagInfo.clone();
			tagInfo.put("APPEAR-TEXT",bannerText); //$NON-NLS-1$
			tagInfo.put("APPEAR-TEXT-COLOR",bannerColor); //$NON-NLS-1$
			tagInfo.put("APPEAR-SOUND",bannerColor); //$NON-NLS-1$
		}

		centerTagPanel.setTag(tag, tagInfo);
		displayTags();
	}

	/**
	 * Returns false for a tag ID already shown. A sound failure is ignored, and the tag is still
	 * added, with banner defaults of empty text and "#ff0000".
	 */
	public boolean addDisplayTag(Tag tag) {
		if (displayList.get(tag.getTagID())!=null)
			return false;

		try {

			String sound = (String) TagCollectionManager.getTagInfoValue(tag,"APPEAR-SOUND", "appear.au"); //$NON-NLS-1$ //$NON-NLS-2$
			SoundPlayer.playShortClip(sound);
			Thread.yield();

		} catch (Exception ex) {
			// ignore sound errors
		}

		displayList.put(tag.getTagID(), tag);
		bannerText = (String) TagCollectionManager.getTagInfoValue(tag,"APPEAR-TEXT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		bannerColor = (String) TagCollectionManager.getTagInfoValue(tag,"APPEAR-TEXT-COLOR", "#ff0000"); //$NON-NLS-1$ //$NON-NLS-2$

		return true;

	}

	/**
	 * Mirror of addDisplayTag: returns false when the ID is absent, otherwise removes it and sets
	 * the disappear banner values.
	 */
	public boolean removeDisplayTag(Tag tag) {
		if (displayList.get(tag.getTagID())==null)
			return false;

		try {
			String sound = (String) TagCollectionManager.getTagInfoValue(tag,"DISAPPEAR-SOUND", "appear.au"); //$NON-NLS-1$ //$NON-NLS-2$
			SoundPlayer.playShortClip(sound);
			Thread.yield();

		} catch (Exception ex) {
			// ignore sound errors
		}


		displayList.remove(tag.getTagID());
		bannerText = (String) TagCollectionManager.getTagInfoValue(tag,"DISAPPEAR-TEXT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		bannerColor = (String) TagCollectionManager.getTagInfoValue(tag,"DISAPPEAR-TEXT-COLOR", "#ff0000"); //$NON-NLS-1$ //$NON-NLS-2$

		return true;
	}

	/**
	 * Rebuilds all eight slots from displayList each time, so the slots always reflect the current
	 * map.
	 */
	public void displayTags() {

		Tag[] tagList = new Tag[displayList.size()];
		String[] sortKey = new String[displayList.size()];
		int index = 0;

		for (Enumeration keys=displayList.keys(); keys.hasMoreElements();) {
			String key = (String)keys.nextElement();
			tagList[index] = (Tag) displayList.get(key);
			// The discover time, written as a decimal string, is the sort key; tagList and sortKey
			// stay aligned by index for the sort.
			sortKey[index] = ""+tagList[index].getDiscoverTime(); //$NON-NLS-1$
			index++;
		}

		Sort sorter = new Sort();
		tagList = (Tag[]) sorter.sort(sortKey, tagList);

		TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();

		// Display as many of the most recent.
		for (int i=0; i<tagPanelList.length; i++) {
			// With three shown tags, slots 3 to 7 index past tagList, throw
			// ArrayIndexOutOfBoundsException and are cleared here.
			try {
				// Update tag info panel.
				TagInfo tagInfo = null;

				if (tagCollection!=null)
					tagInfo = tagCollection.getTagInfo(tagList[i]);

				if (tagInfo==null)
					tagInfo = getDefaultTagInfo();
				else {
					// Remove banner info
					tagInfo = (TagInfo) tagInfo.clone();
					// The clone loses its appear text, so banner text appears only in the center
					// panel.
					tagInfo.remove("APPEAR-TEXT"); //$NON-NLS-1$
				}

				tagPanelList[i].setTag(tagList[i], tagInfo);
			} catch (Exception ex) {
				// Exception means it's an empty slot, so just display empty tag.
				tagPanelList[i].setTag(null, null);
			}
		}

	}

	/**
	 * Runs the base handler first. A combo change passes its index to setMode; a check-box click
	 * updates only the current mode's state array and then calls setMode(mode) to redraw the boxes
	 * and queue a new sequence.
	 */
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);

		Object source = e.getSource();
		if (source==modeComboBox) {
			setMode(modeComboBox.getSelectedIndex());
		}
		else {
			// Must be one of the antenna options.
			// Which one?  Loop thru all antennas and
			// capture new state.  Update internal settings too.
			boolean antennaChanged = false;
			antennasAreSelected = false;

			for (int i=0; i<numAntennas; i++) {
				if (source==addAntennas[i]) {
					antennaChanged = true;

					if (mode==MODE_ADD)
						addAntennaStates[i] = addAntennas[i].isSelected();
					else if (mode==MODE_AUTO) {
						// In auto mode, selecting an add box clears the remove state for the same
						// antenna; setMode then unchecks that remove box.
						autoAddAntennaStates[i] = addAntennas[i].isSelected();
						if (addAntennas[i].isSelected())
							autoRemoveAntennaStates[i] = false;
					}
				}
				else if (source==removeAntennas[i]) {
					antennaChanged = true;

					if (mode==MODE_REMOVE)
						removeAntennaStates[i] = removeAntennas[i].isSelected();
					else if (mode==MODE_AUTO) {
						autoRemoveAntennaStates[i] = removeAntennas[i].isSelected();
						if (removeAntennas[i].isSelected())
							autoAddAntennaStates[i] = false;
					}

				}
			}

			if (antennaChanged)
				setMode(mode);
		}

	}

	/**
	 * Keeps isRunning in step with the base pause so setMode does not pause twice.
	 */
	public void pause() {
		isRunning = false;
		super.pause();
	}

	/**
	 * Keeps isRunning in step with the base resume.
	 */
	public void resume() {
		isRunning = true;
		super.resume();
	}

	/**
	 * Configures the panel for the inherited reader even when the base call returns false.
	 */
	public boolean initializeConnection() {
		boolean result = super.initializeConnection();

		configurePanelForReader(reader);

		return result;
	}

	/**
	 * Antenna 0 is always enabled, and antennas 1 to 3 are enabled according to maxAntenna. If the
	 * type query fails, readerType stays empty, matches no pattern, and gets the two-antenna auto
	 * defaults.
	 */
	private void configurePanelForReader(AlienClass1Reader reader) {
		propertyPanel.configurePanelForReader(reader);

		String readerType = ""; //$NON-NLS-1$
		int maxAntenna;

		try {readerType = reader.getReaderType();}
		catch (AlienReaderException ex) {}

		antennasAreSelected = true;
		enableAntenna(0,true);
		enableAntenna(1,false);
		enableAntenna(2,false);
		enableAntenna(3,false);

		// Turn off all antennas except 0 and 1
		for (int i=0; i<addAntennaStates.length; i++) {
			addAntennaStates[i]=i<2;
			removeAntennaStates[i]=i<2;			
		}

		// A type matching this pattern gets auto-add on antennas 0 and 1 and auto-remove on 2 and
		// 3; other types get add on 0 and remove on 1.
		if (readerType.matches(".*ALR-[89]8[09]0.*")) { //$NON-NLS-1$
			autoAddAntennaStates[0] = true;
			autoAddAntennaStates[1] = true;
			autoAddAntennaStates[2] = false;
			autoAddAntennaStates[3] = false;

			autoRemoveAntennaStates[0] = false;
			autoRemoveAntennaStates[1] = false;
			autoRemoveAntennaStates[2] = true;
			autoRemoveAntennaStates[3] = true;
		}
		else {
			autoAddAntennaStates[0] = true;
			autoAddAntennaStates[1] = false;
			autoAddAntennaStates[2] = false;
			autoAddAntennaStates[3] = false;

			autoRemoveAntennaStates[0] = false;
			autoRemoveAntennaStates[1] = true;
			autoRemoveAntennaStates[2] = false;
			autoRemoveAntennaStates[3] = false;
		}

		// maxAntenna is the highest antenna index: 3 enables all four antennas, and 0 leaves only
		// antenna 0.
		try {maxAntenna = reader.getMaxAntenna();}
		catch (AlienReaderException ex) { 
			// 8 and 7 series readers have 4 antennas
			if ((readerType.matches(".*ALR-..8.*")) || (readerType.matches(".*ALR-.77.*")))  //$NON-NLS-1$ //$NON-NLS-2$
				maxAntenna = 3; 
			else if (readerType.matches(".*Class BPT.*")) //$NON-NLS-1$
				maxAntenna = 0;
			else if (readerType.matches(".*ALR-..4.*")) //$NON-NLS-1$
				maxAntenna = 1;
			else
				maxAntenna = 1; // default to one antenna
		}

		// For example, maxAntenna 1 enables antennas 0 and 1, and setMode forces the disabled
		// boxes 2 and 3 off.
		if (maxAntenna>=1) enableAntenna(1,true);
		if (maxAntenna>=2) enableAntenna(2,true);
		if (maxAntenna>=3) enableAntenna(3,true);

		// Set the mode appropriately.
		setMode(MODE_ADD);
	}

	/**
	 * Resets the center panel and slots, then applies the "TagGrid_Details" (default true) and
	 * "EPC_DisplayMode" (default 1) preferences to every panel; protocol highlighting is turned
	 * off only on the center panel.
	 */
	public void startMain() throws Exception {
		super.startMain();
		getTagTable().clearTagList();

		centerTagPanel.setTag(null, null);
		displayList = new Hashtable();
		displayTags();
		propertyPanel.selectStartStopButton(true);
		isRunning=true;
		boolean isDetailsEnabled = Preferences.get("TagGrid_Details", true);
		int epcDisplayMode = Preferences.get("EPC_DisplayMode", 1);
		centerTagPanel.setDetailsEnabled(isDetailsEnabled);
		centerTagPanel.setProtocolHiliteEnabled(false);
		centerTagPanel.setEPCDisplayMode(epcDisplayMode);
		
		for (int i = 0; i < tagPanelList.length; i++) {
			tagPanelList[i].setDetailsEnabled(isDetailsEnabled);
			tagPanelList[i].setEPCDisplayMode(epcDisplayMode);
		}
	}

	/**
	 * Clears the display so a later start begins empty.
	 */
	public void stopMain() throws Exception {
		super.stopMain();
		centerTagPanel.setTag(null, null);
		displayList = new Hashtable();
		displayTags();
		isRunning = false;
	}

	/**
	 * Sends any queued reader commands with auto mode switched off,
	 * then turns auto mode back on and reads tags if any antennas
	 * are selected.
	 */
	public void runMain() throws Exception {
		// A command that throws AlienReaderException is logged and still removed, so it is not
		// retried. If setAutoMode(0) or another exception fails, the remaining commands stay
		// queued for the next call and auto mode is not set back to 1.
		synchronized(queuedCommands) {
			if (queuedCommands.size()>0) {
				try { 
					reader.setAutoMode(0);

					for (Iterator iter = queuedCommands.iterator(); iter.hasNext();) {
						String command = (String) iter.next();
						try {
							reader.doReaderCommand(command);
						} catch (AlienReaderException ex) {
							System.out.println("SmartShelf: Error sending queued command \""+command+GatewayUtils.nl+ex.getMessage());
						}

						iter.remove();
					}

					// And finally start the reader up again.
					reader.setAutoMode(1);
				} catch (Exception ex) {
					System.out.println("SmartShelf.runMain(): "+ex);
				}
			}
		}

		// Now let's get the tags
		if (antennasAreSelected)
			super.runMain();
	}

	/**
	 * Add mode with antennas 0 and 1 enabled and set builds "0,1,", trailing comma included, and
	 * queues "set AntennaSequence = 0,1,". Disabled boxes are always unchecked. In auto mode an
	 * antenna is included if either of its boxes is checked. A mode value outside 0 to 2 matches
	 * no case, so it leaves the sequence empty and pauses.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		String antennaSequence = ""; //$NON-NLS-1$

		switch (mode) {
		case MODE_ADD:
			modeComboBox.setToolTipText(Messages.getString("SmartShelfInventoryApplication.ToolTip.TagsAreAdded")); //$NON-NLS-1$
			addAntennasPanel.setVisible(true);
			removeAntennasPanel.setVisible(false);
			for (int i=0; i<addAntennaStates.length; i++) {
				if (addAntennas[i].isEnabled()) {
					addAntennas[i].setSelected(addAntennaStates[i]);
					if (addAntennaStates[i])
						antennaSequence += i+","; //$NON-NLS-1$
				} else
					addAntennas[i].setSelected(false);
			}			
			break;
		case MODE_REMOVE:
			modeComboBox.setToolTipText(Messages.getString("SmartShelfInventoryApplication.ToolTip.TagsAreRemoved")); //$NON-NLS-1$
			addAntennasPanel.setVisible(false);
			removeAntennasPanel.setVisible(true);
			for (int i=0; i<removeAntennaStates.length; i++) {
				if (removeAntennas[i].isEnabled()) {
					removeAntennas[i].setSelected(removeAntennaStates[i]);
					if (removeAntennaStates[i])
						antennaSequence += i+","; //$NON-NLS-1$
				} else
					removeAntennas[i].setSelected(false);
			}
			break;
		case MODE_AUTO:
			modeComboBox.setToolTipText(Messages.getString("SmartShelfInventoryApplication.ToolTip.AddAndRemove")); //$NON-NLS-1$
			addAntennasPanel.setVisible(true);
			removeAntennasPanel.setVisible(true);
			for (int i=0; i<autoAddAntennaStates.length; i++) {
				if (addAntennas[i].isEnabled()) {
					addAntennas[i].setSelected(autoAddAntennaStates[i]);
					removeAntennas[i].setSelected(autoRemoveAntennaStates[i]);
				} else {
					addAntennas[i].setSelected(false);
					removeAntennas[i].setSelected(false);
				}

				if (addAntennas[i].isSelected() || removeAntennas[i].isSelected())
					antennaSequence += i+","; //$NON-NLS-1$
			}			
			break;
		}

		// An empty sequence queues no command, so the reader keeps its last antenna sequence while
		// reading is paused.
		antennasAreSelected = antennaSequence.length()>0;

		if (antennasAreSelected) {
			queueReaderCommand("set AntennaSequence = "+antennaSequence); //$NON-NLS-1$
			if (!isRunning)
				resume();
		} 
		else {
			// If no antennas are selected, it is the same as pausing.
			if (isRunning) {
				pause();
			}
		}
	}

	/**
	 * Each call adds one command, even a repeat, and runMain sends them all in queue order on its
	 * next call.
	 */
	public synchronized void queueReaderCommand(Object command) {
		queuedCommands.add(command);
	}
}
