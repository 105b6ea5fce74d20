package com.pribezo.core.awt;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

/** An alert box. A modal window showing lines of text. The AWT twin of
com.pribezo.core.swing.GUIAlertBox: only the OK button shows by default.
 */
public class GUIAlertBox extends GUIWindow
{
    /** The panel holding the text lines. */
    private Panel textPanel = new Panel(new GridLayout(0, 1));

    /** Create a modal alert box. */
    public GUIAlertBox(Frame owner, String title)
    {
        super(owner, MODAL_DIALOG);
        setTitle(title);
        getCancelButton().setVisible(false);
        getCloseButton().setVisible(false);
        getMainPanel().add(textPanel);
    }

    /** Add a line of text. Embedded new lines give several lines. */
    public void addText(String text)
    {
        String[] lines = String.valueOf(text).split("\n", -1);
        for (int i = 0; i < lines.length; i++) textPanel.add(new Label(lines[i]));
    }

    /** Display an error: what was being attempted and the error's message. */
    public static void displayError(Component parent, String what, Exception e)
    {
        GUIAlertBox alert = new GUIAlertBox(com.pribezo.core.swing.Utilities.getParentFrame(parent), "Error");
        alert.addText(com.pribezo.core.swing.GUIAlertBox.errorText(what, e));
        alert.displayWindow(parent);
    }
}
