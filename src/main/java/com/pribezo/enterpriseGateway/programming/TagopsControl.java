/*
 * Edits one numbered tag-operation entry as a single row of Swing widgets, and converts that entry
 * to and from its text form. configureControlForReaderOps splits an operation string into an
 * action name and its parameters and loads each parameter into its widget through the setters.
 * configureControlForSelectedAction then shows only the widgets that action uses. toString goes
 * the other way: it writes the row number and, when the row checkbox is ticked, the action plus
 * the parameters that getParamStringForAction builds from the getters. The action names are
 * matched in the actions array and in three methods, so all of these must stay in step.
 */
package com.pribezo.enterpriseGateway.programming;

import com.pribezo.core.swing.GUILabel;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.ParamPanel;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.common.HexKeyAdapter;
import com.pribezo.enterpriseGateway.common.SubmitKeyAdapter;
import com.pribezo.enterpriseRFID.util.Converters;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Listens to its own row checkbox, action combo and the two lock checkboxes. The order in which
 * createGUI adds children matters, because enableControl and configureControlForSelectedAction
 * skip children by index.
 */
public class TagopsControl extends JPanel implements ActionListener
{
  
  private int num = 0;
  /**
   * Each entry must be spelled as in the equalsIgnoreCase branches of
   * configureControlForReaderOps, configureControlForSelectedAction and getParamStringForAction. A
   * name missing from one of them is disabled or reported as unknown there.
   */
  private String actions[] = { "G2Read", "G2Write", "G2Lock", "G2BlockPermalock",
      "G2GetPermalock", "G2BlockErase", "G2Kill","AlienG2UserReadLock","AlienG2BlastWrite","AlienG2BlastLock",
      "AlienG2BlastBlockPermalock","AlienG2BlastErase","AlienG2BlastUserReadLock", "AlienG2TagStatus" };
  /**
   * The position equals the bank number: setBank selects index n for "n" and getBank returns the
   * index, so USER is bank 3.
   */
  private String banks[] = { "RSVD", "EPC", "TID", "USER" };
  /**
   * The order is tied to setField and getField, which map indexes 0 to 3 to the codes "0", "10",
   * "1" and "3". Reordering breaks that mapping.
   */
  private String fields[] = { "KP", "AP", "EPC", "USER" };
  /**
   * setIncrement and getData map these localized labels to and from the markers "+", "-" and "++"
   * by looking up the same Messages keys. Never has no marker.
   */
  private String incs[] = { Messages.getString("TagopsControl.Increment.Never"), 
      Messages.getString("TagopsControl.Increment.Success"), 
      Messages.getString("TagopsControl.Increment.Failure"), 
      Messages.getString("TagopsControl.Increment.Always") };
  private int ofs = 0;
  private int len = 0;
  private String data = GatewayUtils.mt;

  private JCheckBox enabledCheck;
  private JComboBox actionCombo;
  private ParamPanel bankPanel;
  private JComboBox bankCombo;
  private ParamPanel fieldPanel;
  private JComboBox fieldCombo;
  private ParamPanel wordPtrPanel;
  private ParamField wordPtrField;
  private ParamPanel wordLenPanel;
  private ParamField wordLenField;
  private ParamPanel incPanel;
  private JComboBox incCombo;
  private ParamPanel dataPanel;
  private JTextField dataField;
  private ParamPanel killPwdPanel;
  private JTextField killPwdField;
  private JCheckBox lockPermaCheck;
  private JCheckBox lockUnlockCheck;
  private JLabel lockStateLabel;
  private JCheckBox statusWriteLocksCheck;
  private JCheckBox statusReadLocksCheck;
  private JCheckBox userBlock1Check;
  private JCheckBox userBlock2Check;
  private JCheckBox userBlock3Check;
  private JCheckBox userBlock4Check;

  
  /**
   * Starts as row 1 with G2Read, which also runs the first layout pass through setAction.
   */
  public TagopsControl()
  {
    this(1, "G2Read");
  }
  

  /**
   * Sets only the number and applies no action, so every parameter widget that createGUI created
   * stays visible until an action is selected.
   */
  public TagopsControl(int newNum)
  {
    createGUI();
    setNum(newNum);
  }
  

  /**
   * Widgets are built first, because setNum and setAction write to them.
   */
  public TagopsControl(int newNum, String actionStr)
  {
    createGUI();
    setNum(newNum);
    setAction(actionStr);
  }


  /**
   * enabledCheck goes in at index 0 and actionCombo at index 1, because enableControl skips index
   * 0 and configureControlForSelectedAction hides children only from index 2 on. Of the widgets
   * added here, only enabledCheck, actionCombo and the two lock checkboxes report to
   * actionPerformed.
   */
  private void createGUI()
  {
    setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
    
    // num is still 0 here. The constructors call setNum afterwards to put the real number on the
    // checkbox.
    enabledCheck = new JCheckBox(GatewayUtils.mt + num, false);
    enabledCheck.setFont(PropertyPanel.smallFont);
    enabledCheck.addActionListener(this);
    add(enabledCheck);

    actionCombo = new JComboBox(actions);
    actionCombo.setFont(PropertyPanel.tinyFont);
    actionCombo.addActionListener(this);
    add(actionCombo);

    fieldCombo = new JComboBox(fields);
    fieldCombo.setFont(PropertyPanel.tinyFont);
    fieldPanel = new ParamPanel(Messages.getString("TagopsControl.Field"), fieldCombo, 
        SwingConstants.LEFT, false);
    add(fieldPanel);
    
    bankCombo = new JComboBox(banks);
    bankCombo.setFont(PropertyPanel.tinyFont);
    bankPanel = new ParamPanel(Messages.getString("TagopsControl.Bank"), bankCombo, 
        SwingConstants.LEFT, false);
    add(bankPanel);

    wordPtrField = new ParamField(null, 0, 0x1FFFFF);
    wordPtrField.setColumns(3);
    wordPtrPanel = new ParamPanel(Messages.getString("TagopsControl.WordPointer"), wordPtrField, 
        SwingConstants.LEFT, false);
    add(wordPtrPanel);
    
    wordLenField = new ParamField(null, 0, 255);
    wordLenField.setColumns(2);
    wordLenPanel = new ParamPanel(Messages.getString("TagopsControl.WordLength"), wordLenField,
                                  SwingConstants.LEFT, false);
    add(wordLenPanel);

    incCombo = new JComboBox(incs);
    incCombo.setFont(PropertyPanel.tinyFont);
    incPanel = new ParamPanel(Messages.getString("TagopsControl.Increment"), incCombo, 
        SwingConstants.LEFT, false);
    add(incPanel);

    dataField = new JTextField();
    dataField.addKeyListener(new HexKeyAdapter());
    dataField.addKeyListener(new SubmitKeyAdapter(dataField, this));
    dataField.setFont(PropertyPanel.tinyFont);
    dataField.setColumns(14);
    // On focus loss, the current text goes to the field's first ActionListener as an ActionEvent
    // whose command is that text. Later listeners are not called, and nothing happens when no
    // listener is registered.
    dataField.addFocusListener(new FocusListener() { public void focusGained(FocusEvent e) { }
        public void focusLost(FocusEvent e) {
          if (e.getComponent() instanceof JTextField) {
            JTextField textField = (JTextField) e.getComponent();
            ActionEvent event = new ActionEvent(textField, 0, textField.getText());
            ActionListener[] listeners = textField.getActionListeners();
            if (listeners != null && listeners.length > 0) // submit the text when focus leaves the field
              listeners[0].actionPerformed(event);
          }
        } } );    
    dataPanel = new ParamPanel(Messages.getString("TagopsControl.Data"), dataField, 
        SwingConstants.LEFT, false);
    add(dataPanel);

    killPwdField = new JTextField();
    killPwdField.addKeyListener(new HexKeyAdapter());
    killPwdField.addKeyListener(new SubmitKeyAdapter(killPwdField, this));
    killPwdField.setFont(PropertyPanel.tinyFont);
    killPwdField.setColumns(7);
    // Same focus-loss handling as the data field.
    killPwdField.addFocusListener(new FocusListener() { public void focusGained(FocusEvent e) { }
        public void focusLost(FocusEvent e) {
          if (e.getComponent() instanceof JTextField) {
            JTextField textField = (JTextField) e.getComponent();
            ActionEvent event = new ActionEvent(textField, 0, textField.getText());
            ActionListener[] listeners = textField.getActionListeners();
            if (listeners != null && listeners.length > 0) // submit the text when focus leaves the field
              listeners[0].actionPerformed(event);
          }
        } } );    
    killPwdPanel = new ParamPanel(Messages.getString("TagopsControl.KillPwd"), killPwdField, 
        SwingConstants.LEFT, false);
    add(killPwdPanel);

    // Perma + and Lock act as two bits that getLockState reads. Both report to actionPerformed so
    // the label below follows them.
    lockPermaCheck = new JCheckBox("Perma +");
    lockPermaCheck.setFont(PropertyPanel.tinyFont);
    lockPermaCheck.addActionListener(this);
    add(lockPermaCheck);

    lockUnlockCheck = new JCheckBox("Lock");
    lockUnlockCheck.setFont(PropertyPanel.tinyFont);
    lockUnlockCheck.addActionListener(this);
    add(lockUnlockCheck);
    
    // A disabled label showing the resulting lock state. Its starting text matches both boxes
    // being clear.
    lockStateLabel = new GUILabel("== \"Unlock\"");
    lockStateLabel.setFont(PropertyPanel.tinyFont);
    lockStateLabel.setEnabled(false);
    add(lockStateLabel);

    statusWriteLocksCheck = new JCheckBox(Messages.getString("TagopsControl.WriteLocks"));
    statusWriteLocksCheck.setFont(PropertyPanel.tinyFont);
    add(statusWriteLocksCheck);

    statusReadLocksCheck = new JCheckBox(Messages.getString("TagopsControl.ReadLocks"));
    statusReadLocksCheck.setFont(PropertyPanel.tinyFont);
    add(statusReadLocksCheck);

    userBlock1Check = new JCheckBox(Messages.getString("TagopsControl.Block1"));
    userBlock1Check.setFont(PropertyPanel.tinyFont);
    add(userBlock1Check);

    userBlock2Check = new JCheckBox(Messages.getString("TagopsControl.Block2"));
    userBlock2Check.setFont(PropertyPanel.tinyFont);
    add(userBlock2Check);

    userBlock3Check = new JCheckBox(Messages.getString("TagopsControl.Block3"));
    userBlock3Check.setFont(PropertyPanel.tinyFont);
    add(userBlock3Check);

    userBlock4Check = new JCheckBox(Messages.getString("TagopsControl.Block4"));
    userBlock4Check.setFont(PropertyPanel.tinyFont);
    add(userBlock4Check);
  }

  
  /**
   * Also relabels enabledCheck, whose text is the row number that toString writes first.
   */
  public void setNum(int newNum)
  {
    num = newNum;
    enabledCheck.setText(GatewayUtils.mt + num);
  }
  

  public int getNum() { return num; }
  

  /**
   * Only names present in actions can be selected. Selecting on the combo fires its action
   * listeners, which reruns configureControlForSelectedAction.
   */
  public void setAction(String actionStr)
  {
    actionCombo.setSelectedItem(actionStr);
  }
  

  public String getAction() 
  { 
    return (String) actionCombo.getSelectedItem(); 
  }
  

  /**
   * Overrides Component.setEnabled without calling the superclass, so the panel's own enabled flag
   * is untouched. It ticks or clears the row checkbox and enables or disables the other widgets to
   * match.
   */
  public void setEnabled(boolean isEnabled)
  {
    enabledCheck.setSelected(isEnabled);
    enableControl(isEnabled);
  }
  

  public boolean getEnabled()
  {
    return enabledCheck.isSelected();
  }
  

  /**
   * Index 0, the row checkbox, is skipped so a disabled row can still be re-enabled. Inside each
   * child that is a Container the loop also starts at 1, so each container's first child keeps its
   * state, and only one level deep is reached.
   */
  private void enableControl(boolean isEnabled)
  {
    Component comps[] = getComponents();
    for (int i=1; i<comps.length; i++) {
      comps[i].setEnabled(isEnabled);
      if (comps[i] instanceof Container) {
        Component[] interiorComps = ((Container) comps[i]).getComponents();
        for (int ii=1; ii<interiorComps.length; ii++) {
          interiorComps[ii].setEnabled(isEnabled);
        }
      }
    }
  }
  
  
  /**
   * Only "0" to "3" change the selection. Any other text, "4" for instance, leaves the previous
   * bank selected, and a null bank throws NullPointerException.
   */
  public void setBank(String bank) 
  {
    if (bank.equals("0")) {
      bankCombo.setSelectedIndex(0);
    }
    else if (bank.equals("1")) {
      bankCombo.setSelectedIndex(1);
    }
    else if (bank.equals("2")) {
      bankCombo.setSelectedIndex(2);
    }
    else if (bank.equals("3")) {
      bankCombo.setSelectedIndex(3);
    }  
  }
  
  
  /**
   * Returns the selected index as text, for example "3" for USER, which is the form setBank reads.
   */
  public String getBank() 
  { 
    return bankCombo.getSelectedIndex()+""; 
  }
  
  
  /**
   * Maps field codes to combo positions: "0" is KP, "10" is AP, "1" is EPC and "3" is USER.
   * Unmatched codes leave the selection as it was.
   */
  public void setField(String field)
  {
    if (field.equals("0")) {
      fieldCombo.setSelectedIndex(0);
    }
    else if (field.equals("10")) {
      fieldCombo.setSelectedIndex(1);
    }
    else if (field.equals("1")) {
      fieldCombo.setSelectedIndex(2);
    }
    else if (field.equals("3")) {
      fieldCombo.setSelectedIndex(3);
    }    
  }
  
  
  /**
   * The reverse of setField. With no selection (index -1) it falls back to "1", the EPC code.
   */
  public String getField()
  {
    switch (fieldCombo.getSelectedIndex()) {
    case 0:
      return "0";
    case 1:
      return "10";
    case 2:
      return "1";
    case 3:
      return "3";
    }
    return "1";
  }
  
  
  /**
   * The text is stored as given; this method does no range check.
   */
  public void setWordPtr(String wordPtr)
  {
    wordPtrField.setText(wordPtr);
  }
  
  
  public String getWordPtr()
  {
    return wordPtrField.getText();
  }
  

  public void setWordLen(String wordLen)
  {
    wordLenField.setText(wordLen);
  }
  
  
  public String getWordLen()
  {
    return wordLenField.getText();
  }
  

  /**
   * Any text other than the three markers, an empty one included, selects Never.
   */
  public void setIncrement(String increment)
  {
    if (increment.equals("+")) {
      incCombo.setSelectedItem(Messages.getString("TagopsControl.Increment.Success"));
    }
    else if (increment.equals("-")) {
      incCombo.setSelectedItem(Messages.getString("TagopsControl.Increment.Failure"));
    }
    else if (increment.equals("++")) {
      incCombo.setSelectedItem(Messages.getString("TagopsControl.Increment.Always"));
    }
    else {
      incCombo.setSelectedItem(Messages.getString("TagopsControl.Increment.Never"));
    }
  }
  
  
  /**
   * Clears the field, then walks params from startOfData. Each increment marker updates incCombo,
   * and every other token is appended after a GatewayUtils.spc. For G2Write, 3, 0, AB, CD, +
   * starting at 3, the field gets AB and CD and the increment becomes Success. Without a marker,
   * incCombo keeps its earlier choice; when several markers appear, the last one wins.
   */
  public void setData(String[] params, int startOfData)
  {
    dataField.setText(GatewayUtils.mt);
    for (int i=startOfData; i<params.length; i++) {
      if ((params[i].equals("+")) || (params[i].equals("-")) || (params[i].equals("++"))) {
        setIncrement(params[i]);
      }
      else {
        dataField.setText(dataField.getText()+GatewayUtils.spc+params[i]);
      }
    }
  }
  
  
  /**
   * Reformats the typed data through Converters.reformatTagID, then appends the increment marker,
   * or nothing for Never. Only incCombo's enablement is checked, not whether incPanel is visible.
   */
  public String getData()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(Converters.reformatTagID(dataField.getText()));
    if (incCombo.isEnabled()) {
      String inc = (String) incCombo.getSelectedItem();
      if (inc.equalsIgnoreCase(Messages.getString("TagopsControl.Increment.Success"))) {
        buf.append(" +");
      }
      else if (inc.equalsIgnoreCase(Messages.getString("TagopsControl.Increment.Failure"))) {
        buf.append(" -");
      }
      else if (inc.equalsIgnoreCase(Messages.getString("TagopsControl.Increment.Always"))) {
        buf.append(" ++");
      }
    }
    return buf.toString();
  }
  
  
  /**
   * Accepts the long or short form in any case: lock/l, permalock/pl and permaunlock/pu. Anything
   * else, "unlock" included, clears both boxes.
   */
  public void setLockStates(String lockState)
  {
    if ((lockState.equalsIgnoreCase("lock")) || (lockState.equalsIgnoreCase("l"))) {
      lockPermaCheck.setSelected(false);
      lockUnlockCheck.setSelected(true);
    }
    else if ((lockState.equalsIgnoreCase("permalock")) || (lockState.equalsIgnoreCase("pl"))) {
      lockPermaCheck.setSelected(true);
      lockUnlockCheck.setSelected(true);
    }
    else if ((lockState.equalsIgnoreCase("permaunlock")) || (lockState.equalsIgnoreCase("pu"))) {
      lockPermaCheck.setSelected(true);
      lockUnlockCheck.setSelected(false);
    }
    else {
      lockPermaCheck.setSelected(false);
      lockUnlockCheck.setSelected(false);
    }
  }
  
  
  /**
   * Packs Perma + as 1 and Lock as 2, so both ticked gives 3 and "permalock". The sum is always 0
   * to 3, so the trailing return only satisfies the compiler.
   */
  public String getLockState()
  {
    int lockBits = (lockPermaCheck.isSelected()?1:0) + (lockUnlockCheck.isSelected()?2:0);
    switch (lockBits) {
    case 0:
      return "unlock";
    case 1:
      return "permaunlock";
    case 2:
      return "lock";
    case 3:
      return "permalock";
    }
    return "unlock";
  }
    

  /**
   * Parses hex and keeps the low byte, whose four high bits map to blocks 1 to 4. "A0" gives 160,
   * which has bits 0x80 and 0x20, so blocks 1 and 3 are ticked. Bits below 0x10 are ignored, and
   * non-hex text throws NumberFormatException.
   */
  public void setUserBlocks(String userBlocks)
  {
    byte blockState = (byte) Integer.parseInt(userBlocks, 16);
    userBlock1Check.setSelected((blockState & 0x80) > 0);
    userBlock2Check.setSelected((blockState & 0x40) > 0);
    userBlock3Check.setSelected((blockState & 0x20) > 0);
    userBlock4Check.setSelected((blockState & 0x10) > 0);
  }
  
  
  /**
   * The inverse of setUserBlocks: blocks 1 and 3 give 128 + 32 = 160 before the hex conversion.
   */
  public String getUserBlocks()
  {
    int userBlocks = (userBlock1Check.isSelected() ? 128 : 0); 
    userBlocks += (userBlock2Check.isSelected() ? 64 : 0); 
    userBlocks += (userBlock3Check.isSelected() ? 32 : 0); 
    userBlocks += (userBlock4Check.isSelected() ? 16 : 0);  
    return Converters.toHexString(userBlocks);
  }


  /**
   * Reads exactly four tokens from startOfData, so bytes needs at least startOfData + 4 entries.
   * Each token is appended after a GatewayUtils.spc.
   */
  public void setKillPwd(String bytes[], int startOfData)
  {
    killPwdField.setText(GatewayUtils.mt);
    for (int i=startOfData; i<startOfData+4; i++) {
      killPwdField.setText(killPwdField.getText()+GatewayUtils.spc+bytes[i]);
    }
  }
  
  
  public String getKillPwd()
  {
    return Converters.reformatTagID(killPwdField.getText());
  }
  
  
  /**
   * Parses decimal, not hex as setUserBlocks does. Bit 1 ticks write locks and bit 2 ticks read
   * locks, so "3" ticks both.
   */
  public void setTagStatus(String tagStatus)
  {
    int status = Integer.parseInt(tagStatus);
    statusWriteLocksCheck.setSelected((status & 0x01) > 0);
    statusReadLocksCheck.setSelected((status & 0x02) > 0);
  }
  
  
  /**
   * Write locks add 1 and read locks add 2, giving 0 to 3 before the hex conversion.
   */
  public String getTagStatus()
  {
    int status = (statusWriteLocksCheck.isSelected() ? 1 : 0); 
    status += (statusReadLocksCheck.isSelected() ? 2 : 0); 
    return Converters.toHexString(status);
  }
  

  /**
   * Expects the action name first, then its parameters, split on GatewayUtils.spc. "(No Ops)",
   * "0", a single piece or an unknown action disables the row; otherwise the row is enabled, the
   * values are loaded and the layout is refreshed. For the pieces G2Read, 3, 0, 2, the bank
   * becomes USER, the word pointer 0 and the word length 2.
   */
  public void configureControlForReaderOps(String opStr)
  {
    if ((opStr.equals("(No Ops)")) || (opStr.equals("0"))) {
      setEnabled(false);
      return;
    }
    String[] opsPieces = opStr.split(GatewayUtils.spc);
    if (opsPieces.length < 2) {
      setEnabled(false);
      return;
    }
    String action = opsPieces[0];
    // Enabled before the branches so that an unknown action below can turn it back off.
    setEnabled(true);
    
    if (action.equalsIgnoreCase("G2Read")) {
      actionCombo.setSelectedItem("G2Read");
      setBank(opsPieces[1]);
      setWordPtr(opsPieces[2]);
      setWordLen(opsPieces[3]);
    }
    else if (action.equalsIgnoreCase("G2Write")) {
      actionCombo.setSelectedItem("G2Write");
      setBank(opsPieces[1]);
      setWordPtr(opsPieces[2]);
      // Everything from the fourth piece on is either data or an increment marker.
      setData(opsPieces, 3);
    }
    else if (action.equalsIgnoreCase("G2Lock")) {
      actionCombo.setSelectedItem("G2Lock");
      setField(opsPieces[1]);
      setLockStates(opsPieces[2]);
    }
    else if (action.equalsIgnoreCase("G2BlockPermalock")) {
      actionCombo.setSelectedItem("G2BlockPermalock");
      // The mask is the third piece, matching the 0, mask, 00 layout that getParamStringForAction
      // writes. The second piece is not read.
      setUserBlocks(opsPieces[2]);
    }    
    else if (action.equalsIgnoreCase("G2GetPermalock")) {
      // This action takes no parameters here.
      actionCombo.setSelectedItem("G2GetPermalock");
    }    
    else if (action.equalsIgnoreCase("G2BlockErase")) {
      actionCombo.setSelectedItem("G2BlockErase");
      setBank(opsPieces[1]);
      setWordPtr(opsPieces[2]);
      setWordLen(opsPieces[3]);
    }
    else if (action.equalsIgnoreCase("G2Kill")) {
      actionCombo.setSelectedItem("G2Kill");
      // Reads the four password pieces after the action, so this branch needs at least five
      // pieces.
      setKillPwd(opsPieces, 1);
    }
    else if (action.equalsIgnoreCase("AlienG2UserReadLock")) {
      actionCombo.setSelectedItem("AlienG2UserReadLock");
      setUserBlocks(opsPieces[1]);
    }  
    else if (action.equalsIgnoreCase("AlienG2BlastWrite")) {
      actionCombo.setSelectedItem("AlienG2BlastWrite");
      setBank(opsPieces[1]);
      setWordPtr(opsPieces[2]);
      setData(opsPieces, 3);
    }
    else if (action.equalsIgnoreCase("AlienG2BlastLock")) {
      actionCombo.setSelectedItem("AlienG2BlastLock");
      setField(opsPieces[1]);
      setLockStates(opsPieces[2]);
    }
    else if (action.equalsIgnoreCase("AlienG2BlastBlockPermalock")) {
      actionCombo.setSelectedItem("AlienG2BlastBlockPermalock");
      setUserBlocks(opsPieces[2]);
    }    
    else if (action.equalsIgnoreCase("AlienG2BlastErase")) {
      actionCombo.setSelectedItem("AlienG2BlastErase");
      setBank(opsPieces[1]);
      setWordPtr(opsPieces[2]);
      setWordLen(opsPieces[3]);
    }
    else if (action.equalsIgnoreCase("AlienG2BlastUserReadLock")) {
      actionCombo.setSelectedItem("AlienG2BlastUserReadLock");
      setUserBlocks(opsPieces[1]);
    }
    else if (action.equalsIgnoreCase("AlienG2TagStatus")) {
      actionCombo.setSelectedItem("AlienG2TagStatus");
      setTagStatus(opsPieces[1]);
    }
    else {
      // Returns before the layout pass, leaving the widgets as they were.
      setEnabled(false);
      return;
    }
    // Lays out the row for the chosen action once all values are loaded.
    configureControlForSelectedAction();
  }


  /**
   * Hides every child from index 2 on, keeping the row checkbox and action combo, then shows only
   * the widgets the selected action reads. The block-lock actions force the bank to USER and
   * disable bankPanel. The read, write and erase actions re-enable it, because a previous action
   * may have left it disabled.
   */
  private void configureControlForSelectedAction()
  {
    Component comps[] = getComponents();
    
    for (int i=2; i<comps.length; i++) {
      comps[i].setVisible(false);
    }
    
    String action = (String) actionCombo.getSelectedItem();
    if (action.equalsIgnoreCase("G2Read")) {
      bankPanel.setVisible(true);
      bankPanel.setEnabled(true);
      wordPtrPanel.setVisible(true);
      wordLenPanel.setVisible(true);
    }
    else if (action.equalsIgnoreCase("G2Write")) {
      bankPanel.setVisible(true);
      bankPanel.setEnabled(true);
      wordPtrPanel.setVisible(true);
      incPanel.setVisible(true);
      dataPanel.setVisible(true);
    }
    else if (action.equalsIgnoreCase("G2Lock")) {
      fieldPanel.setVisible(true);
      lockPermaCheck.setVisible(true);
      lockUnlockCheck.setVisible(true);
      lockStateLabel.setVisible(true);
      // setLockStates changes the boxes through setSelected, which fires no action events, so the
      // label is refreshed here.
      updateLockStateDescription();
    }
    else if (action.equalsIgnoreCase("G2BlockPermalock")) {
      bankPanel.setVisible(true);
      // bankCombo has no listener, so this change is silent. getParamStringForAction does not read
      // the bank for this action.
      bankCombo.setSelectedItem("USER");
      bankPanel.setEnabled(false);
      userBlock1Check.setVisible(true);
      userBlock2Check.setVisible(true);
      userBlock3Check.setVisible(true);
      userBlock4Check.setVisible(true);
    }    
    else if (action.equalsIgnoreCase("G2GetPermalock")) {
      bankPanel.setVisible(true);
      bankCombo.setSelectedItem("USER");
      bankPanel.setEnabled(false);
    }
    else if (action.equalsIgnoreCase("G2BlockErase")) {
      bankPanel.setVisible(true);
      bankPanel.setEnabled(true);
      wordPtrPanel.setVisible(true);
      wordLenPanel.setVisible(true);
    }
    else if (action.equalsIgnoreCase("G2Kill")) {
      killPwdPanel.setVisible(true);
    }
    else if (action.equalsIgnoreCase("AlienG2UserReadLock")) {
      bankPanel.setVisible(true);
      bankCombo.setSelectedItem("USER");
      bankPanel.setEnabled(false);
      userBlock1Check.setVisible(true);
      userBlock2Check.setVisible(true);
      userBlock3Check.setVisible(true);
      userBlock4Check.setVisible(true);
    }    
    else if (action.equalsIgnoreCase("AlienG2BlastWrite")) {
      bankPanel.setVisible(true);
      bankPanel.setEnabled(true);
      wordPtrPanel.setVisible(true);
      dataPanel.setVisible(true);
    }
    else if (action.equalsIgnoreCase("AlienG2BlastLock")) {
      fieldPanel.setVisible(true);
      lockPermaCheck.setVisible(true);
      lockUnlockCheck.setVisible(true);
      lockStateLabel.setVisible(true);
      updateLockStateDescription();
    }
    else if (action.equalsIgnoreCase("AlienG2BlastBlockPermalock")) {
      bankPanel.setVisible(true);
      bankCombo.setSelectedItem("USER");
      bankPanel.setEnabled(false);
      userBlock1Check.setVisible(true);
      userBlock2Check.setVisible(true);
      userBlock3Check.setVisible(true);
      userBlock4Check.setVisible(true);
    }    
    else if (action.equalsIgnoreCase("AlienG2BlastErase")) {
      bankPanel.setVisible(true);
      bankPanel.setEnabled(true);
      wordPtrPanel.setVisible(true);
      wordLenPanel.setVisible(true);
    }
    else if (action.equalsIgnoreCase("AlienG2BlastUserReadLock")) {
      bankPanel.setVisible(true);
      bankCombo.setSelectedItem("USER");
      bankPanel.setEnabled(false);
      userBlock1Check.setVisible(true);
      userBlock2Check.setVisible(true);
      userBlock3Check.setVisible(true);
      userBlock4Check.setVisible(true);
    }    
    else if (action.equalsIgnoreCase("AlienG2TagStatus")) {
      statusWriteLocksCheck.setVisible(true);
      statusReadLocksCheck.setVisible(true);
    }    
    else {
      // The row is left showing only the checkbox and action combo.
      System.out.println("Unknown G2Ops action: " + action);
    }
    
    // Marks the layout invalid; the new visibility takes effect once the container is validated
    // again.
    invalidate();
  }  
  

  /**
   * Mirrors the mapping in getLockState, so the label names the state that toString would write.
   */
  private void updateLockStateDescription()
  {
    if (lockPermaCheck.isSelected()) {
      if (lockUnlockCheck.isSelected()) {
        lockStateLabel.setText("== \"PermaLock\"");
      }
      else {
        lockStateLabel.setText("== \"PermaUnlock\"");
      }
    }
    else {
      if (lockUnlockCheck.isSelected()) {
        lockStateLabel.setText("== \"Lock\"");
      }
      else {
        lockStateLabel.setText("== \"Unlock\"");
      }
    }
  }
  

  /**
   * The row checkbox enables or disables the widgets, the action combo relays out the row, and the
   * lock boxes refresh the label. Events from any other source are ignored.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == enabledCheck) {
      // Calls enableControl directly, since the box already holds its new state.
      enableControl(enabledCheck.isSelected());
      return;
    }
    
    if (source == actionCombo) {
      configureControlForSelectedAction();
      return;
    }
    
    else if ((source == lockPermaCheck) || (source == lockUnlockCheck)) {
      updateLockStateDescription();
      return;
    }    
  }

  
  /**
   * Builds the parameter part for an action from the getters, in the same order
   * configureControlForReaderOps reads them back. Block permalock writes a fixed 0 before the mask
   * and 00 after it, and get permalock writes only 0. An unknown action disables the row and
   * yields GatewayUtils.mt.
   */
  private String getParamStringForAction(String action)
  {
    StringBuffer buf = new StringBuffer();
    if (action.equalsIgnoreCase("G2Read")) {
      buf.append(getBank()).append(GatewayUtils.spc);
      buf.append(getWordPtr()).append(GatewayUtils.spc);
      buf.append(getWordLen());
    }
    else if (action.equalsIgnoreCase("G2Write")) {
      buf.append(getBank()).append(GatewayUtils.spc);
      buf.append(getWordPtr()).append(GatewayUtils.spc);
      buf.append(getData());
    }
    else if (action.equalsIgnoreCase("G2Lock")) {
      buf.append(getField()).append(GatewayUtils.spc);
      buf.append(getLockState());
    }
    else if (action.equalsIgnoreCase("G2BlockPermalock")) {
      // configureControlForReaderOps reads the mask back from the third piece, counting the action
      // as the first.
      buf.append("0 ");
      buf.append(getUserBlocks()).append(" 00");
    }
    else if (action.equalsIgnoreCase("G2GetPermalock")) {
      buf.append("0");
    }
    else if (action.equalsIgnoreCase("G2BlockErase")) {
      buf.append(getBank()).append(GatewayUtils.spc);
      buf.append(getWordPtr()).append(GatewayUtils.spc);
      buf.append(getWordLen());
    }
    else if (action.equalsIgnoreCase("G2Kill")) {
      buf.append(getKillPwd());
    }
    else if (action.equalsIgnoreCase("AlienG2UserReadLock")) {
      buf.append(getUserBlocks());
    }
    else if (action.equalsIgnoreCase("AlienG2BlastWrite")) {
      buf.append(getBank()).append(GatewayUtils.spc);
      buf.append(getWordPtr()).append(GatewayUtils.spc);
      buf.append(getData());
    }
    else if (action.equalsIgnoreCase("AlienG2BlastLock")) {
      buf.append(getField()).append(GatewayUtils.spc);
      buf.append(getLockState());
    }
    else if (action.equalsIgnoreCase("AlienG2BlastBlockPermalock")) {
      buf.append("0 ");
      buf.append(getUserBlocks()).append(" 00");
    }
    else if (action.equalsIgnoreCase("AlienG2BlastErase")) {
      buf.append(getBank()).append(GatewayUtils.spc);
      buf.append(getWordPtr()).append(GatewayUtils.spc);
      buf.append(getWordLen());
    }
    else if (action.equalsIgnoreCase("AlienG2BlastUserReadLock")) {
      buf.append(getUserBlocks());
    }
    else if (action.equalsIgnoreCase("AlienG2TagStatus")) {
      buf.append(getTagStatus());
    }
    else {
      System.out.println("Unknown G2Ops action: " + action);
      // Side effect: the row is switched off, so a later toString writes only the number.
      setEnabled(false);
      return GatewayUtils.mt;
    }
    return buf.toString();
  }
  
  
  /**
   * Starts with the row number and GatewayUtils.spc; a ticked row then adds the action and its
   * parameters. For row 2 with G2Lock, field AP and both lock boxes ticked, the pieces are 2,
   * G2Lock, 10, permalock. An unticked row gives just the number and the separator, and
   * configureControlForReaderOps takes the text from the action onward, without the number.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer(GatewayUtils.mt + num).append(GatewayUtils.spc);
    if (enabledCheck.isSelected()) {
      buf.append(getAction()).append(GatewayUtils.spc);
      buf.append(getParamStringForAction(getAction()));
    }
    return buf.toString();
  }

  
}
