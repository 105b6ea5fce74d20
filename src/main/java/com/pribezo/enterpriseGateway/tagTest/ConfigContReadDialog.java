/*
 * Modal dialog that lets the user edit three continuous-read options shown as checkboxes. The
 * caller constructs it with the current values, shows it, then checks okWasPressed and reads the
 * getters. The stored values change only in doOK; cancelling through the button or Escape leaves
 * the values passed in unchanged.
 */
package com.pribezo.enterpriseGateway.tagTest;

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
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

// Configure Dialog for continuous mode
public class ConfigContReadDialog
 extends JDialog
{
    private boolean separateTags;
    private boolean useAutomode;
    private boolean useTagstream;

    private JCheckBox separateTagsCheckbox;
    private JCheckBox useAutomodeCheckbox;
    private JCheckBox useTagstreamCheckbox;

    /**
     * Stays false unless OK was the last button used, so closing the window by other means counts
     * as a cancel.
     */
    private boolean okButtonPressed = false;

    // Constructor
    public ConfigContReadDialog(
        Component parent,
        boolean newSeparateTags,
        boolean newUseAutomode,
        boolean newUseTagStream)
    {
        // Being modal, making the dialog visible blocks the caller until doOK or doCancel hides
        // it, so the result can be read right afterwards.
        super(Utilities.getParentFrame(parent), Messages.getString("ConfigContReadDialog.Title"), true); // This is a modal dialog

        separateTags = newSeparateTags;
        useAutomode = newUseAutomode;
        useTagstream = newUseTagStream;

        setLocationRelativeTo(parent);
        createDialogGUI();

        // Sizes the dialog to fit the components just added; it must follow createDialogGUI.
        pack();
    }

    // Create the dialog
    public void createDialogGUI() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        // Track tags separately
        separateTagsCheckbox = new JCheckBox(Messages.getString("ConfigContReadDialog.Checkbox.TrackTagsSeparately"), separateTags);
        separateTagsCheckbox.setFont(PropertyPanel.mediumFont);
        separateTagsCheckbox.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
        contentPane.add(separateTagsCheckbox);

        // Use automode
        useAutomodeCheckbox = new JCheckBox(Messages.getString("ConfigContReadDialog.Checkbox.UseAutomode"), useAutomode);
        useAutomodeCheckbox.setFont(PropertyPanel.mediumFont);
        useAutomodeCheckbox.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
        useAutomodeCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        contentPane.add(useAutomodeCheckbox);

        // Use Tag Stream
        useTagstreamCheckbox = new JCheckBox(Messages.getString("ConfigContReadDialog.Checkbox.UseTagStream"), useTagstream);
        useTagstreamCheckbox.setFont(PropertyPanel.mediumFont);
        useTagstreamCheckbox.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
        useTagstreamCheckbox.setEnabled(false); // always disabled
        contentPane.add(useTagstreamCheckbox);

        // The OK and Cancel buttons

        contentPane.add(Box.createVerticalStrut(20));
        JPanel buttonsPanel = new JPanel();

        JButton okButton = new JButton(Messages.getString("ConfigContReadDialog.Button.OK"));
        okButton.setFont(PropertyPanel.mediumBoldFont);
        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doOK();
            }
        });
        buttonsPanel.add(okButton);

        JButton cancelButton = new JButton(Messages.getString("ConfigContReadDialog.Button.Cancel"));
        cancelButton.setFont(PropertyPanel.mediumBoldFont);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        buttonsPanel.add(cancelButton);

        contentPane.add(buttonsPanel);
    }

    private void doOK() {
        okButtonPressed = true;

        // Copies the checkbox states into the fields that the getters return; Cancel skips this
        // step.
        separateTags = separateTagsCheckbox.isSelected();
        useAutomode = useAutomodeCheckbox.isSelected();
        useTagstream = useTagstreamCheckbox.isSelected();

        GatewayUtils.showOrSetVisible(this, false);
    }

    private void doCancel() {
        okButtonPressed = false;
        GatewayUtils.showOrSetVisible(this, false);
    }

    public boolean okWasPressed() {
        return okButtonPressed;
    }

    public boolean getSeparateTags() {
        return separateTags;
    }

    public boolean getUseAutomode() {
        return useAutomode;
    }

    public boolean getUseTagstream() {
        return useTagstream;
    }

    /**
     * JDialog calls this while it is being constructed, so Escape handling is in place before any
     * component is added. Escape routes to doCancel, the same path as the Cancel button.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() // allow the dialog to be closed by pressing the Escape key
            {
            public void actionPerformed(ActionEvent actionEvent) {
                doCancel();
            }
        };

        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

}
