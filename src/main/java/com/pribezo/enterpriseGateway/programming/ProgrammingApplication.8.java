package com.pribezo.enterpriseGateway.programming;

import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.util.Converters;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProgrammingApplication extends ApplicationPanel implements
    ActionListener, PropertyListener, MouseListener {

  private JCheckBox getAdditionalTagDataCheckBox; // read additional tag data
  private JButton programImageButton;             // G2 auto program tag button
  
  private JComboBox alienImageMapComboBox;        // Alien internal tag maps known to enterprise gateway
  private ComboBoxModel NEW_H2_MAPS = new DefaultComboBoxModel(new String[] { "Higgs2_96", "Higgs2_128", "Higgs2_96U64" });
  private ComboBoxModel NEW_H3_MAPS = new DefaultComboBoxModel(new String[] { "Higgs3", "Higgs3_96" } );
  private JLabel accessPwdLabel;
  private JLabel killPwdLabel;
  private JLabel higgsUTIDLabel;
  private JLabel userDataLabel;
  private JPanel lockStatePanel;
  private JLabel manufacturerLabel;
  private JLabel tagModelLabel;
  private JLabel lockAccessLabel;
  private JLabel lockKillLabel;
  private JLabel lockEPCLabel;
  private JLabel lockUserLabel;

  private static String NO_LOCK_DATA_TEXT = "..";
  private static String NO_PASSWORD_TEXT = ".... ....";
  private static String NO_UTID_DATA_TEXT = ".... .... .... ....";

  private AlienClass1Reader reader;

  private boolean readerSupportsAdvancedG2Programming;
  private boolean readerSupportsProgramAlienImage;
  
  private int epcDisplayMode;
  private boolean isEPCValid = false;
  private boolean isUserValid = false;
  private boolean isAccessValid = false;
  private boolean isKillValid = false;

  private int numBlocks = 0;
  private int bytesPerUserBlock = 4;
  private int numBlocksPerRow = 2;

  private int permalocks = -1;
  private int readlocks = -1;

  // Reads passwords, lock states, tag model and user data from the single tag in the field
  // and fills in the extra tag data labels, or hides them when they do not apply.
  public void runExtraTagData() {
    int tagDisplayMode = epcDisplayMode;
    if (epcDisplayMode == 2) {
      tagDisplayMode = 1;
    }

    if(this.isEPCValid && this.getAdditionalTagDataCheckBox.isSelected() && this.populationModeIsSingle()) {

      // without advanced G2 programming support the extra tag data stays hidden
      if(!this.readerSupportsAdvancedG2Programming) {
        this.accessPwdLabel.setVisible(false);
        this.killPwdLabel.setVisible(false);
        this.lockStatePanel.setVisible(false);
        this.userDataLabel.setVisible(false);
        this.higgsUTIDLabel.setVisible(false);
        return;
      }
      
      this.accessPwdLabel.setVisible(true);
      this.killPwdLabel.setVisible(true);
      
      this.lockStatePanel.setVisible(true);
      this.userDataLabel.setVisible(this.isUserValid);
      this.higgsUTIDLabel.setVisible(true);

      try {
        this.accessPwdLabel.setText(
            PreferencesEffects.reformatEPC(
                Converters.toHexString(
                    this.reader.g2Read(0, 2, 2), GatewayUtils.spc, true),
                    tagDisplayMode)
            );
        this.isAccessValid = true;
      } catch (AlienReaderException are) {
        this.accessPwdLabel.setText(ProgrammingApplication.NO_PASSWORD_TEXT);
        this.isAccessValid = false;
      }

      try {
        this.killPwdLabel.setText(
            PreferencesEffects.reformatEPC(
                Converters.toHexString(
                    this.reader.g2Read(0, 0, 2), GatewayUtils.spc, true),
                    tagDisplayMode)
            );
        this.isKillValid = true;
      } catch (AlienReaderException are) {
        this.killPwdLabel.setText(ProgrammingApplication.NO_PASSWORD_TEXT);
        this.isKillValid = false;
      }

      // read the start of the TID bank to identify the tag chip
      try {
        this.reader.g2Read(2, 0, 2);
        String EPC = this.reader.getReaderReplyValueString().replaceAll(GatewayUtils.spc, GatewayUtils.mt);

        this.permalocks = -1;
        this.readlocks = -1;
        this.bytesPerUserBlock = 4;

        this.isUserValid = true;
        if(EPC.equalsIgnoreCase("E2003411")) {
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.higgsUTIDLabel.setText(ProgrammingApplication.NO_UTID_DATA_TEXT);
          this.isUserValid = false;
          if(this.readerSupportsAdvancedG2Programming && this.readerSupportsProgramAlienImage) {
            this.programImageButton.setEnabled(true);
            this.alienImageMapComboBox.setEnabled(true);
          }
          else {
            this.programImageButton.setEnabled(false);
            this.alienImageMapComboBox.setEnabled(false);
          }
          this.alienImageMapComboBox.setModel(this.NEW_H2_MAPS);
          byte[] blob = this.reader.g2Read(2, 2, 1);

          if( (blob[0]&0x02) == 0x02) {
            // 96
            this.tagModelLabel.setText("Higgs2 96");
            this.lockAccessLabel.setText(this.getH2LockState(blob[0], 0));
            this.lockKillLabel.setText(this.getH2LockState(blob[0], 2));
            this.lockEPCLabel.setText(this.getH2LockState(blob[0], 4));
            this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          }
          else if( (blob[0]&0xC2) == 0x80) {
            // 128
            this.tagModelLabel.setText("Higgs2 128");
            this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockKillLabel.setText(this.getH2LockState(blob[0], 2));
            this.lockEPCLabel.setText(this.getH2LockState(blob[0], 4));
            this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          }
          else if( (blob[0]&0xC2) == 0x40) {
            // 96/64
            this.tagModelLabel.setText("Higgs2 96/64");
            this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockKillLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockEPCLabel.setText(this.getH2LockState(blob[0], 4));
            this.lockUserLabel.setText(this.getH2LockState(blob[0], 2));
          }
          else {
            this.tagModelLabel.setText("Higgs2");
            this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockKillLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockEPCLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
            this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          }
          
          
        } else if(EPC.equalsIgnoreCase("E2003412")) {
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.tagModelLabel.setText("Higgs3");
          this.bytesPerUserBlock = 8;
          if(this.readerSupportsAdvancedG2Programming && this.readerSupportsProgramAlienImage) {
            this.programImageButton.setEnabled(true);
            this.alienImageMapComboBox.setEnabled(true);
          }
          else {
            this.programImageButton.setEnabled(false);
            this.alienImageMapComboBox.setEnabled(false);
          }
          this.alienImageMapComboBox.setModel(this.NEW_H3_MAPS);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 11);

          // update lock info panel
          this.lockAccessLabel.setText(this.getH3LockState(tid[18], 7, tid[19], 0));
          this.lockKillLabel.setText(this.getH3LockState(tid[18], 3, tid[18], 4));
          this.lockEPCLabel.setText(this.getH3LockState(tid[18], 5, tid[18], 6));
          this.lockUserLabel.setText(this.getH3LockState(tid[19], 1, tid[19], 2));

          this.permalocks = (~tid[20]&0xFF);
          this.readlocks = (~tid[21]&0xFF);

          // update UTID
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(
              Converters.toHexString(tid, 4, 8, GatewayUtils.spc, true),
              tagDisplayMode));

          this.higgsUTIDLabel.setVisible(true);

        } else if(EPC.equalsIgnoreCase("E2003414")) {
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.tagModelLabel.setText("Higgs4");
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 11);

          // update lock info panel
          this.lockKillLabel.setText(this.getH3LockState(tid[19], 0, (byte)~tid[21], 0));
          this.lockEPCLabel.setText(this.getH3LockState(tid[19], 1, (byte)~tid[21], 1));
          this.lockAccessLabel.setText(this.getH3LockState(tid[19], 2, (byte)~tid[21], 2));
          this.lockUserLabel.setText(this.getH3LockState(tid[19], 3, (byte)~tid[21], 3));

          this.permalocks = tid[20]&0xF0;
          this.readlocks = (~tid[18])&0xF0;

          // update UTID
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(
              Converters.toHexString(tid, 4, 8, GatewayUtils.spc, true),
              tagDisplayMode));

          this.higgsUTIDLabel.setVisible(true);

        } else if(EPC.matches("(?i)E2[08]03811")) {
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 13);

          // update lock status
          this.lockKillLabel.setText(this.getH3LockState(tid[23], 0, (byte)~tid[25], 0));
          this.lockEPCLabel.setText(this.getH3LockState(tid[23], 1, (byte)~tid[25], 1));
          this.lockAccessLabel.setText(this.getH3LockState(tid[23], 2, (byte)~tid[25], 2));
          this.lockUserLabel.setText(this.getH3LockState(tid[23], 3, (byte)~tid[25], 3));

          this.permalocks = tid[24]&0xF0;
          this.readlocks = (~tid[22])&0xF0;

          
          String mask = "";
          int offset = 6;
          int len = 6;
          switch(tid[21]&0xF) {
            case 0x0A: // EC1
              mask = "1";
              len = 10;
              break;
            
            case 0x0B: // == HiggsEC3
              mask = "3";
              len = 8;
              break;
              
            case 0x0C: // == HiggsEC4v1 or HiggsEC4
              if(tid[14] == 0 && tid[15] == 0)
                len = 6;
              else {
                mask = "4v1";
                len = 8;                
              }
              break;
          }
          this.tagModelLabel.setText(new StringBuffer("HiggsEC").append(mask).toString());
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(Converters.toHexString(tid, offset, len, GatewayUtils.spc, true), tagDisplayMode));
          this.higgsUTIDLabel.setVisible(true);

          
        } else if(EPC.matches("(?i)E2[08]03821")) {
          // Higgs9
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.tagModelLabel.setText("Higgs9");
          this.bytesPerUserBlock = 32;
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 12);

          // update lock status
          this.lockKillLabel.setText(this.getH3LockState(tid[21], 0, (byte)~(tid[23]|(tid[23]>>4)), 4));
          this.lockEPCLabel.setText(this.getH3LockState(tid[21], 1, (byte)~(tid[23]|(tid[23]>>4)), 5));
          this.lockAccessLabel.setText(this.getH3LockState(tid[21], 2, (byte)~(tid[23]|(tid[23]>>4)), 6));
          this.lockUserLabel.setText(this.getH3LockState(tid[21], 3, (byte)~(tid[23]|(tid[23]>>4)), 7));

          this.permalocks = tid[22]&0xF0;
          this.readlocks = (~tid[20])&0xF0;
          
          // update UTID
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(Converters.toHexString(tid, 6, 6, GatewayUtils.spc, true), tagDisplayMode));
          this.higgsUTIDLabel.setVisible(true);

        } else if(EPC.matches("(?i)E2[08]03813")) {
          // Higgs10
          this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC.substring(4)).append(GatewayUtils.spc).toString());
          this.tagModelLabel.setText("Higgs10");
          this.bytesPerUserBlock = 4;
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);

          // get TID
          byte tid[] = this.reader.g2Read(2, 0, 10);

          // update lock status
          this.lockKillLabel.setText(this.getH3LockState(tid[19], 0, (byte)~tid[19], 4));
          this.lockEPCLabel.setText(this.getH3LockState(tid[19], 1, (byte)~tid[19], 5));
          this.lockAccessLabel.setText(this.getH3LockState(tid[19], 2, (byte)~tid[19], 6));
          this.lockUserLabel.setText(this.getH3LockState(tid[19], 3, (byte)~tid[19], 7));

          this.permalocks = (tid[18]<<2)&0xF0;
          this.readlocks = (~tid[18])&0xF0;

          // update UTID
          this.setHiggsUTIDLabelData(PreferencesEffects.reformatEPC(Converters.toHexString(tid, 6, 6, GatewayUtils.spc, true), tagDisplayMode));
          this.higgsUTIDLabel.setVisible(true);

        } else {
          // gen2 tag
          if(EPC.length() == 8) {
            EPC = EPC.substring(4);
            if(EPC.startsWith("1"))
              this.manufacturerLabel.setText(new StringBuffer(" Impinj ").append(EPC).toString());
            else if(EPC.startsWith("2"))
              this.manufacturerLabel.setText(new StringBuffer("   TI ").append(EPC).append("  ").toString());
            else if(EPC.startsWith("3"))
              this.manufacturerLabel.setText(new StringBuffer(" Alien ").append(EPC).append(" ").toString());
            else if(EPC.startsWith("4"))
              this.manufacturerLabel.setText(new StringBuffer("Intelleflex ").append(EPC).toString());
            else if(EPC.startsWith("5"))
              this.manufacturerLabel.setText(new StringBuffer(" Atmel ").append(EPC).toString());
            else if(EPC.startsWith("6"))
              this.manufacturerLabel.setText(new StringBuffer("  NXP ").append(EPC).append("  ").toString());
            else if(EPC.startsWith("7"))
              this.manufacturerLabel.setText(new StringBuffer("   ST ").append(EPC).append("  ").toString());
            else if(EPC.startsWith("8"))
              this.manufacturerLabel.setText(new StringBuffer("   EP ").append(EPC).toString());
            else if(EPC.startsWith("9"))
              this.manufacturerLabel.setText(new StringBuffer("Motorola ").append(EPC).toString());
            else if(EPC.startsWith("A"))
              this.manufacturerLabel.setText(new StringBuffer("Sentech ").append(EPC).toString());
            else if(EPC.startsWith("B"))
              this.manufacturerLabel.setText(new StringBuffer("   EM ").append(EPC).toString());
            else if(EPC.startsWith("C"))
              this.manufacturerLabel.setText(new StringBuffer("Renesas ").append(EPC).toString());
            else if(EPC.startsWith("D"))
              this.manufacturerLabel.setText(new StringBuffer(" Mstar ").append(EPC).toString());
            else if(EPC.startsWith("E"))
              this.manufacturerLabel.setText(new StringBuffer(" Tyco ").append(EPC).toString());
            else if(EPC.startsWith("F"))
              this.manufacturerLabel.setText(new StringBuffer("Quanray ").append(EPC).toString());
            else
              this.manufacturerLabel.setText(new StringBuffer("    ").append(EPC).append("    ").toString());

          } else
            // non gen2 tag found (or no tag at all)
            this.manufacturerLabel.setText(EPC);

          // leave the rest as dots
          this.tagModelLabel.setText(" ");
          this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          this.lockKillLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          this.lockEPCLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
          this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);

          this.higgsUTIDLabel.setText(ProgrammingApplication.NO_UTID_DATA_TEXT);
          this.programImageButton.setEnabled(false);
          this.alienImageMapComboBox.setEnabled(false);
        }

      } catch(AlienReaderException are) {
        // reset the labels to their empty text
        this.manufacturerLabel.setText("            ");
        this.tagModelLabel.setText(GatewayUtils.spc);

        this.lockAccessLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
        this.lockKillLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
        this.lockEPCLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);
        this.lockUserLabel.setText(ProgrammingApplication.NO_LOCK_DATA_TEXT);

        this.higgsUTIDLabel.setText(ProgrammingApplication.NO_UTID_DATA_TEXT);
        this.programImageButton.setEnabled(false);
        this.alienImageMapComboBox.setEnabled(false);
      }

      if(this.bytesPerUserBlock == 8)
        this.numBlocksPerRow = 2;
      else if(this.bytesPerUserBlock > 8)
        this.numBlocksPerRow = 1;
      else
        this.numBlocksPerRow = 4;
      this.numBlocks = 1;
      
      // user data
      try {
        if(this.isUserValid) {
          byte[] binary = this.reader.g2Read(3, 0, 0);
          this.isUserValid = true;
          this.setUserLabelData(binary);
        } else {
          this.setUserLabelData((String)GatewayUtils.mt);
          this.userDataLabel.setVisible(false);
        }

      } catch (AlienReaderException are) {
        this.isUserValid = false;

        if(are.getMessage().indexOf("Invalid format") >= 0) {

          // try to read the user bank word by word
          try {
            // read first word
            int wordcounter = 0;
            this.reader.g2Read(3, wordcounter++, 1);
            StringBuffer array = new StringBuffer(this.reader.getReaderReplyValueString());
            this.isUserValid = true;

            // read all next words
            while(true) {
              try {
                this.reader.g2Read(3, wordcounter, 1);
                array.append(new StringBuffer(String.valueOf(GatewayUtils.spc))
                  .append(this.reader.getReaderReplyValueString()).toString());
              } catch (Exception e) {
                if(e.getMessage().indexOf("Error 260") >= 0) {
System.out.println(new StringBuffer("Skipping locked word at ").append(wordcounter-1).toString());
                  // word was locked, just set to FF FF
                  // next word, next try
                  array.append(" FF FF");
                } else
                  break;
              }

              if(wordcounter++ > 100) {
System.out.println("Out of control!");
                break;
              }
            }

            this.setUserLabelData(array.toString());
          } catch(AlienReaderException are2) {
            // no data at all, empty
            this.setUserLabelData((String)GatewayUtils.mt);
          }

        } else if(are.getMessage().indexOf("Error 260") >= 0) {

          // user block was locked
          StringBuffer array = new StringBuffer();
          for(int i=0; i<8; i++) {
            try {
              this.reader.g2Read(3, i*4, 4);
              this.isUserValid = true;
              array.append(new StringBuffer(String.valueOf(GatewayUtils.spc))
                .append(this.reader.getReaderReplyValueString()).toString());
            } catch (AlienReaderException are2) {
              if(are2.getMessage().indexOf("Error 260") >= 0) {
                // value locked, so set it to FF
                array.append(" FF FF FF FF FF FF FF FF");
              }
              else
                break;
            }
          }

          this.setUserLabelData(array.toString());
        } else
          // no user data at all, empty
          this.setUserLabelData((String)GatewayUtils.mt);
      }

      this.userDataLabel.setVisible(this.isUserValid);
      
    } else {
      this.accessPwdLabel.setVisible(false);
      this.killPwdLabel.setVisible(false);
      this.userDataLabel.setVisible(false);
      this.lockStatePanel.setVisible(false);
      this.higgsUTIDLabel.setVisible(false);
      return;
    }
  }

  private String getH3LockState(byte byte1, int bitPos1, byte byte2, int bitPos2)
  {
    String label[] = {"PL","LK","PU","UL"};

    byte sel = (byte)(((byte1>>(7-bitPos1))&0x1)<<1);
    sel |= ((byte2>>(7-bitPos2)&0x1));

    return label[sel];
  }

  private String getH2LockState(byte byt, int bitPos)
  {
    String lockStates[] = {"UL", "PU", "LK", "PL"};

    if(bitPos < 0 || bitPos > 6)
      return "??";

    byt >>= (6-bitPos);
    byt &= 0x3;

    return lockStates[byt];
  }

  private void setHiggsUTIDLabelData(String data)
  {
    this.higgsUTIDLabel.setText(data);
  }

  private void setUserLabelData(String user)
  {
    this.setUserLabelData(Converters.fromHexString(user));
  }
}
