/*
 * Builds a two-column Swing preference panel. The left column picks the TCP listener interface and
 * port. The right column holds the Gen2 scroll and inventory parameters, a communication timeout
 * and a use-these-parameters checkbox. displayPreferences loads every control from Preferences,
 * falling back to the DEFAULT_ constants for unset keys. actionPerformed is the one listener for
 * all controls: each event may first reset one group to defaults, then copies every control back
 * into Preferences and writes them. selectIPAddress and actionPerformed share the isAdjusting
 * flag, so that selecting a combo entry from code does not trigger a save.
 */
package com.pribezo.enterpriseGateway.preferences;

import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing_ext.GUIApplicationWindow;
import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.VisualInetAddress;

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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Registers itself as the ActionListener of its combo box, text fields, checkbox and buttons, so
 * one handler persists every change.
 */
public class PreferencesAcquire
  extends GUIPreferencePanel
  implements ActionListener {
  
  /**
   * ***********************************************************************
   * Acquire Panel TCP Listener options
   * ***********************************************************************
   */
  
  /** Real Acquiring TCP IP */
  public static final String LISTENER_IP = "Acquire_ListenerIP";
  
  /** Real Acquiring TCP Port */
  public static final String LISTENER_PORT = "Acquire_ListenerPort";
  
  /** Override acquire properties with global properties. */
  public static final String USE_ACQUIRE_PREFERENCES = "Acquire_Use Preferences";
  
  /** Communication Timeout */
  public static final String COMM_TIMEOUT = "Communication Timeout (sec)";
  
  /**
   * Stored as LISTENER_IP whenever the automatic combo entry is selected, and passed to
   * selectIPAddress when the TCP defaults are restored.
   */
  public static final String DEFAULT_LISTENER_IP = GatewayUtils.mt;
  
  /**
   * Default listener port, inside the 0 to 65535 range that portField accepts.
   */
  public static final int DEFAULT_LISTENER_PORT = 4000;
  
  public static final boolean DEFAULT_USE_PREFERENCES = true;
  
  /**
   * Default for COMM_TIMEOUT; commTimeoutField accepts 1 to 255.
   */
  public static final int DEFAULT_COMM_TIMEOUT = 15;
  
  /**
   * Entry 0 is the automatic label string; later entries come from GatewayUtils.getIPInterfaces,
   * and only VisualInetAddress entries are saved as an address.
   */
  private JComboBox interfaceComboBox;
  
  private GUITextField portField;
  
  private JButton defaultInterfaceButton;
  
  private InventoryField commTimeoutField;
  
  private JCheckBox useDefaultCheckbox;
  
  private JButton defaultAcquireParamsButton;
  
  /**
   * Column headers for the scroll and inventory columns of the Gen2 grid.
   */
  private final String scrollHeader = Messages.getString("PreferencesAcquire.5"); //$NON-NLS-1$
  private final String inventoryHeader = Messages.getString("PreferencesAcquire.6"); //$NON-NLS-1$
  
  /**
   * Set true while selectIPAddress changes the combo selection, so the action events that
   * selection fires return early in actionPerformed instead of saving values that are only partly
   * loaded.
   */
  private boolean isAdjusting = false;
  
  /**
   * ***********************************************************************
   * Acquire Panel options
   * ***********************************************************************
   */
  
  public static final String SCROLL_G2_CYCLES = "Acquire_Global Scroll_G2 - Cycles"; //$NON-NLS-1$
  public static final String SCROLL_G2_COUNT = "Acquire_Global Scroll_G2 - Count"; //$NON-NLS-1$
  public static final String SCROLL_G2_Q = "Acquire_Gloval_Scroll_G2 - Q"; //$NON-NLS-1$
  
  /**
   * Inventory keys mirror the scroll keys, one key per row of the Gen2 grid.
   */
  public static final String INVENTORY_G2_CYCLES = "Acquire_Inventory_G2 - Cycles"; //$NON-NLS-1$
  public static final String INVENTORY_G2_COUNT = "Acquire_Inventory_G2 - Count"; //$NON-NLS-1$
  public static final String INVENTORY_G2_Q = "Acquire_Inventory_G2 - Q"; //$NON-NLS-1$
  
  /**
   * Bounds applied to the cycle, count and Q fields through setNumericalRange; the grid's row
   * labels repeat them as text.
   */
  public static final int G2_CYCLES_MIN = 1;
  public static final int G2_CYCLES_MAX = 100;
  public static final int G2_COUNT_MIN = 1;
  public static final int G2_COUNT_MAX = 100;
  public static final int G2_Q_MIN = 0;
  public static final int G2_Q_MAX = 7;
  
  /**
   * Used when a key is unset, and written into the fields when the acquire defaults button is
   * pressed.
   */
  public static final int DEFAULT_SCROLL_G2_CYCLES = 1;
  public static final int DEFAULT_SCROLL_G2_COUNT = 10;
  public static final int DEFAULT_SCROLL_G2_Q = 0;
  public static final int DEFAULT_INVENTORY_G2_CYCLES = 1;
  public static final int DEFAULT_INVENTORY_G2_COUNT = 1;
  public static final int DEFAULT_INVENTORY_G2_Q = 3;
  
  /**
   * Scroll-column fields, one per grid row; the inventory-column fields below follow the same row
   * order.
   */
  private InventoryField scrollG2CyclesField;
  private InventoryField scrollG2CountField;
  private InventoryField scrollG2QField;
  
  private InventoryField inventoryG2CyclesField;
  private InventoryField inventoryG2CountField;
  private InventoryField inventoryG2QField;
  
  public static Font smallFont = new Font(GatewayUtils.sserif, Font.BOLD, 12);
  public static Font tinyFont = new Font(GatewayUtils.sserif, Font.BOLD, 11);
  public static Color foregroundColor = GUIApplicationWindow.DEFAULT_FOREGROUND_COLOR;
  
  public PreferencesAcquire() {
    setName(Messages.getString("PreferencesAcquire.Title")); //$NON-NLS-1$
    setDescription(GatewayUtils.mt);
    
    // One row with two equal columns: TCP listener options on the left and Gen2 parameters on the
    // right, in the order they are added.
    getMainPanel().setLayout(new GridLayout(1, 2));
    
    getMainPanel().add(createTCPListenerOptions());
    getMainPanel().add(createAcquireParamsOptions());
  }
  
  private Component createTCPListenerOptions() {
    /** Panel for portions of the dialog */
    JPanel panel = new JPanel();

    TitledBorder border =
      BorderFactory.createTitledBorder(BorderFactory.createLineBorder(foregroundColor),
      Messages.getString("PreferencesAcquire.TCPListenerArea"), //$NON-NLS-1$
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, smallFont,
        foregroundColor);

    panel.setBorder(border);
    panel.setLayout(new BorderLayout());
    
    // The four message fragments are joined into a single label text.
    StringBuffer sb = new StringBuffer();
    
    sb.append(Messages.getString("PreferencesAcquire.TCPInstructionsHTML1")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesAcquire.TCPInstructionsHTML2")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesAcquire.TCPInstructionsHTML3")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesAcquire.TCPInstructionsHTML4")); //$NON-NLS-1$
    
    JLabel instructionLabel = new JLabel(sb.toString());
    instructionLabel.setFont(smallFont);
    panel.add(instructionLabel, BorderLayout.NORTH);
    
    JPanel centerPanel = new JPanel();
    
    // Every label after the first gets 10 pixels of top space to separate the label and control
    // pairs; controls sit directly under their label.
    Insets ipInsets = new Insets(0, 0, 0, 0);
    Insets labelInsets = new Insets(10, 0, 0, 0);
    
    centerPanel.setLayout(new GridBagLayout());
    // A single column whose rows are advanced through gridy; each component is anchored WEST and
    // not stretched.
    GridBagConstraints c =
      new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, ipInsets, 0, 0);
    c.gridy = 0;
    JLabel label = new JLabel(Messages.getString("PreferencesAcquire.UseThisInterface")); //$NON-NLS-1$
    label.setFont(smallFont);
    centerPanel.add(label, c);
    c.gridy++;
    // get possible IP Interfaces
    Vector vec = GatewayUtils.getIPInterfaces();
    // The automatic entry goes in at index 0, which selectIPAddress uses as its fallback; because
    // it is not a VisualInetAddress, actionPerformed maps it to DEFAULT_LISTENER_IP.
    vec.add(0, Messages.getString("PreferencesAcquire.IPAutomatic")); //$NON-NLS-1$
    interfaceComboBox = new JComboBox(vec);
    interfaceComboBox.setFont(PropertyPanel.smallFont);
    interfaceComboBox.addActionListener(this);
    centerPanel.add(interfaceComboBox, c);
    
    c.gridy++;
    c.insets = labelInsets;
    label = new JLabel(Messages.getString("PreferencesAcquire.UseThisPort")); //$NON-NLS-1$
    label.setFont(smallFont);
    centerPanel.add(label, c);
    
    c.gridy++;
    c.insets = ipInsets;
    portField = new GUITextField(2, 5);
    // Limits the port to the TCP range 0 to 65535.
    portField.setNumericalRange(0, 65535);
    portField.addActionListener(this);
    portField.setFont(smallFont);
    centerPanel.add(portField, c);
    
    c.gridy++;
    // The button's row takes all spare height and anchors to the page end, so the button sits at
    // the bottom of the column.
    c.anchor = GridBagConstraints.PAGE_END;
    c.weighty = 1.0f;
    defaultInterfaceButton = new JButton(Messages.getString("PreferencesAcquire.Button.RestoreTCPDefaults")); //$NON-NLS-1$
    defaultInterfaceButton.addActionListener(this);
    defaultInterfaceButton.setFont(smallFont);
    centerPanel.add(defaultInterfaceButton, c);
    
    panel.add(centerPanel, BorderLayout.CENTER);
    
    return panel;
  }
  
  private void selectIPAddress(String ipAddressString) {
    // Must be set before the first setSelectedIndex, since each selection change fires an action
    // event into actionPerformed.
    isAdjusting = true;
    
    // make auto mode the default
    interfaceComboBox.setSelectedIndex(0);
    
    // Scans from index 0, skipping entries that are not VisualInetAddress; the first match wins
    // and ends the loop.
    for (int i = 0; i < interfaceComboBox.getItemCount(); i++) {
      Object item = interfaceComboBox.getItemAt(i);
      
      if (item instanceof VisualInetAddress) {
        VisualInetAddress addr = (VisualInetAddress) item;
        
        String addrStr = addr.getInetAddress().getHostAddress();
        
        if (addrStr.equals(ipAddressString)) {
          interfaceComboBox.setSelectedIndex(i);
          break;
        }
      }
    }
    
    // Cleared after the loop so that selections made by the user save again.
    isAdjusting = false;
    
  }
  
  /**
   * Builds the right column from top to bottom: checkbox, Gen2 grid, timeout row and restore
   * button, each centered on the page axis.
   */
  private Component createAcquireParamsOptions() {
    // Aquire Global Variables
    JPanel panel = new JPanel();

    TitledBorder border =
      BorderFactory.createTitledBorder(BorderFactory.createLineBorder(foregroundColor),
      Messages.getString("PreferencesAcquire.Gen2Params"), //$NON-NLS-1$
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, smallFont,
        foregroundColor);

    panel.setBorder(border);
    panel.setLayout(new BorderLayout());
    
    StringBuffer sb = new StringBuffer();
    
    sb.append(Messages.getString("PreferencesAcquire.G2Params.InstructionsHTML1")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesAcquire.G2Params.InstructionsHTML2")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesAcquire.G2Params.InstructionsHTML3")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesAcquire.G2Params.InstructionsHTML4")); //$NON-NLS-1$
    
    JLabel instructionLabel = new JLabel(sb.toString());
    instructionLabel.setFont(smallFont);
    
    panel.add(instructionLabel, BorderLayout.NORTH);
    
    JPanel centerPanel = new JPanel();
    centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
    
    // Starts checked, matching DEFAULT_USE_PREFERENCES; displayPreferences then replaces this with
    // the stored USE_ACQUIRE_PREFERENCES value.
    useDefaultCheckbox =
      new JCheckBox(Messages.getString("PreferencesAcquire.Checkbox.UseTheseParams"), true); //$NON-NLS-1$
    useDefaultCheckbox.setFont(getFont().deriveFont(Font.BOLD, 12f));
    useDefaultCheckbox.addActionListener(this);
    useDefaultCheckbox.setAlignmentX(Component.CENTER_ALIGNMENT);
    centerPanel.add(useDefaultCheckbox);
    
    JPanel g2Panel = createC1G2Options();
    
    centerPanel.add(g2Panel);
    
    JPanel timeoutPanel = new JPanel();
    
    timeoutPanel.add(new InventoryLabel(this,
      Messages.getString("PreferencesAcquire.CommunicationTimeoutLabel"))); //$NON-NLS-1$
    // Uses the same InventoryField styling as the Gen2 grid and reports to this panel's
    // actionPerformed; it accepts 1 to 255.
    commTimeoutField = new InventoryField(this, 2, this);
    commTimeoutField.setNumericalRange(1, 255);
    timeoutPanel.add(commTimeoutField);
    timeoutPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    centerPanel.add(timeoutPanel);
    
    defaultAcquireParamsButton =
      new JButton(Messages.getString("PreferencesAcquire.Button.RestoreAcquireDefaults")); //$NON-NLS-1$
    defaultAcquireParamsButton.addActionListener(this);
    defaultAcquireParamsButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    defaultAcquireParamsButton.setFont(smallFont);
    centerPanel.add(defaultAcquireParamsButton);
    
    panel.add(centerPanel, BorderLayout.CENTER);
    
    return panel;
  }
  
  /**
   * Create Inventory options
   */
  
  private JPanel createC1G2Options() {
    // Builds a three-column grid of row labels, the scroll column and the inventory column, with
    // one row each for cycles, count and Q.
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0,
      GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(1,
        1, 1, 1), 0, 0);
    
    // The empty first header cell takes all spare width and pushes the label and field columns to
    // the right; weightx returns to 0 for all later cells.
    c.weightx = 1f;
    panel.add(new JLabel(GatewayUtils.mt), c);
    c.gridx++;
    c.weightx = 0f;
    c.anchor = GridBagConstraints.CENTER;
    panel.add(new ColumnLabel(this, scrollHeader), c);
    c.gridx++;
    panel.add(new ColumnLabel(this, inventoryHeader), c);
    
    // Each row resets gridx to 0 and moves down one, then places the label, scroll field and
    // inventory field from left to right.
    c.gridx = 0;
    c.gridy++;
    panel.add(new InventoryLabel(this,
      "Acquire Cycles (1-100)"), c); //$NON-NLS-1$
    scrollG2CyclesField = new InventoryField(this, 2, this);
    inventoryG2CyclesField = new InventoryField(this, 2,
      this);
    scrollG2CyclesField.setNumericalRange(G2_CYCLES_MIN, G2_CYCLES_MAX);
    inventoryG2CyclesField
      .setNumericalRange(G2_CYCLES_MIN, G2_CYCLES_MAX);
    c.gridx++;
    panel.add(scrollG2CyclesField, c);
    c.gridx++;
    panel.add(inventoryG2CyclesField, c);
    
    c.gridx = 0;
    c.gridy++;
    panel.add(
      new InventoryLabel(this, "Acquire Count (1-100)"), c); //$NON-NLS-1$
    scrollG2CountField = new InventoryField(this, 2, this);
    inventoryG2CountField = new InventoryField(this, 2,
      this);
    scrollG2CountField.setNumericalRange(G2_COUNT_MIN, G2_COUNT_MAX);
    inventoryG2CountField.setNumericalRange(G2_COUNT_MIN, G2_COUNT_MAX);
    c.gridx++;
    panel.add(scrollG2CountField, c);
    c.gridx++;
    panel.add(inventoryG2CountField, c);
    
    c.gridx = 0;
    c.gridy++;
    panel.add(new InventoryLabel(this, "Q (0-7)"), c); //$NON-NLS-1$
    scrollG2QField = new InventoryField(this, 2, this);
    inventoryG2QField = new InventoryField(this, 2, this);
    scrollG2QField.setNumericalRange(G2_Q_MIN, G2_Q_MAX);
    inventoryG2QField.setNumericalRange(G2_Q_MIN, G2_Q_MAX);
    c.gridx++;
    panel.add(scrollG2QField, c);
    c.gridx++;
    panel.add(inventoryG2QField, c);
    
    // This empty filler row absorbs spare height, so the parameter rows stay packed at the top.
    c.weighty = 1f;
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel(GatewayUtils.mt), c);
    
    return panel;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.pribezo.core.swing_ext.GUIPreferencePanel#displayPreferences(java.lang.Object)
   */
  public void displayPreferences(Object caller) {
    // Fills every control from Preferences, using the DEFAULT_ constants for unset keys.
    portField.setText(Preferences.get(LISTENER_PORT, DEFAULT_LISTENER_PORT));
    // Because selectIPAddress raises isAdjusting, the combo change made here does not save the
    // Gen2 fields before they are loaded below.
    selectIPAddress(Preferences.get(LISTENER_IP, DEFAULT_LISTENER_IP));
    
    scrollG2CyclesField.setText(Preferences.get(SCROLL_G2_CYCLES, DEFAULT_SCROLL_G2_CYCLES));
    scrollG2CountField.setText(Preferences.get(SCROLL_G2_COUNT, DEFAULT_SCROLL_G2_COUNT));
    scrollG2QField.setText(Preferences.get(SCROLL_G2_Q, DEFAULT_SCROLL_G2_Q));
    
    inventoryG2CyclesField.setText(Preferences
      .get(INVENTORY_G2_CYCLES, DEFAULT_INVENTORY_G2_CYCLES));
    inventoryG2CountField.setText(Preferences
      .get(INVENTORY_G2_COUNT, DEFAULT_INVENTORY_G2_COUNT));
    inventoryG2QField.setText(Preferences.get(INVENTORY_G2_Q, DEFAULT_INVENTORY_G2_Q));
    
    commTimeoutField.setText(Preferences.get(COMM_TIMEOUT, DEFAULT_COMM_TIMEOUT));
    
    useDefaultCheckbox.setSelected(Preferences.get(USE_ACQUIRE_PREFERENCES, DEFAULT_USE_PREFERENCES));
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * java.awt.event.ActionListener#actionPerformed(java.awt.event
   * .ActionEvent)
   */
  public void actionPerformed(ActionEvent evt) {
    // Ignores the combo events fired while selectIPAddress is changing the selection.
    if (isAdjusting) {
      return;
    }
    
    // Defaults are written into the controls first, so the save below persists them; this button
    // resets the Gen2 grid, the timeout and the checkbox but leaves the interface and port alone.
    if (evt.getSource() == defaultAcquireParamsButton) {
      scrollG2CyclesField.setText(DEFAULT_SCROLL_G2_CYCLES);
      scrollG2CountField.setText(DEFAULT_SCROLL_G2_COUNT);
      scrollG2QField.setText(DEFAULT_SCROLL_G2_Q);
      
      inventoryG2CyclesField.setText(DEFAULT_INVENTORY_G2_CYCLES);
      inventoryG2CountField.setText(DEFAULT_INVENTORY_G2_COUNT);
      inventoryG2QField.setText(DEFAULT_INVENTORY_G2_Q);
      
      commTimeoutField.setText(DEFAULT_COMM_TIMEOUT);
      
      useDefaultCheckbox.setSelected(true);
    } else if (evt.getSource() == defaultInterfaceButton) {
      selectIPAddress(DEFAULT_LISTENER_IP);
      portField.setText(DEFAULT_LISTENER_PORT);
    }
    
    // Every event from any control saves the whole panel, not only the control that fired; each
    // number is read through getInteger.
    Preferences.set(SCROLL_G2_CYCLES, scrollG2CyclesField.getInteger());
    Preferences.set(SCROLL_G2_COUNT, scrollG2CountField.getInteger());
    Preferences.set(SCROLL_G2_Q, scrollG2QField.getInteger());
    
    Preferences.set(INVENTORY_G2_CYCLES, inventoryG2CyclesField.getInteger());
    Preferences.set(INVENTORY_G2_COUNT, inventoryG2CountField.getInteger());
    Preferences.set(INVENTORY_G2_Q, inventoryG2QField.getInteger());
    
    Preferences.set(COMM_TIMEOUT, commTimeoutField.getInteger());
    
    Preferences.set(USE_ACQUIRE_PREFERENCES, useDefaultCheckbox.isSelected());
    Preferences.set(LISTENER_PORT, portField.getInteger());
    
    // get the given IP address
    Object item = interfaceComboBox.getSelectedItem();
    
    if (item instanceof VisualInetAddress) {
      VisualInetAddress addr = (VisualInetAddress) item;
      
      Preferences.set(LISTENER_IP, addr.getInetAddress().getHostAddress());
    } else {
      Preferences.set(LISTENER_IP, DEFAULT_LISTENER_IP);
    }
    
    // Persists all the keys set above in one write.
    Preferences.write();
  }
  
  /**
   * Right-aligned, bold 12-point header for a Gen2 grid column.
   */
  static class ColumnLabel
    extends JLabel {
    final PreferencesAcquire owner;
    
    public ColumnLabel(PreferencesAcquire owner, String text) {
      super(text);
      this.owner = owner;
      setHorizontalAlignment(SwingConstants.RIGHT);
      setFont(getFont().deriveFont(Font.BOLD, 12f));
    }
  }
  
  /**
   * Right-aligned row label for the Gen2 grid; the text goes through String.valueOf, so a null
   * text shows as "null", and GatewayUtils.spc is appended to it.
   */
  static class InventoryLabel
    extends JLabel {
    final PreferencesAcquire owner;
    
    public InventoryLabel(PreferencesAcquire owner, String text) {
      super(new StringBuffer(String.valueOf(text)).append(GatewayUtils.spc).toString());
      this.owner = owner;
      setHorizontalAlignment(SwingConstants.RIGHT);
      setFont(getFont().deriveFont(Font.BOLD, 12f));
    }
  }
  
  /**
   * Numeric field for the Gen2 grid and the timeout row: right-aligned, bold 11-point, enabled and
   * registered with the given listener, with setListenForLostFocus switched on.
   */
  static class InventoryField
    extends GUITextField {
    final PreferencesAcquire owner;
    
    public InventoryField(
      PreferencesAcquire owner, int type, ActionListener listener) {
      super(type, 3);
      this.owner = owner;
      setEnabled(true);
      addActionListener(listener);
      setListenForLostFocus(true);
      setHorizontalAlignment(SwingConstants.RIGHT);
      setFont(getFont().deriveFont(Font.BOLD, 11f));
    }
  }
  
}
