/*
 * Modal dialog that asks for a timed-read duration in a text field limited to 1 through 300. The
 * constructor seeds the field from the caller's duration, builds the widgets and packs the window.
 * OK stores the parsed field value in duration, while Cancel and Escape store 0. okWasPressed
 * treats any nonzero duration as OK, so this one field carries both the result and the outcome.
 */
package com.pribezo.enterpriseGateway.tagTest;

import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * 
 * A dialog box that pops up and prompts the user for options for a timed
 * test. Currently this box only prompts for one option: the duration.
 * 
 */
public class ConfigTimedReadDialog extends JDialog
{
    /**
     * Holds both the result and the OK flag, with 0 meaning cancelled. Before any button is used
     * it holds the constructor argument, so okWasPressed already returns true if that argument was
     * nonzero.
     */
    private int              duration;
    private GUITextField     durationField;

    //--------------------------------------------------------------------------

    public ConfigTimedReadDialog
         (Component  owner,
          int        duration)
    {
        // Passing true makes the dialog modal, so showing it blocks the caller until the dialog is
        // hidden.
        super (Utilities.getParentFrame(owner), Messages.getString("ConfigTimedReadDialog.Title"), true);
        this.duration = duration;

        createDialogGUI();

        pack();
    }

    //--------------------------------------------------------------------------

    public void createDialogGUI()
    {
        // Create the panel to hold all the contents

        Container contentPane = getContentPane();
        contentPane.setLayout (new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        // The top panel, holding the main message & options

                // Panel for duration
                
                JPanel durationPanel = new JPanel();

                    JLabel durationLabel = new JLabel(Messages.getString("ConfigTimedReadDialog.ReadDuration1Through300")); //$NON-NLS-1$
                        durationLabel.setFont(PropertyPanel.mediumFont);
                    durationPanel.add(durationLabel);

                    durationField = new GUITextField(2, 2);
                        // The starting text is GatewayUtils.mt's string form followed by duration
                        // in decimal; doOK parses it back through getInteger.
                        durationField.setText(new StringBuffer(String.valueOf(GatewayUtils.mt)).append(duration).toString());
                        durationField.setNumericalRange(1, 300);
                        durationField.setFont(PropertyPanel.mediumFont);
                    durationPanel.add(durationField);

            contentPane.add(durationPanel);

        contentPane.add (Box.createVerticalStrut(20));

        // The bottom panel, holds the OK and cancel buttons

        JPanel buttonsPanel = new JPanel();

            // OK button

            JButton okButton = new JButton(Messages.getString("ConfigTimedReadDialog.Button.OK")); //$NON-NLS-1$
                okButton.setFont (PropertyPanel.mediumBoldFont);
            // Pressing Enter fires this default button, which runs doOK.
            getRootPane().setDefaultButton(okButton);
                okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        doOK();
                    }
                });
            buttonsPanel.add(okButton);

            // Cancel button

            JButton cancelButton = new JButton(Messages.getString("ConfigTimedReadDialog.Button.Cancel")); //$NON-NLS-1$
                cancelButton.setFont(PropertyPanel.mediumBoldFont);
                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        doCancel();
                    }
                });
            buttonsPanel.add(cancelButton);

        contentPane.add(buttonsPanel);
    }

    //--------------------------------------------------------------------------

    private void doOK()
    {
        // Example: the user types 45 and presses OK, so duration becomes 45 and okWasPressed
        // returns true. If getInteger yields 0 here, the outcome reads the same as a cancel. The
        // value is stored before the showOrSetVisible call.
        duration = durationField.getInteger();
        GatewayUtils.showOrSetVisible(this, false);
    }

    //--------------------------------------------------------------------------

    private void doCancel()
    {
        // 0 is the cancel marker that okWasPressed tests, so any earlier duration is discarded.
        duration = 0;
        GatewayUtils.showOrSetVisible(this, false);
    }
    
    //--------------------------------------------------------------------------

    public boolean okWasPressed()
    {
        // Returns false after Cancel, after Escape, and after an OK whose field parsed to 0.
        if (duration != 0)
            return true;
        else
            return false;
    }

    //--------------------------------------------------------------------------

    public int getDuration()
    {
        return duration;
    }

    //--------------------------------------------------------------------------

    protected JRootPane createRootPane()
    {
        // JDialog's constructor calls this override, so Escape is bound before the duration field
        // exists. Pressing Escape runs doCancel, which sets duration to 0.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                doCancel();
            }
        };

        JRootPane rootPane = new JRootPane();

        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW catches Escape whichever component in the dialog has focus.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

}
