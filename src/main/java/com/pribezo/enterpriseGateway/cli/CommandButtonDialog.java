/*
 * Edits a button's name and its reader-command text in a modal dialog. The constructor stores the
 * initial values, builds the form with createDialogGUI and packs it. The caller then shows the
 * dialog, which blocks until OK, Cancel or Escape hides it. doOK copies the edited text into the
 * name and action fields, while doCancel sets both to null. The caller reads the outcome through
 * okWasPressed, getName and getAction.
 */
package com.pribezo.enterpriseGateway.cli;

import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;

public class CommandButtonDialog extends JDialog 
{
    /**
     * Holds the initial name until the dialog closes, then the edited name after OK or null after
     * Cancel; okWasPressed tests this field.
     */
    private String name;
    private String action;
    private JTextField nameField;
    private JTextArea actionField;
    
    public CommandButtonDialog(Component parent, String name, String action) {
        // The third argument makes the dialog modal, so showing it blocks the calling code until
        // doOK or doCancel calls setVisible(false).
        super(Utilities.getParentFrame(parent), Messages.getString("CommandButtonDialog.Title"), true);                           
        this.name = name;
        this.action = action;
        this.setLocationRelativeTo(parent);
        createDialogGUI();
        this.pack();
    }
    
    /**
     * Creates the dialog
     */
    public void createDialogGUI() {
        Container pane = getContentPane();
        SpringLayout springs = new SpringLayout();
        pane.setLayout(springs);
        
        JLabel nameLabel = new JLabel(Messages.getString("CommandButtonDialog.Button.Name"));
        nameLabel.setFont(PropertyPanel.smallFont);
        pane.add(nameLabel);
        nameField = new JTextField(name, 40);
        nameField.setFont(PropertyPanel.smallFont);
        pane.add(nameField);
        
        JLabel actionLabel = new JLabel(Messages.getString("CommandButtonDialog.Label.ReaderCommands"));
        actionLabel.setFont(PropertyPanel.smallFont);
        pane.add(actionLabel);
        actionField = new JTextArea(action, 4, 40);
        actionField.setFont(PropertyPanel.smallFont);
        JScrollPane s = new JScrollPane(actionField);
        pane.add(s);
        
        JPanel controls = new JPanel(new GridLayout(1, 2, 5, 5));
        JButton b = new JButton(Messages.getString("CommandButtonDialog.Button.OK"));
        // Making OK the root pane's default button lets Enter in the name field confirm the dialog
        // without clicking.
        getRootPane().setDefaultButton(b);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doOK();
            }
        });
        controls.add(b);
        b = new JButton(Messages.getString("CommandButtonDialog.Button.Cancel"));
        b.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        controls.add(b);
        pane.add(controls);
        
        // Set constraints
        springs.putConstraint(SpringLayout.NORTH, nameLabel, 5, SpringLayout.NORTH, pane);
        springs.putConstraint(SpringLayout.WEST, nameLabel, 5, SpringLayout.WEST, pane);
        springs.putConstraint(SpringLayout.NORTH, nameField, 5, SpringLayout.SOUTH, nameLabel);
        springs.putConstraint(SpringLayout.WEST, nameField, 0, SpringLayout.WEST, nameLabel);
        springs.putConstraint(SpringLayout.NORTH, actionLabel, 10, SpringLayout.SOUTH, nameField);
        springs.putConstraint(SpringLayout.WEST, actionLabel, 0, SpringLayout.WEST, nameLabel);
        springs.putConstraint(SpringLayout.NORTH, s, 5, SpringLayout.SOUTH, actionLabel);
        springs.putConstraint(SpringLayout.WEST, s, 0, SpringLayout.WEST, nameLabel);
        // Ties the name field's right edge to the scroll pane's, so both get the same width, which
        // the 40-column text area sets.
        springs.putConstraint(SpringLayout.EAST, nameField, 0, SpringLayout.EAST, s);
        springs.putConstraint(SpringLayout.NORTH, controls, 20, SpringLayout.SOUTH, s);
        springs.putConstraint(SpringLayout.EAST, controls, 0, SpringLayout.EAST, s);
        // These last two constraints pin the content pane's right and bottom edges to its
        // children, and that is what gives pack a preferred size; without them the pane would
        // report no usable size.
        springs.putConstraint(SpringLayout.EAST, pane, 5, SpringLayout.EAST, s);
        springs.putConstraint(SpringLayout.SOUTH, pane, 10, SpringLayout.SOUTH, controls);
    }        
    
    private void doOK() { 
        name = nameField.getText();
        action = actionField.getText();
        setVisible(false);
    }
        
    private void doCancel() {
        name = null;
        action = null;
        setVisible(false);
    }
    
    /**
     * Returns true when name is non-null; doCancel nulls it, while doOK stores the text field's
     * content there.
     */
    public boolean okWasPressed() {
        if (name != null)
            return true;
        return false;
    }
    
    public String getName() {
        return name;
    }
    
    public String getAction() {
        return action;
    }
    
    @Override
    protected JRootPane createRootPane() {
      ActionListener actionListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent actionEvent)
        {
          doCancel();
        }
      };
      JRootPane rootPane = new JRootPane();
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
      return rootPane;
    }
}
