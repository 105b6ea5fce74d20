package com.pribezo.core.awt;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;

/** A top level window.

GUIWindow controls the top level behaviour of the application. It assimilates
the various functions that occur at the top level of the software and provides
an interface so that windows are presented in a consistent way.

Normally this class is used as a template. The user constructs a subclass to
define the behaviour of a particular window, and provides tailored GUI components
in order to meet the needs of the end user. In some instances, the subclass may
in fact, be the entire program. The subclass would then contain the main method.

The GUIWindow class can take a number of different forms carrying out different roles,
depending on the value of the initial window type. This is normally set by the
subclass. The windows may be :

APPLET : Normally extended within a browser environment.
APPLET_WITH_EXIT_BUTTONS : An applet that also shows the exit buttons.
FRAME : A standard top level window. The main executable entry for a program.
MODAL_DIALOG : Used to obtain input from the user available for the subclass.
DIALOG : A non Modal window.

Basic Frame

The window contains the following sub-components :

BorderLayout  
North Component (Window bar and menu bar)  
Center Component (Used by Subclass)  
South Component (OK, Cancel, Close) as a button bar  
 */
public class GUIWindow extends Applet implements WindowListener, ActionListener
{
    // Constants. (Fixed by convention)

    /** Applet Type Window. (0) */
    public static final int APPLET = 0;

    /** Applet Type Window. Includes the (Encapsulated) Exit Buttons. (2) */
    public static final int APPLET_WITH_EXIT_BUTTONS = 2;

    /** Frame Type Window. (5) */
    public static final int FRAME = 5;

    /** Modal Dialog. The window must actually have an owner (a parent frame is supplied). Blocking occurs. (6) */
    public static final int MODAL_DIALOG = 6;

    /** Normal Dialog. The window must actually have an owner (a parent frame is supplied). Non blocking. (7) */
    public static final int DIALOG = 7;
    
    // Members

    /** The top level display window. If this is null the outer window is an applet. */
    private Window window;
    
    /** Integer type of this window. */
    private int windowType;

    /** Window that will receive or be the parent of the outer window object. Used to position and dispose. */
    private Window displayOwner;

    /** An optional parent frame that may be supplied. */
    private Frame parentFrame;
    
    /** Flag on whether the window contains unsaved changes. (Defaults to false). */
    private boolean isUnsavedChanges;

    /** Flag on whether to exit the virtual machine when the window is closed. */
    private boolean isStandAlone;

    /** The OK button. Note Buttons are private and can only be accessed using methods. */
    private GUIButton okButton;

    /** The Cancel button. */
    private GUIButton cancelButton;

    /** The Close button. */
    private GUIButton closeButton;

    /** The most recently pressed exit button. */
    private GUIButton exitButton;

    /** The panel where users should place their GUI components  - (BorderLayout.CENTER) of the content pane. */
    private Panel mainPanel;

    /** The northern region of the window holding the window bar and menu bar - (BorderLayout.NORTH) */
    private Panel topPanel;

    /** The menu bar. */
    private GUIPanel menuBar;

    /** The parameter hash table. Required in the GUIWindow for non applet use.     */
    private Hashtable parameterTable; 
    
    /** Create a new GUIWindow. 
    This simply creates a top-level applet.
    */
    public GUIWindow()
    {
        // With no parent frame and the APPLET type, no outer window is built and the instance only
        // registers itself as the parent applet.
        this (null, APPLET);
    }
    
    /** Create a new GUIWindow. 
    This creates a top-level applet, optionally displayed within a frame or dialog
    depending on the window type. If no parent frame is supplied, dialog types are
    displayed as a frame.
    */
    public GUIWindow(Frame parentFrame, int windowType)
    {
        this.parentFrame = parentFrame;
        // The field keeps the type exactly as passed; only the local copy below is switched to
        // FRAME, so getWindowType() and isApplet() report the requested type.
        this.windowType = windowType;
        if (parentFrame == null)
        {
            // Force a FRAME when there is no parent frame.
            if (windowType == MODAL_DIALOG) windowType = FRAME ;
            if (windowType == DIALOG) windowType = FRAME ;
        }

        // Create the top level window. 
        if (isApplet())
        {
            // Only the two applet types reach here; window stays null, so setTitle and
            // displayWindow do nothing and getTitle returns "".
            Utilities.setParentApplet(this);
            window = null;
        }
        if (windowType == FRAME)
        {
            // This assigns the parameter, not the field; getParentFrame() still finds this frame
            // by walking up from the applet once it is added below.
            parentFrame = new Frame();
            window = parentFrame;
        }
        if (windowType == MODAL_DIALOG)
        {
            // The owner is non-null here because a null parent with a dialog type was already
            // turned into FRAME.
            window = new Dialog(parentFrame, true);
        }
        if (windowType == DIALOG)
        {
            window = new Dialog(parentFrame, false);
        }

        // The Window title we are going to use.	
        setTitle("Sample Application");

        // Set the background colour.  
        setBackground(LookAndFeel.getBackgroundColor());

        // We divide the window into five sub-areas using a border layout.
        setLayout(new BorderLayout());
        
        // The panel where users should place their top level GUI components.
        mainPanel = new Panel();
        mainPanel.setLayout(new BorderLayout());
        // Subclasses place their components in mainPanel; SOUTH and NORTH of this applet are taken
        // by the exit bar and topPanel.
        add(mainPanel, BorderLayout.CENTER);

        // Create the exit button panel.
        //*********************************************************************//
        //********* BUILD OK,CANCEL & CLOSE BUTTONS  **************************//
        //*********************************************************************/      
        // This component occupies the southern region of the mainWindow.
        GUIPanel exitPanel = createExitButtons();

        // Add the window listener if there is an outer window. (Applets have no outer window).
        // If we are displaying as a window, the window must add us to the countenance.
        if (window != null)
        {
            // Routes the outer window's close box to windowClosing, so it goes through the same
            // unsaved-changes check as the Close button.
            window.addWindowListener(this);
            window.setLayout(new BorderLayout());
            // The applet is the only content of the outer window, filling its centre.
            window.add(this, BorderLayout.CENTER);
            window.setBackground(LookAndFeel.getBackgroundColor());
        }

        // All window types except the plain applet incorporate the exit buttons.
        if (windowType != APPLET)
        {
            // Tested against the local type, so a dialog forced to FRAME still gets the buttons.
            add(exitPanel, BorderLayout.SOUTH);
        }

        // Window toolbar complex. Included as the North region of the outer window.
        topPanel = new Panel();
        topPanel.setLayout(new BorderLayout(0, 0));
        // topPanel stays empty until setWindowBar or setMenuBar adds to it.
        add(topPanel, BorderLayout.NORTH);
        
        // Indicate whether unattended.
        setStandAlone(false);
        
        // No changes needed as yet.
        setUnsavedChanges(false);
    }

    /** Create the bottom window bar, containing Exit Buttons.     
    */
    private GUIPanel createExitButtons()
    {
        // All three buttons are always built and added; callers hide the unwanted ones through the
        // getters, as confirmLoss does on its alert.
        GUIPanel panel = new GUIPanel();
        panel.setBorderType(7);
        okButton = new GUIButton("OK");
        // Each button reports to this window, and actionPerformed tells them apart by identity.
        okButton.addActionListener(this);
        panel.add(okButton);
        cancelButton = new GUIButton("Cancel");
        cancelButton.addActionListener(this);
        panel.add(cancelButton);
        closeButton = new GUIButton("Close");
        closeButton.addActionListener(this);
        panel.add(closeButton);
        return panel;
    }

    /** Set the title of this window. */
    public void setTitle(String title)
    {   
        // Applets have no title of their own, so the call is ignored.
        if (window == null) { return; }
        if (window instanceof Frame) { ((Frame)window).setTitle(title); }
        if (window instanceof Dialog) { ((Dialog)window).setTitle(title); }
    }
        
    /** Get the title of this window. */
    public String getTitle()
    {   
        if (window == null) { return ""; }
        if (window instanceof Frame) { return ((Frame)window).getTitle(); }
        if (window instanceof Dialog) { return ((Dialog)window).getTitle(); }
        // The constructor creates only Frames and Dialogs; any other Window has no title here.
        return "";
    }

    /** Set a stand alone flag. Setting this indicates that closing the window
    should terminate the VM as well as the outer window. The default is false. 
    <p>
    @param state New value of the flag.
    */
    public void setStandAlone(boolean state)
    {
        isStandAlone = state;
    }
    
    /** Return the stand alone flag.  */
    public boolean isStandAlone()
    {
        return isStandAlone;
    }

    /** Set a flag to indicate that unsaved changes exist within the window.
    */
    public void setUnsavedChanges(boolean state)
    {
        isUnsavedChanges = state;
    }
    
    /** Get the current unsaved changes flag state for this window.  */
    public boolean isUnsavedChanges()
    {
        return isUnsavedChanges;
    }

    /** Return the type of window that has been created. This is one
    of the defined constants : APPLET, APPLET_WITH_EXIT_BUTTONS, FRAME, 
    MODAL_DIALOG, DIALOG. */
    public int getWindowType()
    {
        return windowType;
    }

    /** Get the window object. Returns null if not exists or an applet. */
    public Window getWindowObject()
    {
        return window;
    }

    /** Return the isApplet flag. */
    public boolean isApplet()
    {
        if (getWindowType() == APPLET) return true;
        if (getWindowType() == APPLET_WITH_EXIT_BUTTONS) return true;
        return false;
    }    

    /** Get an applet parameter. This method is used to be consistent with the
    use of applets and yet able to introduce parameters when running as a GUIWindow.
    In applet mode the applet system is used, otherwise the stored values are used.
    Use setParameter() to establish the stored values.
    (The stored values are *NOT* reflected in the HTML source code for the applet, but
    will be utilized by this class when running in non applet mode.
    @param parameterName Name of parameter to return value of.
    @return Parameter if this exists. Null otherwise.
    */
    public String getParameter(String parameterName)
    {
        String parameterValue = null;

        // Attempt to get from the outer context. Trap errors.  
        try
        {
            // In non-applet mode the table is null until setParameter is first called; the
            // resulting exception is swallowed and the lookup falls through to null.
            if (isApplet()) parameterValue = super.getParameter(parameterName);
            else parameterValue = (String)parameterTable.get(parameterName);
        }
        catch (Exception e) { }

        // Success.
        if (parameterValue != null) return parameterValue;
            
        // Failure.
        System.out.println("Parameter "+parameterName+" is not set !");
        // Callers must handle null for a missing parameter; the notice goes only to standard
        // output.
        return null;
    }

    /** Set an applet parameter (for non applet windows). This method must be
    used if the GUIWindow is not to be run as an applet. Set up additional parameters
    in place of how a HTML interface would set up these values.
    @param parameterName The name of the parameter to set. 
    @param parameterValues The array of values that are associated with the parameter.     
    @param index Index of string of interest.      
    */
    public void setParameter(String parameterName, String [] parameterValues, int index)
    {
        // The table is created before the name check, so even a rejected call makes later lookups
        // return null quietly instead of failing.
        if (parameterTable == null) parameterTable = new Hashtable();
        if (parameterName == null) return;
        try
        {
            // Only the element at index is stored. A null array, an out-of-range index or a null
            // element (Hashtable rejects null values) is swallowed and nothing is stored. A later
            // call with the same name replaces the value.
            String parameterValue = parameterValues[index];
            parameterTable.put(parameterName, parameterValue);
        }
        catch (Exception e) { }
    }

    /** Get the parent frame. Searches the component ancestors for a frame if the parentFrame was not specified.
    <p>
    @return The parent frame if one exists. Null otherwise.
    */
    public Frame getParentFrame()
    {
        // Explicitly specified by the constructor. Always return that.
        if (parentFrame != null) return parentFrame;
     
        // Search for a Frame object.
        for (Component parent = this;;parent = parent.getParent())
        {
            // The search starts at this component itself and the nearest Frame above it wins.
            if (parent instanceof Frame) return (Frame) parent;
            
            // End of search.
            else if (parent == null) break;
        }
        // Reached when the chain ends without a Frame, for example before the applet is added to
        // any container.
        return null;
    }

    /** Get the main application window. Useful to control the window display. Returns
    null if no window exists. */
    public Window getWindow()
    {
        return window;
    }
    
    /** Get the main panel to place additional components. This is needed to allow users of
    this class to place their own GUI components easily. */
    public Panel getMainPanel()
    {
        return mainPanel;
    }

    /** Get a handle to the OK button. */
    public GUIButton getOKButton()
    {
        return okButton;
    }

    /** Get a handle to the Cancel Button. */
    public GUIButton getCancelButton()
    {
        return cancelButton;
    }

    /** Get a handle to the Close Button. */
    public GUIButton getCloseButton()
    {
        return closeButton;
    }

    /** Get a handle to the most recently pressed exit button.  */
    public GUIButton getExitButton()
    {
        return exitButton;
    }

    /** Get the text of the most recently pressed exit button. Return a blank string
    if not pressed yet. */
    public String getExitButtonText()
    {
        // Blank until one of the exit paths has recorded a button.
        if (exitButton == null) return "";
        return exitButton.getText();
    }

    /** Set the window bar. This stores the window bar administrative components for the window. 
    @param windowBar User component where window bar items may be placed.     
    */
    public void setWindowBar(Component windowBar)
    {
        // BorderLayout lays out only the latest component given for NORTH, so a second call
        // displaces the first.
        topPanel.add(windowBar, BorderLayout.NORTH);
    }

    /** Set the menu bar. This is placed just above the mainPanel.   
    @param menu The GUIPanel that contains the menu. 
    */
    public void setMenuBar(GUIPanel menu)
    {
        this.menuBar = menu;
        // Passing null clears the field but leaves any earlier menu bar on screen.
        if (menuBar != null) 
        {
            topPanel.add(menuBar, BorderLayout.SOUTH);
        }
    }
    
    /** Get the menu bar. */
    public GUIPanel getMenuBar()
    {
        return menuBar;
    }


    //************************************************************************//
    //****************** ACTION LISTENER *************************************//
    //************************************************************************//
    
    /** Listen to the action buttons of the interface.     
    @param event The relevant event to process.     
    */
    public void actionPerformed(ActionEvent event)
    {
        // Action has been performed.
        Object source = event.getSource();

        // Identity comparison; events from any other source are ignored.
        if (source == okButton) { okButtonPressed(); }
        if (source == cancelButton) { cancelButtonPressed(); }
        if (source == closeButton) { closeButtonPressed(); }
    }

    //************************************************************************//
    //****************** WINDOW LISTENER *************************************//
    //************************************************************************//
    
    /** Handle window events.     
    @param event The relevant window event. 
    */
    public void windowActivated(WindowEvent event)
    {
    }

    /** Handle window events.     
    @param event The relevant window event. 
    */
    public void windowDeactivated(WindowEvent event)    
    {
    }

    /** Handle window events.     
    @param event The relevant window event. 
    */
    public void windowIconified(WindowEvent event)
    {
    }

    /** Handle window events.     
    @param event The relevant window event. 
    */
    public void windowDeiconified(WindowEvent event)
    {
    }

    /** Handle window events.     
    @param event The relevant window event. 
    */
    public void windowClosed(WindowEvent event)
    {
    }

    /** Handle window events.     
    @param event The relevant window event. 
    */
    public void windowOpened(WindowEvent event)
    {
    }
    
    /** Handle window events.     
    @param event The relevant window event. 
    */
    public void windowClosing(WindowEvent event)
    {
        // A close from the window decoration is recorded as the Close button.
        exitButton = closeButton;
        closeButtonPressed();
    }

    /** Close button pressed action. */
    public void closeButtonPressed()
    {
        exitButton = closeButton;
        // On a veto the window stays open, but exitButton still records this press.
        if (!closeWindow()) { return; }
    }
    
    /** Cancel button pressed action. */
    public void cancelButtonPressed()
    {
        exitButton = cancelButton;
        if (!closeWindow()) { return; }
    }
    
    /** OK button pressed action. */
    public void okButtonPressed()
    {
        exitButton = okButton;
        if (!closeWindow()) { return; }
    }
    
    /** Display the event window. Also located relative to the display owner (if any)     
    centered relative to that owner. If no actual window owner can be found we use the
    default screen. If the bounds are applied then we always locate and set the 
    window in these exact screen coordinates.
    @param parentComponent The parent component (which may be an actual window or one of its subcomponents)
    @param bounds The actual coordinates of where to display the window in screen coordinates.
    */
    public void displayWindow(Component parentComponent, Rectangle bounds)
    {
        // No window.
        if (window == null) return;
                
        // We will be visible.
        setVisible(true);

        // Resize the application window.
        if (bounds == null) window.pack();
        else window.setSize(bounds.width, bounds.height);
        
        // The owner of the display.
        displayOwner = null;
        // Walk up from the given component to the first Window, which may be the component itself.
        // A null component throws on getParent; the exception is caught and no owner is set.
        Component searchComponent = parentComponent;
        try
        {
            do
            {
                if (searchComponent instanceof Window)
                {
                    displayOwner = (Window) searchComponent;
                    searchComponent = null;
                }
                else searchComponent = searchComponent.getParent();
            }
            while (searchComponent != null);
        }
        catch (Exception e) { }
        
        // get dimensions of the screen.
        Toolkit toolKit = Toolkit.getDefaultToolkit();
        Rectangle boundsRectangle = new Rectangle(toolKit.getScreenSize());
        
        // Check size of window is less than screen.
        Dimension dim = window.getSize();
        // The size is capped to the screen, not the owner, so a window larger than its owner can
        // still extend past it.
        if (dim.width > boundsRectangle.width) dim.width = boundsRectangle.width;
        if (dim.height > boundsRectangle.height) dim.height = boundsRectangle.height;
        window.setSize(dim.width, dim.height);
        
        // Confirm that owner is actually showing.
        if (displayOwner != null)
        {
            // An owner that is not showing has no meaningful bounds, so centring falls back to the
            // whole screen.
            if (!displayOwner.isShowing()) { displayOwner = null; }
        }
        if (displayOwner != null) boundsRectangle = displayOwner.getBounds();

        //  Centered by default.
        int posX = boundsRectangle.x + (boundsRectangle.width/2);
        int posY = boundsRectangle.y + (boundsRectangle.height/2);
        // Example: screen 1920x1080 and window 800x600 give posX = 960 - 400 = 560 and posY = 540
        // - 300 = 240. Near the origin a negative result is clamped to 0.
        posX = Math.max(0, posX - dim.width/2);
        posY = Math.max(0, posY - dim.height/2);  
        // Explicit bounds override the centring. For a modal dialog, the show call below blocks
        // until the dialog is hidden, so callers can read getExitButtonText() once this method
        // returns.
        if (bounds == null) window.setLocation(posX, posY);
        else window.setLocation(bounds.x, bounds.y);

        // And away we go.
        try { window.setVisible(true); }
        catch (Exception e)
        {
            System.out.println("Window Show Error ");
            System.out.println(e.toString());
        }         
    }
    
    /** Display the event window. Also located relative to the display owner (if any)     
    centered relative to that owner. If no actual window owner can be found we use the
    default screen.
    */
    public void displayWindow(Component parentComponent)
    {
        // Null bounds mean the window is packed to its preferred size and then centred.
        displayWindow(parentComponent, null);
    }
    
    /** Display the event window with an ancestory relative to this. Also located relative to the display owner (if any)     
    centered relative to that owner. If no actual window owner can be found we use the
    default screen.
    */
    public void displayWindow()
    {
        // The applet is inside its own outer window, so the search finds that window. Before the
        // first show it is not showing, and the window is centred on the screen.
        displayWindow(this);
    }
    
    /** Get the default owner of this window (may be null). Considers supplied display owner.
    If no display owner is set, the parent frame is used.  
    <p>
    @return The displayOwner frame. 
    @see GUIWindow#getParentFrame()
    */
    public Window getDisplayOwner()
    {
        try 
        {
            // The parent-frame fallback is cached in displayOwner; displayWindow clears it again
            // on each call.
            if (displayOwner == null) displayOwner = getParentFrame();
            return displayOwner;
        }
        catch (Exception e) { return null; }
    }

    /** Close the window. Should be the last action called by a window listener. 
    @return True if closed. False if vetoed by user.    
    */
    public boolean closeWindow()
    {
        // Do we have any unsaved changes?
        if (!checkAndConfirmLoss("Quit")) return false;
        
        // Make this window invisible and release it.
        try
        {
            // For applets, window is null; the exception is caught after the applet hides itself,
            // so the toFront step is skipped.
            setVisible(false);
            window.setVisible(false);
            window.dispose();
        
            // Bring the display owner to the front in this case.
            if (getDisplayOwner() != null)
            {
                // Only an owner that is still visible is raised; a hidden owner is left hidden.
                if (getDisplayOwner().isVisible())
                {
                    getDisplayOwner().toFront();
                }
            }
        }
        catch (Exception e) { }

        // Terminate the virtual machine.	
        try { if (isStandAlone()) System.exit(0); }
        catch (Exception e)
        {
            System.out.println("Error exiting JVM");
            System.out.println(e.toString());
        }
        // Returns true even when hiding or disposing threw, since those exceptions are swallowed.
        return true;
    }

    /** Check and confirm a loss if isUnsavedChanges()
    @param mode Qualifying text.
    @return True if permitted to continue. False if user has vetoed and decides to stop.
    */
    public boolean checkAndConfirmLoss(String mode)
    {
        // Without unsaved changes no dialog is shown and closing proceeds.
        if (isUnsavedChanges())
        {
            // Confirm and return result.
            boolean okToLose = confirmLoss(mode);
            if (!okToLose) return false;
        }
        return true;
    }
    
    /** Obtain confirmation by the use of an alert box to lose changes
    @param mode Qualifying text.
    @return True if permitted to continue. False if user has vetoed and decides to stop.
    */
    public boolean confirmLoss(String mode)
    {
        // The alert's owner is the parent frame, which may be null, in which case the alert itself
        // is shown as a frame.
        GUIAlertBox alert = new GUIAlertBox(getParentFrame(), "Confirm : "+mode);
        // The OK button is relabelled to mode, so its text is what the comparison below matches.
        alert.getOKButton().setText(mode);
        alert.getCancelButton().setVisible(true);
        // Only the relabelled OK and Cancel are offered to the user.
        alert.getCloseButton().setVisible(false);
        alert.addText("Changes have been made to this document that");
        alert.addText("will be lost if you continue the option : "+mode);
        alert.addText("");
        alert.addText("Please confirm your choice : "+mode+ "...");
        alert.displayWindow(this);
        // Cancel, or closing the alert with its window box (recorded as Close), yields text other
        // than mode and so counts as a veto.
        String exit = alert.getExitButtonText();
        if (exit.equals(mode)) return true;
        else return false;
    }
    
    /************************************************************************
    * Executive Support Methods                                             *
    ************************************************************************/

    /** Insets onto this panel. Define a thin border to separate this panel from others. 
    */ 
    public Insets getInsets()
    {
        // The 1-pixel inset keeps child components off the border drawn in paint.
        return new Insets(1,1,1,1);
    }

    /** Paint the window. In applet mode a light grey border is drawn around it.
    @param g The relevant graphics object.
    */
    public void paint(Graphics g)
    {
        super.paint(g);
        if (isApplet())
        {        
            g.setColor(Color.lightGray);
            // drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the border
            // inside: a 100-wide component gets lines at x = 0 and x = 99.
            g.drawRect(0, 0, this.getSize().width - 1, this.getSize().height -1);
        }
    }
    
    /************************************************************************
    * Main                                                                  *
    ************************************************************************/

    /** Entry point for the GUI Window.
    A stand alone mode is provided to demonstrate the window and the error system.
    @param args Incoming arguments (Ignored).     
    */
    public static void main(String args[])
    {
        // Initialise.
        GUIWindow app = new GUIWindow(null, FRAME);
        // Closing this demo window ends the VM.
        app.setStandAlone(true);

        // Say we have a window.
        app.getMainPanel().setLayout(new GridLayout(0, 1));
        // With the GridLayout(0, 1) set above, each field takes one row in a single column.
        GUILabelPanel.createTextField(app.getMainPanel(), "Input Field 1");
        GUILabelPanel.createTextField(app.getMainPanel(), "Input Field 2");
        
        // Display now.
        app.displayWindow();
       
        // Now do an error trace.
        GUIAlertBox.displayError(app, "Test the Error System", new Exception("This is the error!"));
    }
}
