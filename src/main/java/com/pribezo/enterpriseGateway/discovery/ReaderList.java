package com.pribezo.enterpriseGateway.discovery;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.core.util.SoundPlayer;
import com.pribezo.core.util.TextLineReader;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.discovery.AlienDiscoverySerialException;
import com.pribezo.enterpriseRFID.discovery.AlienDiscoverySocketException;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.discovery.DiscoveryListener;
import com.pribezo.enterpriseRFID.discovery.NetworkDiscoveryListenerService;
import com.pribezo.enterpriseRFID.discovery.SerialDiscoveryListenerService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * This panel contains the skinny list of known readers and handles Network and
 * Serial auto-discovery listeners.
 *
 */
public class ReaderList
	extends JPanel
	implements DiscoveryListener, ListCellRenderer, ActionListener, MouseListener
{
	//save list of manually-added readers
	public static Vector MANUALLY_ADDED_READER_LIST;
	
	//sort order constants and last selected
	private static final String READERLIST_SORTORDER = "ReaderList_Sort";
	/**
	 * These values are indices into sortMenuLabels and are stored as the saved preference. Their
	 * order must match the labels.
	 */
	public static int SORT_HEARTBEAT = 0;
	public static int SORT_ADDRESS = 1;
	public static int SORT_READERNAME = 2;
	public static int SORT_MACADDRESS = 3;
	public static int SORT_READERTYPE = 4;
	
	/**
	 * Our two possible discovery services.
	 */
	public static NetworkDiscoveryListenerService networkDiscoveryListenerService;
	public static SerialDiscoveryListenerService serialDiscoveryListenerService;

	/**
	 * If another DiscoveryListener wants callbacks.
	 * Set via setAuxDiscoveryListener().
	 */
	private static DiscoveryListener auxDiscoveryListener;
	
	/**
	 * The display list.
	 */
	private static JList	list;

	/**
	 * A hashable to store the DiscoveryItems and their mapped ReaderLabels. 
	 */
	private Hashtable labelTable;
	
	/**
	 * Our manual serial-rescan button.
	 */
	private JButton serialScanButton;

	/**
	 * Our network listener control button.
	 */
	private JButton networkScanButton;

	/**
	 * We need this little hack in the list to prevent unnecessary list
	 * renderings while we're rebuilding it.
	 */
	private boolean isAdjusting;
	
	/**
	 * If we want to prevent the addition or removal of readers
	 * from the list.
	 */
	private boolean isPaused;
	
	// popup for the currently selected reader
	private JPopupMenu popupMenu;
	private JMenuItem cliPopupItem;
	private JMenuItem taggridPopupItem;
	private JMenuItem readometerPopupItem;
	private JMenuItem taggridarPopupItem;
	private JMenuItem externalIOsPopupItem;
	private JMenuItem removeReaderPopupItem, removeAllReadersPopupItem;
	
	// launch button for the discovery app
	private JButton discoverWizardButton;
	
	// reader sort picker
	private JComboBox sortPicker;
	private int sortOrder = SORT_MACADDRESS;
	
	// we need access to the main window
	private GatewayWindow mainWindow;
	
	/**
	 * Create the reader list panel.  Note that this neither creates nor
	 * starts the discovery listener services.
	 */
	public ReaderList(GatewayWindow mainWindow)
	{
		super();
		this.mainWindow = mainWindow;
		
		setLayout(new BorderLayout());
		setOpaque(false);
		
		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,
				GridBagConstraints.NONE,new Insets(0,0,0,0),0,0);
		JLabel headerLabel = new JLabel("<html><font size='+1'>"+Messages.getString("ReaderList.KnownReaders"));
		
		// hook up the wizard button
		discoverWizardButton = new JButton(Messages.getString("ReaderList.Button.Discover"));
		discoverWizardButton.addActionListener(this);
		discoverWizardButton.setToolTipText(Messages.getString("ReaderList.ToolTip.HelpFindingReaders"));
		// add reader sort control
		String sortMenuLabels[] = new String[] {
    		Messages.getString("ReaderList.SortMenu.DiscoveryTime"), //disc order
    		Messages.getString("ReaderList.SortMenu.IPAddress"), //ip addy
    		Messages.getString("ReaderList.SortMenu.ReaderName"), //readername
    		Messages.getString("ReaderList.SortMenu.tMac"), //MAC
    		Messages.getString("ReaderList.SortMenu.ReaderType") //readerType
    	};
		sortPicker = new JComboBox(sortMenuLabels);
		sortPicker.setFont(PropertyPanel.smallFont);
		// set the initial selection from last saved setting
		sortOrder = Preferences.get(READERLIST_SORTORDER,0);
		sortPicker.setSelectedIndex(sortOrder);
		sortPicker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				ReaderList.this.sortOrder = sortPicker.getSelectedIndex();
				Preferences.set(READERLIST_SORTORDER,ReaderList.this.sortOrder);
				Preferences.write();
				generateList();
			}
		});
    	
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		headerPanel.add(discoverWizardButton,gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		headerPanel.add(headerLabel,gbc);
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		headerPanel.add(sortPicker,gbc);
		
		add(headerPanel,BorderLayout.NORTH);
	

		list = new JList();
		
		list.setCellRenderer(this);
		
		list.setOpaque(true);
		
		list.addMouseListener(this);

		// put our list in a scroll pane, just in case
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		add(scrollPane,BorderLayout.CENTER);
		
		// two control buttons; scan the serial ports for readers now, and
		// turn the network listener on/off
		JPanel buttonPanel = new JPanel(new GridLayout(1,2,0,0));
		add(buttonPanel,BorderLayout.SOUTH);

		serialScanButton = new JButton(Messages.getString("ReaderList.Button.RescanSerial"));
		serialScanButton.setFont(serialScanButton.getFont().deriveFont(Font.BOLD, 15));
		serialScanButton.addActionListener(this);
		serialScanButton.setToolTipText(Messages.getString("ReaderList.ToolTip.SerialScan"));
		// The button states come from the preferences before any service exists. The start methods
		// set them again later.
		setSerialEnabled(Preferences.get("SerialEnabled",true));
		buttonPanel.add(serialScanButton);
		
		networkScanButton = new JButton(Messages.getString("ReaderList.Button.StopListener"));
		networkScanButton.setFont(serialScanButton.getFont());
		networkScanButton.addActionListener(this);
		networkScanButton.setToolTipText(Messages.getString("ReaderList.ToolTip.ControlNetworkListener"));
		setListenerEnabled(Preferences.get("ListenerEnabled",true));
		buttonPanel.add(networkScanButton);
		
		isPaused = false;
		labelTable = new Hashtable();
		
		// This static list is replaced each time a ReaderList is built. The same holds for the
		// static list, so getList returns the most recently built one.
		MANUALLY_ADDED_READER_LIST=new Vector();
		File file=new File("manualreaders.txt");
		try{
			TextLineReader lineReader=new TextLineReader(file);
			String textLine="";
			String[] pieces, addressPieces;
			DiscoveryItem di;

			//read manual readers list into memory here
			do{
				textLine=lineReader.getNextLine();
				if(textLine!=null && !"".equals(textLine)){
					// Trimming happens after the empty check, so a line of only spaces becomes one
					// field and is skipped.
					textLine=textLine.trim();
					pieces=textLine.split("\t");
					if(pieces!=null && pieces.length==3){
						addressPieces=pieces[0].split(":");
						if(addressPieces!=null && addressPieces.length==2){
							di=new DiscoveryItem();
							di.setReaderAddress(addressPieces[0]);
							di.setCommandPort(addressPieces[1]);
							di.setConnection("Network");
							di.setReaderName(pieces[1]);
							di.setReaderType(pieces[2]);

							// default login
							di.setUsername("alien");
							di.setPassword("password");

							di.setDiscoveryMethod("Manual");
							System.out.println("Adding manual reader: "+di.toTerseString());
							MANUALLY_ADDED_READER_LIST.addElement(di);
						}
					}
				}
			}while(textLine!=null);
		}catch(FileNotFoundException e){
			//do nothing
		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println("Error trying to load the manual readers list.\n"+ex.getMessage());
		}
	}  // end of constructor
	
	/** these mouse listener methods manage the popup right-click menu */
	public void mouseReleased(MouseEvent event){
		showPopup(event);
		
		// handle left clicks on items here
		int index=list.locationToIndex(event.getPoint());
		if(index>=0){ // make sure it's selected in case of doubleclick
			list.setSelectedIndex(index);
			// handle double-clicks on left button
			if(event.getClickCount()==2){
				// After a readerName DoubleClick, bring up the CLI.
				mainWindow.setApplication(ApplicationManager.getApplication(Messages.getString("CommandLineApplication.PageTitle")));
				mainWindow.zoomToApplication();
			}
		}
		
		// other popup menu interaction is taken care of with the actionPerformed in the actionlistener interface
	}//end mouseReleased(event)
	
	public void mousePressed(MouseEvent event){
		showPopup(event);
	}
	
	public void mouseClicked(MouseEvent event){ }
	
	public void mouseEntered(MouseEvent event){ }
	public void mouseExited(MouseEvent event){ }
	
	/**
	 * The pop-up menu for selected readers.
	 * @param event the mouse event that triggered this
	 */
	private void showPopup(MouseEvent event){
		// rightclick popup menu here for each reader when clicked
		
		int selectedIndex=list.locationToIndex(event.getPoint());
		// The row under the pointer is selected on every press and release, even when no popup is
		// shown.
		boolean readerSelected=(selectedIndex>=0)?true:false;
		if(readerSelected){
			list.setSelectedIndex(selectedIndex);
		}

		// Both mousePressed and mouseReleased come here because the popup trigger is reported on
		// press on some platforms and on release on others.
		if(!event.isPopupTrigger()){
			return;
		}
		
		if(popupMenu==null){ // this is the first pass
			popupMenu=new JPopupMenu(Messages.getString("ReaderList.Popup.Title"));
			// start the CLI from this popup
			cliPopupItem=new JMenuItem(Messages.getString("ReaderList.Popup.Item.CLI"));
			cliPopupItem.setActionCommand("CLI");
			cliPopupItem.addActionListener(this);
			popupMenu.add(cliPopupItem);
			popupMenu.addSeparator();
			
			removeReaderPopupItem=new JMenuItem(Messages.getString("ReaderList.Popup.Item.Remove"));
			removeReaderPopupItem.setActionCommand("RemoveReader");
			removeReaderPopupItem.addActionListener(this);
			popupMenu.add(removeReaderPopupItem);
			removeAllReadersPopupItem=new JMenuItem(Messages.getString("ReaderList.Popup.Item.RemoveAll"));
			removeAllReadersPopupItem.setActionCommand("RemoveAll");
			removeAllReadersPopupItem.addActionListener(this);
			popupMenu.add(removeAllReadersPopupItem);
		}//end if first time
		
		
		// configure the menu, show it on the mouse
		cliPopupItem.setEnabled(readerSelected);
		removeReaderPopupItem.setEnabled(readerSelected);
		removeAllReadersPopupItem.setEnabled(readerSelected);
		popupMenu.show(this,event.getX(),event.getY());
	}//end showPopup()
	
	
	/**
	 * The main panel needs the list reference for accessing the item
	 * at rollover for the popup menu.
	 * @return the current list of reader labels
	 */
	public static JList getList(){ return list; }
	
	
	/**
	 * Start the network and serial discovery services.
	 */
	public void start(){
		// make sure we're live
		isPaused = false;
		list.requestFocus();
			
		generateList();
		startNetworkListener();
		startSerialListener();
	}
	
	public void stop(){
		stopSerialListener();
		stopNetworkListener();
	}
	
	public void stopNetworkListener(){
		if(networkDiscoveryListenerService!=null){
			networkDiscoveryListenerService.stopService();
		}
	}
	public void stopSerialListener(){
		if(serialDiscoveryListenerService!=null){
			serialDiscoveryListenerService.stopService();
		}
	}
	
	public void startSerialListener(){
		if(Preferences.get("SerialEnabled",true)){
			setSerialEnabled(true);

			// Start the serial discovery service
			try{
				// Only create the Serial Discovery listeners if needed
				if(serialDiscoveryListenerService==null){
					serialDiscoveryListenerService=new SerialDiscoveryListenerService();
					serialDiscoveryListenerService.setDiscoveryListener(this);
					serialDiscoveryListenerService.setActionListener(this);
				}

				serialDiscoveryRescan();
			} catch(AlienDiscoverySerialException adse){
				// serial ports could be missing from this OS
				serialDiscoveryListenerService=null;
				setSerialEnabled(false);
			}
		}else{
			setSerialEnabled(false);
		}
	}
	
	public void startNetworkListener(){
		// automatically turn the network listener on
		// Start the discovery listener service
		if(Preferences.get("ListenerEnabled",true)){
			setListenerEnabled(true);
			try{
				int listenerPort=Preferences.get("ListenerPort",3988);
				// A new service object is created on each call. If startService throws, the field
				// still holds that service, so toggleNetworkScan later retries it with
				// setListenerPort instead of building a new one.
				networkDiscoveryListenerService=
					new NetworkDiscoveryListenerService(listenerPort);
				networkDiscoveryListenerService.setDiscoveryListener(this);
				networkDiscoveryListenerService.startService();
				networkScanButton.setText(Messages.getString("ReaderList.Button.StopListener"));
			}catch(AlienDiscoverySocketException adse){
				// the port is already in use or otherwise unavailable
				networkScanButton.setText(Messages.getString("ReaderList.Button.StartListener"));
				GUIAlertBox.displayError(this,Messages.getString("ReaderList.Alert.StartNetworkDiscovery"),adse);
			}
		}else{
			setListenerEnabled(false);
		}
	}//end startNetworkListener

	
	
	/**
	 * Enable or disable the manual serial rescan button. 
	 * @param state boolean enabled/disabled
	 */
	private void setSerialEnabled(boolean state){
		serialScanButton.setEnabled(state);
		serialScanButton.setText(state?Messages.getString("ReaderList.Button.RescanSerial"):
			Messages.getString("ReaderList.Button.SerialNotAvailable"));	
	}
	
	/**
	 * Enable or disable the listener start/stop button. 
	 * @param state boolean enabled/disabled
	 */
	private void setListenerEnabled(boolean state){
		networkScanButton.setEnabled(state);
		networkScanButton.setText(state?Messages.getString("ReaderList.Button.StopListener"):
			Messages.getString("ReaderList.Button.ListenerNotAvailable"));	
	}
	
	
	/**
	 * A static method for registering a DiscoveryListener that wishes to
	 * receive discovery scan callbacks.
	 * @param listener a DiscoveryListener 
	 */
	public static void setAuxDiscoveryListener(DiscoveryListener listener){
		auxDiscoveryListener = listener;
	}
	
	
	/**
	 * @return boolean true if the readers list is paused
	 */
	public boolean isPaused(){
		return isPaused;
	}
	
	
	/**
	 * @param isPaused boolean to pause (true) or un-pause the reader list.
	 */ 
	public void setPaused(boolean isPaused){
		this.isPaused = isPaused;
		// In this class a pause only silences the appear and disappear sounds, and rebuilds still
		// run. Unpausing rebuilds once more.
		if (!isPaused) {
			generateList(); // catch up for interim changes
		}
	}
	
	
	/**
	 * @param discoveryItem reader to add to the list
	 */
	public static void addManualReader(DiscoveryItem discoveryItem){
		MANUALLY_ADDED_READER_LIST.addElement(discoveryItem);
	}
	
	
	/* Implement the DiscoveryListener interface */
	/**
	 * Callback for added reader; plays a sound unless paused, rebuilds the
	 * list and notifies the auxiliary listener.
	 */
	public void readerAdded(DiscoveryItem discoveryItem){
		if(!isPaused){
			SoundPlayer.playShortClip("readerAppear.wav");
		}
		generateList();
		if(auxDiscoveryListener!=null){
			auxDiscoveryListener.readerAdded(discoveryItem);
		}
	}//end readerAdded(DiscoveryItem)

	/**
	 * Callback for renewed reader, call all listeners but do not modify list,
	 * unless something has changed from the previous beat.
	 */
	public void readerRenewed(DiscoveryItem discoveryItem){
		// Only a heartbeat that changed something updates the cached label and rebuilds the list.
		// Unchanged beats reach the auxiliary listener alone.
		if(discoveryItem.isUpdated){
			ReaderLabel readerLabel=(ReaderLabel)labelTable.get(discoveryItem.toKey());
			if(readerLabel!=null){
				readerLabel.setDiscoveryItem(discoveryItem);
			}
			generateList();
		}
		if (auxDiscoveryListener != null){
			auxDiscoveryListener.readerRenewed(discoveryItem);
		}
	}//end readerRenewed(DiscoveryItem)

	
	/**
	 * Callback for removed reader; plays a sound unless paused, updates the
	 * manual readers list, rebuilds the list and notifies the auxiliary listener.
	 */
	public void readerRemoved(DiscoveryItem discoveryItem){
		if(!isPaused){
			SoundPlayer.playShortClip("readerDisappear.wav");
		}
		labelTable.remove(discoveryItem.toKey());
		
		// see if it's a manual reader
		int existingManualEntryIndex = MANUALLY_ADDED_READER_LIST.indexOf(discoveryItem);
		// A manual entry that has been replaced by a network item is turned back into a Manual
		// entry and kept, so a manually added reader stays listed after its heartbeats stop. Only
		// an entry that was already Manual is taken off the list, and the file is rewritten.
		if(existingManualEntryIndex != -1){
			DiscoveryItem existingManualEntry=(DiscoveryItem)MANUALLY_ADDED_READER_LIST.get(existingManualEntryIndex);
			
			// only change the discoverymethod if it's not already manual;
			// if it's not from Network or Serial, then it's already set to Manual
			if(!existingManualEntry.getDiscoveryMethod().equals("Manual")){
				existingManualEntry.setDiscoveryMethod("Manual");
				MANUALLY_ADDED_READER_LIST.set(existingManualEntryIndex,existingManualEntry);
			}else{ // the reader was Manual and is now gone, so take it off the list
				MANUALLY_ADDED_READER_LIST.remove(existingManualEntryIndex);
				saveManualReadersList();
			}
		}

		generateList();
		if (auxDiscoveryListener != null){
			auxDiscoveryListener.readerRemoved(discoveryItem);
		}
	}//end readerRemoved(DiscoveryItem)
	
	
	/**
	 * Rebuild the list of known readers from the two discovery services
	 * and the manually-added readers.
	 */
	public synchronized void generateList(){
		
		//remember the selection
		DiscoveryItem selectedObject = (DiscoveryItem) list.getSelectedValue();
		int selectedIndex = list.getSelectedIndex();
		
		ArrayList items = new ArrayList();
		
		
		/* First, add the sorted serial discoveries. */
		if(serialDiscoveryListenerService!=null){
			DiscoveryItem[] serialItems = serialDiscoveryListenerService.getDiscoveryItems();
			if(serialItems!=null){
			
    			if (sortOrder == SORT_HEARTBEAT) {
    				Arrays.sort(serialItems, new FirstHeartbeatComparator());
    			} else if (sortOrder == SORT_ADDRESS) {
    				Arrays.sort(serialItems, new ReaderAddressComparator());
    			} else if (sortOrder == SORT_READERTYPE) {
    				Arrays.sort(serialItems, new ReaderTypeComparator());
    			} else if (sortOrder == SORT_READERNAME) {
    				Arrays.sort(serialItems, new ReaderNameComparator());
    			} else if (sortOrder == SORT_MACADDRESS) {
    				Arrays.sort(serialItems, new MACAddressComparator());
    			}
    			
				for(int i=0;i<serialItems.length;i++){
					items.add(serialItems[i]);
				}
			}
		}//end serial
		
		
		/* Add the network discoveries, sort, and filter out manually-added readers. */
		if(networkDiscoveryListenerService!=null){
			DiscoveryItem[] networkItems = networkDiscoveryListenerService.getDiscoveryItems();

			if(networkItems!=null){
    			if (sortOrder == SORT_HEARTBEAT) {
    				Arrays.sort(networkItems, new FirstHeartbeatComparator());
    			} else if (sortOrder == SORT_ADDRESS) {
    				Arrays.sort(networkItems, new ReaderAddressComparator());
    			} else if (sortOrder == SORT_READERTYPE) {
    				Arrays.sort(networkItems, new ReaderTypeComparator());
    			} else if (sortOrder == SORT_READERNAME) {
    				Arrays.sort(networkItems, new ReaderNameComparator());
    			} else if (sortOrder == SORT_MACADDRESS) {
    				Arrays.sort(networkItems, new MACAddressComparator());
    			}
				for(int i=0;i<networkItems.length;i++){
					// A network item that matches a manual entry is not added here; it replaces
					// that entry in the manual list, so the reader is shown once, through the
					// manual loop below, with its live network data. The old entry's cached label
					// is dropped so the renderer builds a fresh one for the new object.
					int existingManualDIIndex = MANUALLY_ADDED_READER_LIST.indexOf(networkItems[i]);
					if(existingManualDIIndex == -1){
						items.add(networkItems[i]);
					}else{
						DiscoveryItem existingManualDI=(DiscoveryItem)MANUALLY_ADDED_READER_LIST.get(existingManualDIIndex);
						labelTable.remove(existingManualDI.toKey());
						MANUALLY_ADDED_READER_LIST.set(existingManualDIIndex,networkItems[i]);
					}
				}
			}
		}//end network
		 
		
		for(int i=0; i<MANUALLY_ADDED_READER_LIST.size(); i++){
			items.add(MANUALLY_ADDED_READER_LIST.elementAt(i));
		}

		
		//a selected reader that is gone is deselected while its listeners still hear of it
		if(selectedObject!=null && !items.contains(selectedObject))
			list.clearSelection();
		
		// prevent paint callbacks:
		isAdjusting = true;
		
		list.removeAll();
		list.setListData(items.toArray());
		
		//restore the selected item after sorting
		if(selectedObject!=null){
			list.setSelectedValue(selectedObject, true);
		}
	
		isAdjusting = false;
		
		
		//if the item deleted was last on list, select the new last item
		if(list.getSelectedIndex()<0){
			if(selectedIndex<0 || selectedIndex>=items.size()){
				selectedIndex = items.size()-1;
			}
			if(selectedIndex>=0 && items.size()>0){
				list.setSelectedIndex(selectedIndex);
			}else{
				list.clearSelection();
			}
		}
		
		//Make the tree aligned correctly now.
		Utilities.layoutTree(list);
	}//end generateList()
	
	
	/**
	 * Write the manual readers list to file.
	 */
	private void saveManualReadersList(){
		FileWriter fileWriter=null;
		try{
			// The file is overwritten, not appended to. On a write error only a message is
			// printed, and the list in memory is left unchanged.
			fileWriter=new FileWriter(new File("manualreaders.txt"),false);
			DiscoveryItem item;
			StringBuffer line;
			for(int i=0; i<MANUALLY_ADDED_READER_LIST.size(); i++){
				item=(DiscoveryItem)MANUALLY_ADDED_READER_LIST.get(i);
				
				line=new StringBuffer();
				// This writes the same tab-separated layout the constructor reads back.
				line.append(item.getReaderAddress()).append(":").append(item.getCommandPort()).append("\t");
				line.append(item.getReaderName()).append("\t");
				line.append(item.getReaderType()).append(GatewayUtils.nl);

				fileWriter.write(line.toString());
			}
		}catch(IOException ioe){
			System.out.println("Couldn't open manualreaders.txt.");
		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println("Error trying to write to the manualreaders.txt.\n"+ex.getMessage());
		}finally{
			if(fileWriter!=null){
				try{
					fileWriter.close();
				}catch(IOException ie){}
			}
		}
	}//end saveManualReadersList()

	
	/**
	 * Export this attribute for synchronizing the selection with popup menu
	 * mouseover.  Important.
	 * @return true if the list model is changing (rebuilding data)
	 */
	public boolean isAdjusting(){
		return isAdjusting;
	}

	
	/* Implement the ListCellRenderer interface */
	
	public Component getListCellRendererComponent(JList jlist, Object value,
			int index, boolean isSelected, boolean cellHasFocus){
		//get the associated ReaderLabel for this item; note the index is ignored
		DiscoveryItem discoveryItem=(DiscoveryItem)value;
		ReaderLabel readerLabel=(ReaderLabel)labelTable.get(discoveryItem.toKey());
		if(readerLabel==null){
			readerLabel=new ReaderLabel();
			readerLabel.setDiscoveryItem(discoveryItem);
			labelTable.put(discoveryItem.toKey(),readerLabel);
		}

		// highlight the selection
		readerLabel.setSelected(isSelected);
		
		return readerLabel;
	}//end getListCellRendererComponent

	/* Implement the ActionListener interface */

	/**
	 * Attached to the discover, control and popup buttons.
	 * @param event an ActionEvent
	 */
	public void actionPerformed(ActionEvent event){
		// popup menu commands
		if(event.getActionCommand().equals("CLI")){
			mainWindow.setApplication(ApplicationManager.getApplication(Messages.getString("CommandLineApplication.PageTitle")));
			mainWindow.zoomToApplication();
		}
		
		if(event.getActionCommand().equals("TagGrid")){
			mainWindow.setApplication(ApplicationManager.getApplication(Messages.getString("HALInventoryApplication.Title")));
			mainWindow.zoomToApplication();
		}
		
		if(event.getActionCommand().equals("Readometer")){
			mainWindow.setApplication(ApplicationManager.getApplication(Messages.getString("TagTestPanel.Title")));
			mainWindow.zoomToApplication();
		}
		
		if(event.getActionCommand().equals("ExternalIOs")){
			mainWindow.setApplication(ApplicationManager.getApplication(Messages.getString("ExternalIOApplication.Title")));
			mainWindow.zoomToApplication();
		}
		
		if(event.getActionCommand().equals("RemoveReader")){
			DiscoveryItem discoveryItem=(DiscoveryItem)list.getSelectedValue();
			if(discoveryItem!=null){
				// Items loaded from manualreaders.txt carry connection "Network", so they take
				// this branch. The Manual branch is reached only when the connection is neither
				// Network nor Serial.
				if(discoveryItem.getConnection().equals("Network")){
					if(networkDiscoveryListenerService!=null){
						networkDiscoveryListenerService.discoveryItemExpired(discoveryItem);
					}
				}else if(discoveryItem.getConnection().equals("Serial")){
					if(serialDiscoveryListenerService!=null){
						serialDiscoveryListenerService.discoveryItemExpired(discoveryItem);
					}
				}else if(discoveryItem.getDiscoveryMethod().equals("Manual")){
					readerRemoved(discoveryItem);
				}
			}
		}// end if remove reader
		
		if(event.getActionCommand().equals("RemoveAll")){
			// The manual list is emptied and saved before the services expire their items, so any
			// removal callbacks find no manual entries to revert or keep.
			MANUALLY_ADDED_READER_LIST=new Vector();
			saveManualReadersList();
			
			if(networkDiscoveryListenerService!=null){
				networkDiscoveryListenerService.allDiscoveryItemsExpired();
			}
			if(serialDiscoveryListenerService!=null){
				serialDiscoveryListenerService.allDiscoveryItemsExpired();
			}
			generateList();
			// The reader in ReaderManager is set to null after the list has been cleared.
			ReaderManager.setReader(null,null);
		}
		
		// Source checks follow the command checks, so a button event is matched by its source. The
		// serial and network buttons return at once.
		if (event.getSource() == discoverWizardButton){
			// turn on the discovery wizard from main window
			mainWindow.setApplication(ApplicationManager.getApplication(Messages.getString("DiscoveryWizardApplication.Title")));
			mainWindow.zoomToApplication();
		}

		if (event.getSource() == serialScanButton){
			serialDiscoveryRescan();
			return;
		}

		if(event.getSource() == networkScanButton){
			toggleNetworkScan();
			return;
		}
		
		if(event.getSource() instanceof SerialDiscoveryListenerService){
			// event IDs sent by the SerialDiscoveryListenerService
			// a serial port scan is in progress
			if(event.getID()==1){
				serialScanButton.setText(
						new StringBuffer(String.valueOf(Messages.getString("ReaderList.Button.Scanning")))
							.append(event.getActionCommand()).toString()
						);
			}

			// the port is busy; flash the button
			if(event.getID()==3){
				// This flashes the button three times, with 500 ms dark and 500 ms red each time.
				// The calling thread is blocked for about 3 seconds.
				for(int i=0; i<3; i++){
					serialScanButton.setBackground(null);
					serialScanButton.setText(
							new StringBuffer(String.valueOf(event.getActionCommand()))
								.append(Messages.getString("ReaderList.Button.Busy")).toString()
							);
					try{
						Thread.sleep(500);
					}catch(InterruptedException ie){}
					serialScanButton.setBackground(new Color(150,0,0));
					try{
						Thread.sleep(500);
					}catch(InterruptedException ie){}
				}
			}

			// the SerialDiscoveryListenerService has ended completely
			if(event.getID()==2){
				serialScanButton.setSelected(false);
				serialScanButton.setBackground(Color.black);
				serialScanButton.setText(Messages.getString("ReaderList.Button.RescanSerial"));
			}
			
		}// end if from serialListenerService
		
	}//end actionPerformed()
	
	
	public void serialDiscoveryRescan(){
		if(serialDiscoveryListenerService==null){
			return;
		}

		// This acts as a toggle. A running scan is stopped, and nothing new is started on that
		// click.
		if(serialDiscoveryListenerService.isRunning()){
			serialDiscoveryListenerService.stopService();
			return;
		}
		
		serialScanButton.setSelected(true);
		serialScanButton.setBackground(new Color(150,0,0));
		if(Preferences.get("ScanAllSerialPorts",true)){
			serialDiscoveryListenerService.setSerialPortList("");
		}else{
			String portList=Preferences.get("SelectedSerialPorts","");
			serialDiscoveryListenerService.setSerialPortList(portList);
		}
		serialDiscoveryListenerService.setSerialBaudRate(ReaderManager.fetchSerialBaudPreference());
		serialDiscoveryListenerService.startService();
	}//end serialDiscoveryRescan()

	
	/**
	 * If the network discovery service is on, toggle it off.  If it's off,
	 * try to start the listener.
	 */
	private void toggleNetworkScan(){
		// check for "first" discovery scan
		if(networkDiscoveryListenerService==null){
			startNetworkListener();
			return;
		}//end check for first scan

		if(networkDiscoveryListenerService.isRunning()){
			networkDiscoveryListenerService.stopService();
			networkScanButton.setText(Messages.getString("ReaderList.Button.StartListener"));
		}else{
			try{
				int listenerPort=Preferences.get("ListenerPort",3988);
				
				networkDiscoveryListenerService.setListenerPort(listenerPort);
				networkDiscoveryListenerService.startService();
				networkScanButton.setText(Messages.getString("ReaderList.Button.StopListener"));
			}catch(AlienDiscoverySocketException ex){
				networkScanButton.setText(Messages.getString("ReaderList.Button.StartListener"));
				GUIAlertBox.displayError(this,Messages.getString("ReaderList.Alert.StartNetworkDiscoveryService"),ex);
			}
		}//end stop or start scanning
	}//end toggleNetworkScan()
	
	
	/**
	 * A comparator class for comparing reader addresses "1.2.3.4" in an
	 * intelligent way.
	 */
	class ReaderAddressComparator implements Comparator{
		public int compare(Object object, Object object1){
			// object, object1, are DiscoveryItems
			if(object instanceof DiscoveryItem && object1 instanceof DiscoveryItem){
				String address1 = ((DiscoveryItem)object).getReaderAddress();
				String address2 = ((DiscoveryItem)object1).getReaderAddress();
				
				String[] ip1=address1.split("\\.");
				String[] ip2=address2.split("\\.");
				
				try{
					for(int i=0;i<Math.min(ip1.length, ip2.length);i++){
						// if less
						if(Integer.parseInt(ip1[i])<Integer.parseInt(ip2[i])){
							return -1;
						/* if greater */
						}else if(Integer.parseInt(ip1[i])>Integer.parseInt(ip2[i])){
							return 1;
						/* else equal so far */
						}
					}
					return 0;
				}catch(NumberFormatException nfe){
					// one of the address is a DNS name
					return address1.compareTo(address2);
				}//end catch
			}//end check for two DiscoveryItems
			
			// there was some other problem
			return 0;
		}//end compare()
		public boolean equals(Object object){
			return super.equals(object);
		}
	}//end ReaderAddressComparator()
	
	
	class FirstHeartbeatComparator implements Comparator{
		public int compare(Object object, Object object1){
			// object, object1, are DiscoveryItems
			if(object instanceof DiscoveryItem && object1 instanceof DiscoveryItem){
				long firstHeartbeat1 = ((DiscoveryItem)object).getFirstHeartbeat();
				long firstHeartbeat2 = ((DiscoveryItem)object1).getFirstHeartbeat();
				// The earliest first heartbeat sorts first.
				if(firstHeartbeat1<firstHeartbeat2){
					return -1;	
				}else if(firstHeartbeat1>firstHeartbeat2){
					return 1;
				}
			}
			return 0;
		}//end compare
		
		public boolean equals(Object object){
			return super.equals(object);
		}
	}//end FirstHeartbeatComparator()
	
	
	class ReaderTypeComparator implements Comparator{
		public int compare(Object object, Object object1){
			// object, object1, are DiscoveryItems
			if(object instanceof DiscoveryItem && object1 instanceof DiscoveryItem){
				String readerType1 = ((DiscoveryItem)object).getReaderType();
				String readerType2 = ((DiscoveryItem)object1).getReaderType();
 				return(readerType1.compareTo(readerType2));
			}
			return 0;
		}//end compare
		
		public boolean equals(Object object){
			return super.equals(object);
		}
	}//end ReaderTypeComparator()
	
	
	class ReaderNameComparator implements Comparator{
		public int compare(Object object, Object object1){
			// object, object1, are DiscoveryItems
			if(object instanceof DiscoveryItem && object1 instanceof DiscoveryItem){
				String readerName1 = ((DiscoveryItem)object).getReaderName();
				String readerName2 = ((DiscoveryItem)object1).getReaderName();
 				return(readerName1.compareTo(readerName2));
			}
			return 0;
		}//end compare
		
		public boolean equals(Object object){
			return super.equals(object);
		}
	}//end ReaderNameComparator()
	

	class MACAddressComparator implements Comparator{
		public int compare(Object object, Object object1){
			// object, object1, are DiscoveryItems
			if(object instanceof DiscoveryItem && object1 instanceof DiscoveryItem){
				String address1 = ((DiscoveryItem)object).getReaderMACAddress();
				String address2 = ((DiscoveryItem)object1).getReaderMACAddress();
 				// String.valueOf lets a missing MAC address compare as the text "null" instead of
 				// failing.
 				return(String.valueOf(address1).compareTo(String.valueOf(address2)));
			}
			return 0;
		}//end compare
		
		public boolean equals(Object object){
			return super.equals(object);
		}
	}//end MACAddressComparator()
	
}//end class ReaderList()
