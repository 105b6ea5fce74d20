/*
 * Modal dialog that collects a repetition count in a text field limited to 1 through 10, plus
 * three checkboxes for a single read. The constructor stores the caller's starting values. It then
 * calls createDialogGUI to build widgets seeded from those values, and pack sizes the window. OK,
 * Cancel and Escape each set okButtonPressed and hide the dialog, which ends the modal show. The
 * caller then checks okWasPressed and calls the getters, which read the widgets directly rather
 * than the stored fields.
 */
package com.pribezo.enterpriseGateway.tagTest;

import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * 
 * Dialog box, for getting number of times to read the tag(s) in a field. It asks
 * for a number from 1 to 10.
 * 
 */
public class ConfigSingleReadDialog extends JDialog
{
    /**
     * Starting values from the constructor, used only to seed the widgets. No getter returns them,
     * so they do not change when the user edits the dialog.
     */
    private int              numReps;
    private boolean          averageReps;
    private boolean          calculateSlope;
    private boolean          calculateSlopeInitial;

    private GUITextField     repsField;
    private JCheckBox        averageRepsCheckbox;
    private JCheckBox        calculateSlopeCheckbox;
    private JCheckBox        calculateSlopeInitialCheckbox;

    /**
     * Starts false, and only the OK listener sets it true. Cancel and Escape clear it, so if the
     * dialog is shown again after an OK, backing out those ways does not leave a stale true.
     */
    private boolean          okButtonPressed = false;

    //--------------------------------------------------------------------------

    public ConfigSingleReadDialog
         (Component  owner,
          int        numReps, 
          boolean    averageReps, 
          boolean    calculateSlope,
          boolean    calculateSlopeInitial)
    {
        // Passing true makes the dialog modal, so showing it blocks the caller until the dialog is
        // hidden. The frame returned by Utilities.getParentFrame(owner) becomes the owner window.
        super (Utilities.getParentFrame(owner), Messages.getString("ConfigSingleReadDialog.Title"), true);
        
        this.numReps               = numReps;
        this.averageReps           = averageReps;
        this.calculateSlope        = calculateSlope;
        this.calculateSlopeInitial = calculateSlopeInitial;

        setLocationRelativeTo (owner);

        setLocationRelativeTo(owner);
        // The widgets must exist before pack, because pack sizes the window from the preferred
        // sizes of the content pane's children.
        createDialogGUI();

        pack();
    }

    //--------------------------------------------------------------------------

    public void createDialogGUI()
    {
        // Create the panel to hold all the contents

        Container contentPane = getContentPane();
        // PAGE_AXIS stacks the message panel, a 20-pixel strut and the button panel from top to
        // bottom.
        contentPane.setLayout (new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        // The top panel, holding the main message & options

        JPanel messagePanel = new JPanel();
            messagePanel.setLayout (new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
            messagePanel.setAlignmentX(0.5f);
            messagePanel.setBorder    (BorderFactory.createLineBorder(Color.orange));
        contentPane.add(messagePanel);

            // Panel for # reps

            JPanel repsPanel = new JPanel(new FlowLayout());
                repsPanel.setBorder(BorderFactory.createLineBorder(Color.red));
                repsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

                repsField = new GUITextField(2, 2);
                    // The starting text is GatewayUtils.mt's string form followed by numReps in
                    // decimal; getNumReps later reads it back through getInteger.
                    repsField.setText(new StringBuffer(String.valueOf(GatewayUtils.mt)).append(numReps).toString());
                    repsField.setNumericalRange(1, 10);
                    repsField.setFont(PropertyPanel.mediumFont);
                    repsField.setAlignmentX(Component.LEFT_ALIGNMENT);
                repsPanel.add(repsField);

                JLabel repsLabel = new JLabel(Messages.getString("ConfigSingleReadDialog.RepetitionsOneThroughTen")); //$NON-NLS-1$
                    repsLabel.setFont(PropertyPanel.mediumFont);
                    repsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
                repsPanel.add(repsLabel);

            messagePanel.add(repsPanel);

            averageRepsCheckbox = new JCheckBox(Messages.getString("ConfigSingleReadDialog.AverageRepetitions"), averageReps);
                averageRepsCheckbox.setFont(PropertyPanel.mediumFont);
                averageRepsCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);

                // Clicking Average enables or disables both slope checkboxes to match its new
                // state. The trim box is set from the Average box alone, not from the slope box.
                // Disabling a box keeps its selection, and the getters still report that
                // selection.
                averageRepsCheckbox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        calculateSlopeCheckbox.setEnabled(averageRepsCheckbox.isSelected());
                        calculateSlopeInitialCheckbox.setEnabled(averageRepsCheckbox.isSelected());
                    }
                });
            messagePanel.add(averageRepsCheckbox);

            calculateSlopeCheckbox = new JCheckBox(Messages.getString("ConfigSingleReadDialog.Checkbox.CalculateReadRate"), calculateSlope);
                calculateSlopeCheckbox.setFont(PropertyPanel.mediumFont);
                calculateSlopeCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
                // Clicking the slope box enables or disables the trim box to match. The trim box
                // keeps its selection either way.
                calculateSlopeCheckbox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        calculateSlopeInitialCheckbox.setEnabled(calculateSlopeCheckbox.isSelected());
                    }
                });
            messagePanel.add(calculateSlopeCheckbox);

            calculateSlopeInitialCheckbox = new JCheckBox(Messages.getString("ConfigSingleReadDialog.Checkbox.TrimStragglers"), calculateSlopeInitial);
                calculateSlopeInitialCheckbox.setFont(PropertyPanel.mediumFont);
                calculateSlopeInitialCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
                // The starting enabled state follows only the starting slope value. averageReps
                // does not affect which boxes start enabled, because the Average listener runs
                // only on a click.
                calculateSlopeInitialCheckbox.setEnabled(calculateSlopeCheckbox.isSelected());
            messagePanel.add(calculateSlopeInitialCheckbox);

        contentPane.add (Box.createVerticalStrut(20));

        // The bottom panel, holds the OK and cancel buttons

        JPanel buttonsPanel = new JPanel();
            buttonsPanel.setAlignmentX(0.5f);
            buttonsPanel.setBorder(BorderFactory.createLineBorder(Color.green));

            // OK button

            JButton okButton = new JButton(Messages.getString("ConfigSingleReadDialog.Button.OK")); //$NON-NLS-1$
                okButton.setFont (PropertyPanel.mediumBoldFont);
            // Pressing Enter in the dialog fires this default button, so it follows the same path
            // as clicking OK.
            getRootPane().setDefaultButton(okButton);
                okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        okButtonPressed = true;
                        // Hiding ends the modal show and returns control to the code that opened
                        // the dialog, with okButtonPressed already set.
                        hide();
                    }
                });
            buttonsPanel.add(okButton);

            // Cancel button

            JButton cancelButton = new JButton(Messages.getString("ConfigSingleReadDialog.Button.Cancel")); //$NON-NLS-1$
                cancelButton.setFont(PropertyPanel.mediumBoldFont);
                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        okButtonPressed = false;
                        hide();
                    }
                });
            buttonsPanel.add(cancelButton);

        contentPane.add(buttonsPanel);
    }

    //--------------------------------------------------------------------------

    public boolean okWasPressed()
    {
        return okButtonPressed;
    }

    //--------------------------------------------------------------------------

    public int getNumReps()
    {
        // Parses the field on every call, so the result reflects the current text even after
        // Cancel; check okWasPressed first.
        return repsField.getInteger();
    }

    //--------------------------------------------------------------------------

    public boolean getAverageReps()
    {
        return averageRepsCheckbox.isSelected();
    }

    //--------------------------------------------------------------------------

    public boolean getCalculateSlope()
    {
        return calculateSlopeCheckbox.isSelected();
    }

    //--------------------------------------------------------------------------

    public boolean getCalculateSlopeInitial()
    {
        return calculateSlopeInitialCheckbox.isSelected();
    }
    
    //--------------------------------------------------------------------------

    protected JRootPane createRootPane()
    {
        // JDialog's constructor builds its root pane by calling this override, so the Escape
        // binding exists before the rest of the constructor runs.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                okButtonPressed = false;
                hide();
            }
        };

        JRootPane rootPane = new JRootPane();

        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
        // Escape then follows the same path as Cancel.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

}
