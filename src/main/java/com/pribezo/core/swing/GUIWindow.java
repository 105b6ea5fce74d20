package com.pribezo.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/** A top level window. The Swing twin of com.pribezo.core.awt.GUIWindow.

The window is a panel hosted in a frame or dialog that it creates, depending on
the window type :

FRAME : A standard top level window. The main executable entry for a program.
MODAL_DIALOG : Used to obtain input from the user. Blocking occurs.
DIALOG : A non Modal window.

BorderLayout  
North Component (menu bar)  
Center Component (Used by Subclass)  
South Component (exit bar holding the OK, Cancel, Close button panel)  
 */
public class GUIWindow extends JPanel implements ActionListener
{
    // Constants. (Fixed by convention, the same values as the awt window)

    /** Frame Type Window. (5) */
    public static final int FRAME = 5;

    /** Modal Dialog. Blocking occurs. (6) */
    public static final int MODAL_DIALOG = 6;

    /** Normal Dialog. Non blocking. (7) */
    public static final int DIALOG = 7;

    // Members

    /** The top level display window (a JFrame or a JDialog). */
    private Window window;

    /** Integer type of this window. */
    private int windowType;

    /** Window that is the parent of the display. Brought to the front on closing. */
    private Window displayOwner;

    /** The parent frame : the owner of a dialog, or the frame of a FRAME window. */
    private Frame parentFrame;

    /** Flag on whether to exit the virtual machine when the window is closed. */
    private boolean isStandAlone;

    /** The OK button. Note Buttons are private and can only be accessed using methods. */
    private JButton okButton;

    /** The Cancel button. */
    private JButton cancelButton;

    /** The Close button. */
    private JButton closeButton;

    /** The most recently pressed exit button. */
    private JButton exitButton;

    /** The panel holding the exit buttons. */
    private JPanel buttonPanel;

    /** The panel where users should place their GUI components  - (BorderLayout.CENTER). */
    private JPanel mainPanel;

    /** The northern region of the window holding the menu bar - (BorderLayout.NORTH) */
    private JPanel topPanel;

    /** The menu bar. */
    private GUIMenuBar menuBar;

    /** Create a new top level FRAME window with no owner. */
    public GUIWindow()
    {
        this(null, FRAME);
    }

    /** Create a new GUIWindow displayed within a frame or dialog depending on the window type.
    @param parentFrame The owner of a dialog (may be null).
    @param windowType One of FRAME, MODAL_DIALOG, DIALOG.
    */
    public GUIWindow(Frame parentFrame, int windowType)
    {
        this.windowType = windowType;
        this.parentFrame = parentFrame;

        // Create the top level window.
        if (windowType == MODAL_DIALOG || windowType == DIALOG)
        {
            JDialog dialog = new JDialog(parentFrame, windowType == MODAL_DIALOG);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.setContentPane(this);
            window = dialog;
        }
        else
        {
            this.windowType = FRAME;
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.setContentPane(this);
            window = frame;
            this.parentFrame = frame;
        }

        // The window X button behaves as the Close button.
        window.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                closeButtonPressed();
            }
        });

        // The Window title we are going to use.
        setTitle("Sample Application");

        // We divide the window into sub-areas using a border layout.
        setLayout(new BorderLayout());

        // The panel where users should place their top level GUI components.
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        // The exit bar occupies the southern region of the window.
        JPanel exitBar = new JPanel();
        exitBar.setLayout(new BorderLayout());
        exitBar.add(createExitButtons(), BorderLayout.EAST);
        add(exitBar, BorderLayout.SOUTH);

        // Menu bar region.
        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout(0, 0));
        add(topPanel, BorderLayout.NORTH);
    }

    /** Create the button panel, containing Exit Buttons. */
    private JPanel createExitButtons()
    {
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        buttonPanel.add(okButton);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);
        closeButton = new JButton("Close");
        closeButton.addActionListener(this);
        buttonPanel.add(closeButton);
        return buttonPanel;
    }

    /** Set the title of this window. */
    public void setTitle(String title)
    {
        if (window instanceof JFrame) { ((JFrame)window).setTitle(title); }
        if (window instanceof JDialog) { ((JDialog)window).setTitle(title); }
    }

    /** Set a stand alone flag. Setting this indicates that closing the window
    should terminate the VM as well as the outer window. The default is false.
    */
    public void setStandAlone(boolean state)
    {
        isStandAlone = state;
    }

    /** Return the type of window that has been created : FRAME, MODAL_DIALOG, DIALOG. */
    public int getWindowType()
    {
        return windowType;
    }

    /** Get the parent frame : the owner given to a dialog, the window's own frame for a FRAME.
    Searches the component ancestors for a frame otherwise.
    @return The parent frame if one exists. Null otherwise.
    */
    public Frame getParentFrame()
    {
        if (parentFrame != null) return parentFrame;
        return Utilities.getParentFrame(window);
    }

    /** Get the panel where users place their GUI components. BorderLayout is already set. */
    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    /** Get the panel holding the exit buttons. */
    public JPanel getButtonPanel()
    {
        return buttonPanel;
    }

    /** Get a handle to the OK button. */
    public JButton getOKButton()
    {
        return okButton;
    }

    /** Get a handle to the Cancel Button. */
    public JButton getCancelButton()
    {
        return cancelButton;
    }

    /** Get a handle to the Close Button. */
    public JButton getCloseButton()
    {
        return closeButton;
    }

    /** Get a handle to the most recently pressed exit button. */
    public JButton getExitButton()
    {
        return exitButton;
    }

    /** Get the text of the most recently pressed exit button. Return a blank string
    if not pressed yet. */
    public String getExitButtonText()
    {
        if (exitButton == null) return "";
        return exitButton.getText();
    }

    /** Set the menu bar. This is placed just above the mainPanel.
    @param menu The menu bar.
    */
    public void setMenuBar(GUIMenuBar menu)
    {
        if (menuBar != null) topPanel.remove(menuBar);
        this.menuBar = menu;
        if (menuBar != null) topPanel.add(menuBar, BorderLayout.CENTER);
    }

    /** Get the menu bar. */
    public GUIMenuBar getMenuBar()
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
        Object source = event.getSource();

        if (source == okButton) { okButtonPressed(); }
        if (source == cancelButton) { cancelButtonPressed(); }
        if (source == closeButton) { closeButtonPressed(); }
    }

    /** Close button (or the window's own close box) pressed action. */
    public void closeButtonPressed()
    {
        exitButton = closeButton;
        closeWindow();
    }

    /** Cancel button pressed action. */
    public void cancelButtonPressed()
    {
        exitButton = cancelButton;
        closeWindow();
    }

    /** OK button pressed action. */
    public void okButtonPressed()
    {
        exitButton = okButton;
        closeWindow();
    }

    /** Display the window, centered on the window that holds the parent component
    (or on the screen). If the bounds are given, the window takes exactly these
    screen coordinates. A modal dialog blocks until it is closed.
    @param parentComponent The parent component (which may be an actual window or one of its subcomponents)
    @param bounds The actual coordinates of where to display the window in screen coordinates.
    */
    public void displayWindow(Component parentComponent, Rectangle bounds)
    {
        setVisible(true);

        // Resize the application window.
        if (bounds == null) window.pack();
        else window.setSize(bounds.width, bounds.height);

        // The owner of the display.
        displayOwner = Utilities.getParentWindow(parentComponent);
        if (displayOwner == window) displayOwner = null;
        if (displayOwner != null && !displayOwner.isShowing()) displayOwner = null;

        // Check size of window is less than screen.
        Rectangle boundsRectangle = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        Dimension dim = window.getSize();
        dim.width = Math.min(dim.width, boundsRectangle.width);
        dim.height = Math.min(dim.height, boundsRectangle.height);
        window.setSize(dim.width, dim.height);
        if (displayOwner != null) boundsRectangle = displayOwner.getBounds();

        // Centered by default.
        int posX = Math.max(0, boundsRectangle.x + (boundsRectangle.width - dim.width)/2);
        int posY = Math.max(0, boundsRectangle.y + (boundsRectangle.height - dim.height)/2);
        if (bounds == null) window.setLocation(posX, posY);
        else window.setLocation(bounds.x, bounds.y);

        // And away we go. A modal dialog blocks here.
        window.setVisible(true);
    }

    /** Display the window centered relative to the window holding the parent component. */
    public void displayWindow(Component parentComponent)
    {
        displayWindow(parentComponent, null);
    }

    /** Display the window centered on the screen. */
    public void displayWindow()
    {
        displayWindow(this);
    }

    /** Close the window. Should be the last action called by a window listener.
    @return True if closed. False if vetoed.
    */
    public boolean closeWindow()
    {
        window.setVisible(false);
        window.dispose();

        // Bring the display owner to the front in this case.
        if (displayOwner != null && displayOwner.isVisible()) displayOwner.toFront();

        // Terminate the virtual machine.
        if (isStandAlone) System.exit(0);
        return true;
    }
}
