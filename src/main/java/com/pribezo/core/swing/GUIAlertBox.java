package com.pribezo.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** An alert box. A modal window showing lines of text and, optionally, a component.
Only the OK button shows by default; callers show the Cancel button where a choice is needed.
 */
public class GUIAlertBox extends GUIWindow
{
    /** The panel holding the text lines. */
    private JPanel textPanel;

    /** Create a modal alert box.
    @param owner The parent frame (may be null).
    @param title The window title.
    */
    public GUIAlertBox(Frame owner, String title)
    {
        this(owner, MODAL_DIALOG, title);
    }

    /** Create an alert box of the given window type.
    @param owner The parent frame (may be null).
    @param windowType MODAL_DIALOG or DIALOG.
    @param title The window title.
    */
    public GUIAlertBox(Frame owner, int windowType, String title)
    {
        super(owner, windowType);
        setTitle(title);
        getCancelButton().setVisible(false);
        getCloseButton().setVisible(false);

        textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        getMainPanel().add(textPanel, BorderLayout.NORTH);
    }

    /** Add a line of text. Embedded new lines give several lines; a blank string a blank line. */
    public void addText(String text)
    {
        String[] lines = String.valueOf(text).split("\n", -1);
        for (int i = 0; i < lines.length; i++)
        {
            textPanel.add(new JLabel(lines[i].length() == 0 ? " " : lines[i]));
        }
    }

    /** Set the component shown below the text. */
    public void setComponent(Component component)
    {
        getMainPanel().add(component, BorderLayout.CENTER);
    }

    /** Display an error. The alert names what was being attempted and the error's message.
    @param parent A component of the window the alert belongs to.
    @param what What was being attempted.
    @param e The error.
    */
    public static void displayError(Component parent, String what, Exception e)
    {
        GUIAlertBox alert = new GUIAlertBox(Utilities.getParentFrame(parent), "Error");
        alert.addText(errorText(what, e));
        alert.displayWindow(parent);
    }

    /** The lines of an error alert: what was being attempted and the error's message. */
    public static String errorText(String what, Exception e)
    {
        String message = (e == null) ? null : e.getMessage();
        if (message == null && e != null) message = e.toString();
        return "An error occurred while trying to :\n" + what + "\n\n" + (message == null ? "" : message);
    }

    /** Display a message.
    @param parent A component of the window the alert belongs to.
    @param message The message; new lines split it into lines.
    */
    public static void displayMessage(Component parent, String message)
    {
        GUIAlertBox alert = new GUIAlertBox(Utilities.getParentFrame(parent), "Message");
        alert.addText(message);
        alert.displayWindow(parent);
    }

    /** Display a message with details in a scrolled area.
    @param parent A component of the window the alert belongs to.
    @param message The message; new lines split it into lines.
    @param details The details.
    */
    public static void displayDetails(Component parent, String message, String details)
    {
        GUIAlertBox alert = new GUIAlertBox(Utilities.getParentFrame(parent), "Message");
        alert.addText(message);
        JTextArea area = new JTextArea(details);
        area.setEditable(false);
        JScrollPane scroller = new JScrollPane(area);
        scroller.setPreferredSize(new Dimension(500, 250));
        alert.setComponent(scroller);
        alert.displayWindow(parent);
    }
}
