/*
 * Builds and drives the main gateway window: a menu card holding a discovered-reader list and a
 * column of application buttons, plus one card per installed application, all switched through a
 * card layout. Construction installs the preference panes, then the applications, then the log
 * file. initPreDisplay restores saved bounds, and initPostDisplay loads sounds and starts
 * discovery. Selecting a reader runs valueChanged, which hands it to ReaderManager and shows only
 * the buttons whose reader level the selection satisfies. Pressing a button logs in, tests the
 * connection, animates the frame to the application's size and shows its card; closing returns to
 * the menu and restores the saved bounds.
 */
package com.pribezo.enterpriseGateway;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.swing_ext.GUIApplicationWindow;
import com.pribezo.core.swing_ext.GUIHelp;
import com.pribezo.core.swing_ext.GUIPreferencesWindow;
import com.pribezo.core.util.Preferences;
import com.pribezo.core.util.SoundPlayer;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseGateway.cli.TCPListenerWindow;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.discovery.ReaderList;
import com.pribezo.enterpriseGateway.engineering.SerialPortManager;
import com.pribezo.enterpriseGateway.inventory.TagSurveyWindow;
import com.pribezo.enterpriseGateway.preferences.PreferencesAcquire;
import com.pribezo.enterpriseGateway.preferences.PreferencesColors;
import com.pribezo.enterpriseGateway.preferences.PreferencesData;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseGateway.preferences.PreferencesListener;
import com.pribezo.enterpriseGateway.preferences.PreferencesMemory;
import com.pribezo.enterpriseGateway.preferences.PreferencesOptimize;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * The window is its own listener for reader-list selections, button and menu actions, and mouse
 * events on the application button panel, where every mouse handler does nothing.
 */
public class GatewayWindow extends GUIApplicationWindow implements ListSelectionListener, ActionListener, MouseListener {
	/**
	 * Card name of the reader menu; application cards are keyed by their application names
	 * instead.
	 */
	private static final String MENU_APPLICATION_NAME = "MenuApplication";
	/**
	 * Preference keys whose stored values are ORed into the two debug flags.
	 */
	private static final String IN_HOUSE_DEBUG = "InHouseDebug";
	private static final String IN_FIELD_DEBUG = "InFieldDebug";
	
	private CardLayout cardLayout;
	private JPanel mainAppPanel;
	private ReaderList readerList;
	/**
	 * The list's preferred width adds 10 to this value; the height of 10 is ignored because
	 * BorderLayout stretches the east region vertically.
	 */
	public static int readerListWidth = 400;
	private JPanel applicationButtonPanel;
	private TCPListenerWindow tcpListenerWindow;
	private TagSurveyWindow tagSurveyWindow;
	private SerialPortManager serialManagementWindow;
	private ApplicationPanel application;
	/**
	 * A true value set before initPreDisplay stays true, because the preference can only add to
	 * it.
	 */
	public boolean isInFieldDebug = false;
	/**
	 * Read from preferences in the constructor; when true it changes the log file name and cuts
	 * 200 pixels from full-screen application height.
	 */
	public boolean isInHouseDebug = false;
	
/**
 * Small and medium frame sizes, used when an application's preferred window size is 0 or 1.
 */
private int MIN_WIDTH = 790;
private int MIN_HEIGHT= 590;
private int MED_WIDTH = 1024;
private int MED_HEIGHT= 768;
/**
 * Menu-window bounds, first centered on screen: on a 1920x1080 screen, width 810 gives
 * x=(1920-810)/2=555 and y=(1080-590)/2=245. initPreDisplay replaces them with saved bounds,
 * zoomToApplication refreshes them before resizing, and displayWindow and zoomToReaderMenu read
 * them back.
 */
private int windowWidth = MIN_WIDTH+20;
private int windowHeight= MIN_HEIGHT;
private int windowX = (Toolkit.getDefaultToolkit().getScreenSize().width-windowWidth)/2;
private int windowY = (Toolkit.getDefaultToolkit().getScreenSize().height-windowHeight)/2;
private Color bgColor = Color.black;

/**
 * This constructor should only be called once.
 */
public GatewayWindow() {
	// Modify the main panel.
	this.getMainPanel().setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
	// Hides the container two levels above the inherited OK button, so that button and whatever
	// shares its container are not shown.
	this.getOKButton().getParent().getParent().setVisible(false);

	
	// Now set up the main panel with a card layout for choosing the application.
	this.getMainPanel().setLayout(new BorderLayout());
	// The center holds a card layout; the menu card and each application card are added under
	// their names and switched with cardLayout.show.
	mainAppPanel = new JPanel();
	this.getMainPanel().add(mainAppPanel, BorderLayout.CENTER);
	cardLayout = new CardLayout();
	mainAppPanel.setLayout(cardLayout);

	// Add the container panels for each application.
	mainAppPanel.add(createReaderPanel(), MENU_APPLICATION_NAME);

	// Preferences need to install before applications because they can contol
	// what applications look like.
	GUIPreferencesWindow.removePreferences();
	// removePreferences clears the registry first, so only these seven panes are registered; two
	// of them are given this window.
	GUIPreferencesWindow.addPreference(new PreferencesMemory());
	GUIPreferencesWindow.addPreference(new PreferencesOptimize());
	GUIPreferencesWindow.addPreference(new PreferencesListener(this));
	GUIPreferencesWindow.addPreference(new PreferencesData());
	GUIPreferencesWindow.addPreference(new PreferencesAcquire());
	GUIPreferencesWindow.addPreference(new PreferencesColors());
	GUIPreferencesWindow.addPreference(new PreferencesEffects(this));
	
	// Now install the applications.
	installApplications();
	
	// Set a property change listener so that when a user
	// tabs into or clicks in a text field, the contents
	// of the text field is highlighted.
	KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
			new PropertyChangeListener()
			{
			    // The listener sits on the current keyboard focus manager, so it sees focus
			    // changes anywhere in the application. When focus lands on a text field or text
			    // area, all of its text is selected so typing replaces it.
			    public void propertyChange(final PropertyChangeEvent e)
			    {
			        if ("focusOwner".equals(e.getPropertyName()))
			        {
			        	if(e.getNewValue() instanceof JTextField) {
			        		final JTextComponent textField = (JTextField)e.getNewValue();
			        		textField.selectAll();
			        	} else if(e.getNewValue() instanceof JTextArea) {
			        		final JTextComponent textField = (JTextArea)e.getNewValue();
			        		textField.selectAll();
			        	}
			        }
			    }
			}
		);
	
	// The preference defaults to false when absent, and the OR keeps a value that is already true.
	isInHouseDebug = isInHouseDebug || Preferences.get(IN_HOUSE_DEBUG, false);

	// Default log name. In-house debug replaces it, then setOutputLogFile applies the chosen name
	// and write persists the preferences.
	Preferences.set("OutputLogFile", "output.txt");
	
	if (isInHouseDebug)
		Preferences.set("OutputLogFile", GatewayUtils.mt);
	Preferences.setOutputLogFile();
	Preferences.write();
	System.out.println(GatewayUtils.nl+Messages.getString("GatewayWindow.AlienRFIDGateway")+"v2.26.05"+Messages.getString("GatewayWindow.IsStartingUp")+new Date());
	System.out.println("In House Debugging is "+isInHouseDebug);
	}

	public void createMenuBar() {
		// valueChanged later looks up Applications items on this menu bar, and initPreDisplay
		// toggles its debug item.
		GatewayMenuBar menuBar = new GatewayMenuBar();
		this.setMenuBar(menuBar);
	}

	// The initial menu panel: the reader list on the right, the application
	// buttons on the left.
	private Component createReaderPanel() {
		// The reader menu is itself an ApplicationPanel and becomes the first card.
		ApplicationPanel readerPanel = new ApplicationPanel();
		readerPanel.setLayout(new BorderLayout());
		{
			readerList = new ReaderList(this);
			readerList.setPreferredSize(new Dimension(readerListWidth+10,10));
			// Listens on the list that ReaderList exposes statically, so every selection change
			// there reaches valueChanged.
			ReaderList.getList().addListSelectionListener(this);
			readerPanel.add(readerList, BorderLayout.EAST);
		}

		readerPanel.add(createAppButtonPanel(), BorderLayout.WEST);

		return readerPanel;
	}

	private Component createAppButtonPanel() {
		JPanel panel = new JPanel();
		panel.addMouseListener(this);
		panel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());
		panel.add(createTitlePanel(), BorderLayout.NORTH);
		panel.add(createButtonPanel(), BorderLayout.CENTER);
		
		return panel;
	}

	private Component createTitlePanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);

		Image image = Utilities.getImage(this, "icons", "alien_small.gif");
		JLabel label = new JLabel(new ImageIcon(image));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(label);

		String text = "<html><big>"+Messages.getString("GatewayWindow.AlienRFIDGateway");
		text += "</big>";
		JLabel label1 = new JLabel(text);
		label1.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(label1);

		return panel;
	}

	private Component createInstructionPanel() {
		StringBuffer buffer = new StringBuffer("<html>");
		buffer.append(Messages.getString("GatewayWindow.InstructionsA1"));
		buffer.append(Messages.getString("GatewayWindow.InstructionsA2"));
		buffer.append(Messages.getString("GatewayWindow.InstructionsA3"));
		buffer.append(Messages.getString("GatewayWindow.InstructionsA4"));
		buffer.append(Messages.getString("GatewayWindow.InstructionsA5"));
		buffer.append(Messages.getString("GatewayWindow.InstructionsA6"));
		buffer.append("<br><br>");
		buffer.append(Messages.getString("GatewayWindow.InstructionsB1"));
		buffer.append(Messages.getString("GatewayWindow.InstructionsB2"));
		buffer.append("<br><br>");
		buffer.append(Messages.getString("GatewayWindow.InstructionsC1"));
		buffer.append(Messages.getString("GatewayWindow.InstructionsC2"));
		buffer.append("</html>");
		JLabel label = new JLabel(buffer.toString());
		label.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 13));
		JPanel panel = new JPanel();
		label.setPreferredSize(new Dimension(470,220));
		panel.add(label);
		panel.setOpaque(false);
		return panel;
	}

	private Component createButtonPanel() {
		applicationButtonPanel = new JPanel();
			applicationButtonPanel.setOpaque(false);
		// Zero rows and one column: buttons stack vertically in install order with 5-pixel gaps.
		applicationButtonPanel.setLayout(new GridLayout(0, 1, 5, 5));
		return applicationButtonPanel;
	}

	public void installApplications() {
		// Set first, so the manager already holds this window before any application is installed.
		ApplicationManager.mainWindow = this;

		// Build each application.
		boolean enableRanger = Preferences.get("TagRanger", false);
		// Either of the two preference keys enables the surveyor.
		boolean enableSurveyor = Preferences.get("TagSurveyor", false) || Preferences.get("Tagulator", false);
		
		// Call order fixes the button order in the one-column grid. Entries passed false still get
		// a card but no button.
		installApplication("com.pribezo.enterpriseGateway.inventory.HALInventoryApplication", true, "TagGrid_on.gif");
		installApplication("com.pribezo.enterpriseGateway.cli.CommandLineApplication", true,"CLI.gif");
			installApplication("com.pribezo.enterpriseGateway.programming.ProgrammingApplication", true, "Programmer.gif");
		installApplication("com.pribezo.enterpriseGateway.tagTest.TagTestPanel", true, "Readometer_on.gif");
		installApplication("com.pribezo.enterpriseGateway.inventory.TagGridarApplication", true,"TagGridar.gif");
		installApplication("com.pribezo.enterpriseGateway.inventory.SmartShelfInventoryApplication", false);
		if(enableRanger) {
			installApplication("com.pribezo.enterpriseGateway.ranger.RangerApplication", true, "TagGridar.gif");
		}
		
		if(enableSurveyor) {
			installApplication("com.pribezo.enterpriseGateway.inventory.TagSurveyorApplication", true, "TagSurveyor.gif");
		}
		
		installApplication("com.pribezo.enterpriseGateway.engineering.ExternalIOApplication", false);
		installApplication("com.pribezo.enterpriseGateway.profiler.ProfilerApplication", false);
		installApplication("com.pribezo.enterpriseGateway.engineering.GoNoGoApplication", false);

		installApplication("com.pribezo.enterpriseGateway.discovery.DiscoveryWizardApplication", false);
		installApplication("com.pribezo.enterpriseGateway.tagCollections.TagCollectionWizardApplication", false);
		installApplication("com.pribezo.enterpriseGateway.tagCollections.ImageScalingWizardApplication", false);
			installApplication("com.pribezo.enterpriseGateway.cli.UpgradeWizardApplication", false);
	}

	public void installApplication(String applicationClassName, boolean addButton, String imageFileName) {
		// Make the application panel.
		ApplicationPanel application = ApplicationManager.installApplication(applicationClassName);
		// When the manager returns null for a class, nothing is added: no button and no card.
		if (application == null) {
			return;
		}

		// Make a button for it and add it to the container.
		if (addButton) {
			// No action command is set, so Swing reports the button text, which is the application
			// name, as the command; actionPerformed looks that name up.
			JButton button = new JButton(application.getName());
			if(imageFileName != null) {
				ImageIcon icon = new ImageIcon(Utilities.getImage(this, "icons", imageFileName));
					JLabel jlabelIcon = new JLabel(icon);
						// With an image, the button gets a BorderLayout and the icon label sits on
						// its west edge.
						button.setLayout(new BorderLayout());
						button.add(jlabelIcon, BorderLayout.WEST);
			}
			button.addActionListener(this);
			button.setName(application.getName());
			button.setToolTipText(application.getTooltip());
			button.setFont(PropertyPanel.bigBoldFont);
			applicationButtonPanel.add(button);
			// Applications that need a reader stay hidden until one is selected.
			if (application.getReaderLevel() != 0) {
				// Level 0 buttons stay visible; every other button waits for valueChanged to show
				// it once a selection qualifies.
				button.setEnabled(false);
				button.setVisible(false);
			}
		}

		// Add the panel to the card layout.
		mainAppPanel.add(application, application.getName());
	}
	
	public void installApplication(String applicationClassName, boolean addButton) {
		// Same install, with no icon on the button.
		installApplication(applicationClassName, addButton, null);
	}

	/**
	 * Null while the reader menu is shown; set by actionPerformed and cleared on leaving an
	 * application.
	 */
	public ApplicationPanel getApplication() {
		return application;
	}

	public void setApplication(ApplicationPanel app) {
		application = app;
	}

	public void initPreDisplay() {
		// The preference can only switch field debug on, and the debug menu item follows the
		// result.
		isInFieldDebug = isInFieldDebug || Preferences.get(IN_FIELD_DEBUG, false);
		System.out.println("In Field Debugging is "+isInFieldDebug);
		GatewayMenuBar.DEBUG_MENU_ITEM.setVisible(isInFieldDebug);

		// Restore the saved window bounds, pulled back onto the screen.
		Rectangle r = new Rectangle(windowX, windowY, windowWidth, windowHeight);
		// Saved bounds replace the default when present; otherwise the default rectangle comes
		// back.
		r = Preferences.get("MainWindow", r);
		int maxX = Toolkit.getDefaultToolkit().getScreenSize().width;
		int maxY = Toolkit.getDefaultToolkit().getScreenSize().height;
		surpriseMe:{
			// If the right edge passes the screen width, the rectangle shifts left by the
			// overflow: x=1200 with width 810 on a 1920 screen gives an edge of 2010, so it moves
			// 90 to x=1110.
			int x=(int)(r.getX()+r.getWidth());
			if(x>maxX) {
				r.translate(maxX-x, 0);
			}
		}
		surpriseMe:{
			// The same shift is applied vertically when the bottom edge passes the screen height.
			int y=(int)(r.getY()+r.getHeight());
			if(y>maxY) {
				r.translate(0, maxY-y);
			}
		}
		// Negative origins are clamped to 0 after the shift, so a rectangle wider than the screen
		// ends at x=0 with its width unchanged.
		windowX=(int)Math.max(r.getX(),0);
		windowY=(int)Math.max(r.getY(),0);
		windowWidth=(int)r.getWidth();
		windowHeight=(int)r.getHeight();
	}
	
	public void initPostDisplay() {
		// A busy cursor covers the data loading and clip loading below.
		Utilities.setMouseBusy(this);

		PreferencesData.initTagCollectionData(this);
		PreferencesData.initProfileData(this);
	
		try {
			// All clips share one try, so the first failure skips the remaining clips and shows a
			// single error. zoomTo later plays zoom.wav.
			SoundPlayer.init(this, "audio", "disappear.wav");
			SoundPlayer.init(this, "audio", "appear.wav");
			SoundPlayer.init(this, "audio", "appear.au");
			SoundPlayer.init(this, "audio", "readerDisappear.wav");
			SoundPlayer.init(this, "audio", "readerAppear.wav");     
			SoundPlayer.init(this, "audio", "zoom.wav");
		} catch(Exception e) {
			GUIAlertBox.displayError(this, Messages.getString("GatewayWindow.Alert.ErrorInitializeAudioClips"), e);
		}
		Utilities.setMouseNormal(this);
		
		// Discovery starts last, once data and sounds are ready.
		readerList.start(); // for autodiscovery
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	// Handle the menu bar
	public void actionPerformed(ActionEvent e) {
		// The base class handles its own commands first; the busy cursor then covers the dispatch
		// below.
		super.actionPerformed(e);
		Utilities.setMouseBusy(this);

		// Commands are matched by substring in this order, so any command containing Debug wins.
		// Each tool window is built on first use and reused afterwards.
		if (e.getActionCommand().indexOf("Debug") >= 0) {
			GUIHelp.displayOutputLog(this);
		} else if (e.getActionCommand().startsWith("TCP Listener")) {
			if (tcpListenerWindow == null) {
				tcpListenerWindow = new TCPListenerWindow(getParentFrame());
			}
			tcpListenerWindow.displayWindow(this);
		} else if (e.getActionCommand().startsWith("Tag Survey")) {
			if (tagSurveyWindow == null) {
				tagSurveyWindow = new TagSurveyWindow(getParentFrame());
			}
			tagSurveyWindow.displayWindow(this);
		} else if (e.getActionCommand().startsWith("Serial Port Manage")) {
			if (serialManagementWindow == null) {
				serialManagementWindow = new SerialPortManager(getParentFrame());
			}
			serialManagementWindow.displayWindow(this);
		} else {
			// It's an inventory button or other application.
			String name = e.getActionCommand();
			// Any other command is taken as an application name. An unknown name sets application
			// to null, and no zoom happens.
			application = ApplicationManager.getApplication(name);

			if (application != null)
				zoomToApplication();
		}
		Utilities.setMouseNormal(this);
	}

	public void valueChanged(ListSelectionEvent e)  {
		// readerType keeps this initial value when nothing is selected or the lookup fails.
		String readerType = GatewayUtils.mt;
		// Skips intermediate events while the list or reader list is still adjusting. e is null
		// when zoomToReaderMenu calls this directly to refresh the buttons.
		if(readerList.isAdjusting() || (e!=null && e.getValueIsAdjusting()) ) {
			// Wait for the final selection event.
			return;
		}
		
		AlienClass1Reader reader = null;
		DiscoveryItem di = (DiscoveryItem)ReaderList.getList().getSelectedValue();
		if (di != null)
			try {
				reader = di.getReader();
				readerType = di.getReaderType();
			} catch (Exception exception) {
				// On failure an error is shown, and reader stays null.
				GUIAlertBox.displayError(this, Messages.getString("GatewayWindow.ErrorContactAReader"), exception);
			}
		// While the list is paused, as it is while an application runs, the selection does not
		// replace ReaderManager's reader; the buttons are still recomputed.
		if(!readerList.isPaused())
			ReaderManager.setReader(di, reader);

		// Enable/Disable based on application readerLevel.
		for(int i=0; i<applicationButtonPanel.getComponentCount(); i++) {
			// Each component here was added by installApplication as a button named after its
			// application.
			JButton button = (JButton)applicationButtonPanel.getComponent(i);
			String appName = button.getName();
			ApplicationPanel panel = ApplicationManager.getApplication(appName);
			boolean is = false;
			int level = panel.getReaderLevel();
			// Level 0 always shows. Levels 1 and 5 need a reader whose type lacks the tested
			// marker. Level 3 needs the marker text past the start of the reader's string form.
			// Level 4 tests only the type against the pattern, with no reader required. Level 6
			// needs any reader. Level 2 and any other level hide the button.
			switch(level) {
				case 0: is = true; break;
				case 1: is = reader!=null && readerType.indexOf("ALH-")<0; break;
				case 3: is = reader!=null && reader.toString().indexOf("Class BPT")>0; break;
				case 4: is = readerType.matches("(.*)ALR-[0-9][89].0(.*)"); break;
				case 5: is = reader!=null && readerType.indexOf("ALH-")<0; break;
				case 6: is = reader!=null; break;
				default: is = false; break;
			}
			button.setEnabled(is);
			button.setVisible(is);
			
			// The matching Applications menu item, when one exists, gets the same enabled state.
			JMenuItem menuItem = getMenuBar().getMenuItem(Messages.getString("GatewayMenuBar.MenuApplications"), appName);
			if(menuItem!=null)
				menuItem.setEnabled(is);
		}
	}


	public void displayWindow(Component parent) {
		// Opens at the bounds that initPreDisplay restored, then lets the frame resize.
		displayWindow(parent, new Rectangle(windowX,windowY,windowWidth,windowHeight));
		this.getParentFrame().setResizable(true);
	}

	
	private void saveWindowPosition() {
		// Stored under the key that initPreDisplay reads on the next start.
		Rectangle r = getParentFrame().getBounds();
		Preferences.set("MainWindow", r);
		Preferences.write();
	}
	
	public void closeButtonPressed() {
		closeWindow();
	}
	public boolean closeWindow() {
		// While an application is shown, closing returns to the reader menu and reports false.
		// Only from the menu does it release the reader, stop discovery, save the bounds and
		// close.
		if (application != null) {
			zoomToReaderMenu();
			return false;
		} else {
			ReaderManager.close();
			readerList.stop();
			saveWindowPosition();
			boolean is = super.closeWindow();
			return is;
		}
	}

	public void zoomToApplication() {
		// First, open the reader.  If it fails, then abort.
		if(application.getReaderLevel() != 0) {
			if(!readerLogin()) { 
				// Either failure closes the reader and clears application, so the menu stays shown
				// and closeWindow would really close.
				ReaderManager.close();
				application = null;
				return;
			}

			// Connect to the reader.
			if (!testReaderConnection()) {
				ReaderManager.close();
				application = null;
				return;
			}
		}

		// Pausing the list keeps selection changes from swapping the reader under the running
		// application.
		readerList.setPaused(true);
		getMenuBar().setVisible(false);

		// The current bounds are saved before zooming so that zoomToReaderMenu can return to them.
		Rectangle r = getParentFrame().getBounds();
		windowX = (int)r.getX();
		windowY = (int)r.getY();
		windowWidth = (int)r.getWidth();
		windowHeight = (int)r.getHeight();

		// The default target fills the screen less 30 pixels of height, or 200 more in in-house
		// debug: a 1080-high screen gives 1050, or 850.
		final int width = Toolkit.getDefaultToolkit().getScreenSize().width;
		int height = Toolkit.getDefaultToolkit().getScreenSize().height-30;
		if(isInHouseDebug)
			height-=200;
		
		r = new Rectangle(0,0,width,height);
		Rectangle currentBounds = getParentFrame().getBounds();
		// Preferred window size: 0 is small, 1 is medium, anything else fills the screen.
		if (application.getPreferredWindowSize() == 0)
			r = new Rectangle((int) currentBounds.getX(), (int) currentBounds.getY(), MIN_WIDTH, MIN_HEIGHT);

		// Small and medium keep the frame's current top-left corner, while the full-screen target
		// starts at 0,0.
		if (application.getPreferredWindowSize() == 1)
			r = new Rectangle((int) currentBounds.getX(), (int) currentBounds.getY(), MED_WIDTH, MED_HEIGHT);

		zoomTo(r);
		// The card switches after the animation, under the name used in installApplication.
		cardLayout.show(mainAppPanel, application.getName());

		if(application.getReaderLevel() != 0) {
			String readerName = ReaderManager.getDiscoveryItem().getReaderName();
			// Names longer than 30 characters are cut to 30 plus an ellipsis: a 35-character name
			// shows its first 30.
			if(readerName.length()>30) readerName = readerName.substring(0,30)+'\u2026';
			setTitle(GatewayLoader.APPLICATION_NAME + ", " + "v2.26.05" + " : " + readerName+"@"+ReaderManager.getDiscoveryItem().getReaderAddress());
		}

		// Started only after the frame is sized and its card is visible.
		application.startApplication();
		
	}

	public void zoomToReaderMenu() {
		// Requires a non-null application, which is stopped before the card changes.
		Utilities.setMouseBusy(this);
		application.stopApplication();
		application = null;

		Rectangle r = new Rectangle(windowX, windowY, windowWidth, windowHeight);

		// Restores the bounds saved by zoomToApplication.
		zoomTo(r);
		cardLayout.show(mainAppPanel, MENU_APPLICATION_NAME);
		// The reader is closed and the list unpaused before valueChanged(null) recomputes the
		// buttons. Because the list is no longer paused, that call also hands the current
		// selection to ReaderManager again.
		ReaderManager.close();
		readerList.setPaused(false);
		valueChanged(null);
		setTitle(GatewayLoader.APPLICATION_NAME + ", " + "v2.26.05");
		getMenuBar().setVisible(true);

		this.getParentFrame().setResizable(true);

		
		Utilities.setMouseNormal(this);
	}

	public void zoomTo(Rectangle destination) {
		SoundPlayer.playShortClip("zoom.wav");
	
		// Five steps with a 10 ms pause each; every step moves the origin and size by a fifth of
		// their change. From x=100, width 810 to x=0, width 1280, x drops 20 and width grows 94
		// per step, ending at 0 and 1280.
		double steps = 5;
		
		final Rectangle source = getParentFrame().getBounds();
		double cx = ((double) destination.x - (double) source.x) / (double) steps;
		double cy = ((double) destination.y - (double) source.y) / (double) steps;
		// cw and ch include cx and cy, which the loop subtracts again, so width and height change
		// by exactly the size difference divided by steps.
		double cw = (((double) destination.width - source.width) / steps) + cx;
		double ch = (((double) destination.height - source.height) / steps) + cy;

		double x = source.x;
		double y = source.y;
		double w = source.width;
		double h = source.height;
		for (int i = 0; i < (int) steps; i++) {
			x = x + cx;
			y = y + cy;
			w = w + cw - cx;
			h = h + ch - cy;
			source.x=(int) x;
			source.y=(int) y;
			source.width=(int) w;
			source.height=(int) h;
			getParentFrame().setBounds(source);
			// Interrupts during the pause are ignored, so all steps always run.
			try {
				Thread.sleep(10);
			} catch (Exception e) {}
		}

		// Lays the component tree out again once the final bounds are set.
		Utilities.layoutTree(this);
		getParentFrame().setResizable(true);
	}

	/**
	 * Checks that the selected reader answers, trying twice before giving up.
	 */
	private boolean testReaderConnection() {
		// Reader types carrying the marker, and the command line application, skip the test and
		// count as connected.
		if(ReaderManager.getDiscoveryItem().getReaderType().indexOf("ALH-")!= -1)
			return true;
		if(application.getName().equals(Messages.getString("CommandLineApplication.PageTitle")))
			return true;
		try {
			// Holds the latest failure so it can be rethrown after both tries.
			Exception exception = new Exception();
			for(int i=0; i<2; i++) {
				try {
					// Debug level 1 is used only in field debug. Reading the reader name is the
					// actual connectivity probe.
					ReaderManager.getReader().setDebugLevel(0);
					if(isInFieldDebug) {
						ReaderManager.getReader().setDebugLevel(1);
					}
					ReaderManager.getOpenReader().getReaderName();
					
					try {
						// Turn auto mode off.
						ReaderManager.getOpenReader().setAutoMode(0);  
					} catch(Exception ee) {
					}
				
					// A failure to turn auto mode off was ignored above. On success, the discovery
					// item takes the name and type the reader reports.
					ReaderManager.getDiscoveryItem().setReaderName(ReaderManager.getOpenReader().getReaderName());
					ReaderManager.getDiscoveryItem().setReaderType(ReaderManager.getOpenReader().getReaderType());
					return true;
				} catch(Exception ee) {
					exception = ee;
					// A password problem is reported at once instead of retrying.
					if(ee.getMessage() != null && ee.getMessage().indexOf("Password") > 0) {
						GUIAlertBox.displayMessage(this, ee.getMessage());
						// Clearing the password makes readerLogin prompt again, because it skips
						// the dialog only when both username and password are set.
						ReaderManager.getDiscoveryItem().setPassword(null);
						return false;
					}
				}
			}
			// Reached only after both tries fail; the outer catch clears the password and shows
			// the error.
			throw exception;
		} catch(Exception e) {
			if(ReaderManager.getDiscoveryItem() != null)
				ReaderManager.getDiscoveryItem().setPassword(null);
			
			GUIAlertBox.displayError(this, Messages.getString("GatewayWindow.ErrorOpenConnectionToReader"), e);
			return false;
		}
	}
	
	
	
	
	public boolean readerLogin() {
		DiscoveryItem di = ReaderManager.getDiscoveryItem();
		// A selected item with a reader is required; otherwise the user is told to pick one.
		if(di==null || ReaderManager.getReader()==null) {
			GUIAlertBox.displayMessage(this, Messages.getString("GatewayWindow.PleaseSelectReaderFirst"));
			return false;
		}
		// No dialog is shown for serial connections, marker types, the command line application,
		// or stored credentials.
		if(di.getConnection().equals("Serial"))
			return true;
		if(di.getReaderType().indexOf("ALH-")!= -1)
			return true;
		if(application.getName().equals(Messages.getString("CommandLineApplication.PageTitle")))
			return true;
		if (di.getPassword() != null && di.getUsername() != null)
			return true;
		
		// The dialog opens prefilled with any stored values. Only leaving through OK stores the
		// entered credentials in both the discovery item and the reader; any other exit returns
		// false.
		ReaderLoginWindow rlw = new ReaderLoginWindow(getParentFrame());
		rlw.setUsername(di.getUsername());
		rlw.setPassword(di.getPassword());
		rlw.displayWindow();
		if(rlw.getExitButton()==rlw.getOKButton()) {
			di.setUsername(rlw.getUsername());
			di.setPassword(rlw.getPassword());
			ReaderManager.getReader().setUsername(rlw.getUsername());
			ReaderManager.getReader().setPassword(rlw.getPassword());
			return true;
		}
		return false;
	}
	
	
	public void restartNetworkDiscovery() {
		// Does nothing when no reader list exists; otherwise stops network listening and starts it
		// again.
		if (readerList != null) {
			readerList.stopNetworkListener();
			readerList.startNetworkListener();
		}
	}
	
	public void restartSerialDiscovery() {
		// Does nothing when no reader list exists; otherwise stops serial listening and starts it
		// again.
		if (readerList != null) {
			readerList.stopSerialListener();
			readerList.startSerialListener();
		}
	}
	
}
