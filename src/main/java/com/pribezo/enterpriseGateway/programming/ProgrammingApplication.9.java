package com.pribezo.enterpriseGateway.programming;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.util.Converters;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class ProgrammingApplication extends ApplicationPanel implements ActionListener, PropertyListener, MouseListener {

    private JTextArea programEPCField;
    private JTextArea programUserField;
    private JTextArea programAccessField;
    private JTextArea programKillField;

    private JComboBox lockBankComboBox;
    private JComboBox lockTypeComboBox;
    private JComboBox alienImageMapComboBox;

    private JTextArea tagEPCLabel;
    private JLabel userDataLabel;

    private ParamField programRepsField;

    private JLabel successRateLabel;
    private JLabel elapsedTimeLabel;
    private JLabel timePerOperationLabel;
    private JLabel operationsPerSecLabel;

    private AlienClass1Reader reader;

    private boolean readerSupportsAdvancedG2Programming;

    private int epcDisplayMode;  //1: hex words  2: ASCII  otherwise: hex bytes

    private boolean isUserValid = false;
    private int numBlocks = 0;
    private int bytesPerUserBlock = 4;
    private int numBlocksPerRow = 2;
    private int clickedUserBlock = -1;

    private int permalocks = -1;
    private int readlocks = -1;

    private void setUserLabelData(byte[] userBytes) {
        StringBuffer buf = new StringBuffer("<HTML>");

        numBlocks = (isUserValid) ? (userBytes.length / bytesPerUserBlock) + ((userBytes.length % bytesPerUserBlock == 0) ? 0 : 1) : 1;

        if(epcDisplayMode == 2) {   //ASCII display, broken into lines of fixed length
            String userASCII = GatewayUtils.mt;
            int i, linelength = 44;
            if(userBytes==null || userBytes.length==0)
                userASCII = "................................................................";
            else
                userASCII = PreferencesEffects.reformatEPC(Converters.toHexString(userBytes, GatewayUtils.spc), 2);
            for(i=0; i<userASCII.length()-linelength; i += linelength)
                buf.append(userASCII.substring(i, i+44)).append("<P>");
            buf.append(userASCII.substring(i));
        }
        else { //separate lines with blocks usually 32 bits within each line separated by spaces

            boolean isDisplayWords = (epcDisplayMode == 1);

            int blockCountInRow = 0;

            String noDataWordStr = "----";
            String noDataByteStr = "-- --";
            String allFsWordStr = "FFFF";
            String allFsByteStr = "FF FF";
            String allQsWordStr = "????";
            String allQsByteStr = "?? ??";

            for(int i=1; i < bytesPerUserBlock/2; i++){ //start at i==1 because block size is initialized at one word
                noDataWordStr = new StringBuffer(noDataWordStr).append(" ----").toString();
                noDataByteStr = new StringBuffer(noDataByteStr).append(" -- --").toString();
                allFsWordStr = new StringBuffer(allFsWordStr).append(" FFFF").toString();
                allFsByteStr = new StringBuffer(allFsByteStr).append(" FF FF").toString();
                allQsWordStr = new StringBuffer(allQsWordStr).append(" ????").toString();
                allQsByteStr = new StringBuffer(allQsByteStr).append(" ?? ??").toString();
            }

            for (int block = 0; block < numBlocks; block++) {
                String userBlockStr = Converters.toHexString(userBytes, block*bytesPerUserBlock, bytesPerUserBlock, GatewayUtils.spc, isDisplayWords);
                if (GatewayUtils.mt.equals(userBlockStr)) {
                    userBlockStr = (isDisplayWords) ? noDataWordStr : noDataByteStr;
                }

                boolean isClickedBlock = (block == clickedUserBlock);
                boolean isReadLocked = (readlocks >= 0) && ((readlocks & (1 << (7-block))) > 0);
                boolean isPermaLocked = (permalocks >= 0) && ((permalocks & (1 << (7-block))) > 0);

                if(isPermaLocked) {
                    buf.append("<U><I>");
                }

                if(isReadLocked) {
                    buf.append("<FONT COLOR='#999999'>");
                }

                if(isClickedBlock) {
                    buf.append("<FONT  BGCOLOR='#990000'>");
                }

                if(isReadLocked) {
                    if(isDisplayWords) {
                        if(allFsWordStr.equals(userBlockStr)) {
                            userBlockStr = allQsWordStr;
                        }
                    }
                    else {
                        if(allFsByteStr.equals(userBlockStr)) {
                            userBlockStr = allQsByteStr;
                        }
                    }
                }

                buf.append(userBlockStr);


                if(isClickedBlock) {
                    buf.append("</FONT>");
                }

                if(isReadLocked) {
                    buf.append("</FONT>");
                }

                if(isPermaLocked) {
                    buf.append("</I></U>");
                }


                blockCountInRow++;
                if (blockCountInRow == numBlocksPerRow) {
                    buf.append("<P>");
                    blockCountInRow = 0;
                }
                else {
                    buf.append("  ");
                }
            }
        }
        buf.append("</HTML>");

        //substitute html space references for regular spaces
        userDataLabel.setText(buf.toString().replaceAll(GatewayUtils.spc, "&nbsp;"));
    }



    private String getUserLabelData() {
        //turn the html-formatted user data back into normal format

        //first, figure out which EPC display mode we are in
        String pReplacement = (epcDisplayMode == 2) ? GatewayUtils.mt : GatewayUtils.spc;

        String text = userDataLabel.getText();

        text = text.replaceAll("&nbsp;", GatewayUtils.spc).replaceAll("\\.\\.\\.\\.", GatewayUtils.mt).replaceAll("\\.\\.", GatewayUtils.mt);

        //collapse double spaces to single spaces
        text = text.replaceAll("  ", GatewayUtils.spc);

        //now strip the HTML tags that may exist in the label
        text = text.replaceAll("<HTML>", GatewayUtils.mt).replaceAll("</HTML>", GatewayUtils.mt).replaceAll(GatewayUtils.nl, GatewayUtils.mt);
        text = text.replaceAll("<P>", pReplacement);
        text = text.replaceAll("</?FONT.*?>", GatewayUtils.mt).replaceAll("</?U>", GatewayUtils.mt).replaceAll("</?I>", GatewayUtils.mt);

        if(epcDisplayMode == 2) {
            return text;  //return the EPC data immediately
        }
        else { //otherwise, we have to reformat the EPC
            return PreferencesEffects.reformatEPC(text, 1);	//last arg determines regular or hex mode
        }
    }


    private void setEPCLabelCenteredText(String text) {
        if (text == null || text.equals(GatewayUtils.mt)) {
            tagEPCLabel.setText(GatewayUtils.spc);  //display a single space
        }
        else if(text.length() <= tagEPCLabel.getColumns()) { //message fits, so pad it to center it
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < (tagEPCLabel.getColumns() - text.length()) / 2; i++) {
                buf.append(GatewayUtils.spc);
            }
            buf.append(text);
            tagEPCLabel.setText(buf.toString());
        }
        else {
            tagEPCLabel.setText(text);
        }
    }

    //formats the EPC for display, keeping the current selection
    private void setEPCLabelEPC(String epc) {
        synchronized (tagEPCLabel) {
            int selectStart = tagEPCLabel.getSelectionStart();
            int selectEnd = tagEPCLabel.getSelectionEnd();

            tagEPCLabel.setText(PreferencesEffects.reformatEPC(epc, epcDisplayMode));

            tagEPCLabel.setSelectionStart(selectStart);
            tagEPCLabel.setSelectionEnd(selectEnd);
        }
    }

    //gets the raw form of the epc (out of tagEPCLabel text area) for programming operations
    private String getEPCLabelEPC() {
        String text = tagEPCLabel.getText();
        if(epcDisplayMode == 2) {
            return text;  //return the EPC data immediately
        }
        else { //otherwise, we have to reformat the EPC
            return PreferencesEffects.reformatEPC(text, 1);	//last arg determines regular or hex mode
        }
    }


    /*
     Using a valid AlienClass1Reader instance, this method performs programming, locking and killing operations
     for the ProgrammingApplication GUI, repeated as many times as the repetitions field asks.

     @param thisAction the value indicating which 'type' of operation the user wishes to perform
     */
    private void doSingleTagAction(int thisAction) {
        //initially set color green, make yellow if error, etc.
        Color newColor = Color.green;

        //default operation label
        String newLabel = GatewayUtils.mt;

        long startTime = 0, stopTime = 0, elapsedTime = 0;
        int numOperations = programRepsField.getInteger(); //how many times the operation is repeated
        int operationCount = 0;
        int successCount = 0;

        //whether the chosen alien image also writes user memory
        boolean imageWritesUser = false;

        switch (thisAction) {
            case 1: //handle regular EPC programming

                break;

            case 2: //handle regular USER programming


                break;

            case 3: //handle access password programming


                break;

            case 4: //handle kill password programming


                break;

            case 6: //G2 lock

                break;

            case 7: //kill tag

                break;

            case 5: //alien image programming

                //Gather programming parameters (all others irrelevant to Alien Image)
                try {
                    //these are unique to Image Programming cases only
                    reader.setProgG2AccessPwd(Converters.reformatTagID(programAccessField.getText()));
                    reader.setProgG2KillPwd(Converters.reformatTagID(programKillField.getText()));
                    reader.setProgAlienImageNSI("00 00");

                    //alien image map (tells us which image to burn)
                    String imageMap = alienImageMapComboBox.getSelectedItem().toString();
                    reader.setProgAlienImageMap(imageMap);

                    //important flag to determine whether user data will be involved in programming
                    imageWritesUser = "EPC96USER64".equals(imageMap) || "Higgs2_96U64".equals(imageMap) || "Higgs3".equals(imageMap);

                } catch (AlienReaderException ex) {
                    setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ErrorConfiguringReader"));
                    long now = System.currentTimeMillis();
                    while (System.currentTimeMillis() - now < 1000) ; //delay for 1 sec
                    setEPCLabelCenteredText(GatewayUtils.mt); //clear message
                    return;
                }
                break;

            default:
                return;
        }

        //record starting time, perform operation, record end time
        for (operationCount = 1; operationCount <= numOperations; operationCount++) {
            try {
                switch (thisAction) {
                    //Program EPC
                    case 1:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingEPC"));
                        String dataStr;
                        if (epcDisplayMode != 2) {
                            dataStr = Converters.reformatTagID(programEPCField.getText());
                        }
                        else { //we have to change this from ASCII to hex for the command to work
                            dataStr = Converters.toHexString(programEPCField.getText().getBytes(), GatewayUtils.spc);
                        }
                        startTime = System.currentTimeMillis();
                        reader.programTag(dataStr);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.EPCProgrammed");
                        incrementEPCData(true);
                        break;

                    //Program USER
                    case 2:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingUSER"));
                        if (epcDisplayMode != 2) {
                            dataStr = Converters.reformatTagID(programUserField.getText());
                        }
                        else { //we have to change this from ASCII to hex for the command to work
                            dataStr = Converters.toHexString(programUserField.getText().getBytes(), GatewayUtils.spc);
                        }
                        startTime = System.currentTimeMillis();
                        reader.programUser(dataStr);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.USERProgrammed");

                        incrementUserData(true);
                        break;

                    //Program Access Password
                    case 3:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingAccessPassword"));

                        dataStr = Converters.reformatTagID(programAccessField.getText());
                        startTime = System.currentTimeMillis();
                        reader.programAccessPwd(dataStr);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.AccessPasswordProgrammed");
                        break;

                    //Program Kill Password
                    case 4:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingKillPassword"));

                        dataStr = Converters.reformatTagID(programKillField.getText());
                        startTime = System.currentTimeMillis();
                        reader.programKillPwd(dataStr);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.KillPasswordProgrammed");
                        break;

                    //Program Alien Image
                    case 5:
                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.ProgrammingAlienImage"));
                        if (epcDisplayMode != 2) {
                            reader.setProgEPCData(Converters.reformatTagID(programEPCField.getText()));
                            if(imageWritesUser) reader.setProgUserData(Converters.reformatTagID(programUserField.getText()));
                        }
                        else { //we have to change this from ASCII to hex for the command to work
                            reader.setProgEPCData(Converters.toHexString(programEPCField.getText().getBytes(), GatewayUtils.spc));
                            if(imageWritesUser) reader.setProgUserData(Converters.toHexString(programUserField.getText().getBytes(), GatewayUtils.spc));
                        }

                        startTime = System.currentTimeMillis();
                        reader.programAlienImage();
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.AlienImageProgrammed");
                        incrementEPCData(true);
                        if(imageWritesUser) incrementUserData(true);
                        break;

                    //G2 LOCK
                    case 6:
                        String lockBank = lockBankComboBox.getSelectedItem().toString();
                        String lockType = lockTypeComboBox.getSelectedItem().toString();

                        //unlocking is done with a single Unlock<bank> command
                        if(lockType.equalsIgnoreCase("Unlock")) {
                            setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.Unlocking")+lockBank);
                            startTime = System.currentTimeMillis();
                            reader.doReaderCommand("Unlock"+lockBank);
                            stopTime = System.currentTimeMillis();
                            elapsedTime += stopTime - startTime;

                            newLabel = lockBank+Messages.getString("ProgrammingApplication.EPCMessage.Unlocked");
                            break;
                        }
                        else {
                            if (readerSupportsAdvancedG2Programming) {
                                reader.setProgG2LockType(lockType);
                            }

                            setEPCLabelCenteredText(lockType + Messages.getString("ProgrammingApplication.EPCMessage.MakeLockVerbSoundContinuous") + lockBank);
                            String lockCmd = GatewayUtils.mt;
                            lockCmd = "Lock" + lockBank;

                            startTime = System.currentTimeMillis();
                            reader.doReaderCommand(lockCmd);
                            stopTime = System.currentTimeMillis();
                            elapsedTime += stopTime - startTime;

                            newLabel = lockBank + GatewayUtils.spc + lockType + Messages.getString("ProgrammingApplication.EPCMessage.LockVerbPastTense");
                            break;
                        }

                    //KILL TAG
                    case 7:
                        if (epcDisplayMode != 2) {
                            dataStr = Converters.reformatTagID(getEPCLabelEPC());
                        }
                        else { //we have to change this from ASCII to hex for the command to work
                            dataStr = Converters.toHexString(getEPCLabelEPC().getBytes(), GatewayUtils.spc);
                        }

                        setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.KillingTag"));

                        startTime = System.currentTimeMillis();
                        reader.killTag(dataStr + GatewayUtils.spc + programKillField.getText());
                        stopTime = System.currentTimeMillis();
                        elapsedTime += stopTime - startTime;

                        newLabel = Messages.getString("ProgrammingApplication.EPCMessage.TagKilled");
                        break;

                    default:
                }

                successCount++;
            }
            catch (Exception e) {
                stopTime = System.currentTimeMillis();
                elapsedTime += stopTime - startTime;

                newColor = Color.yellow;
                newLabel = e.getMessage();

                switch (thisAction) {
                    //Program EPC, Program Alien Image
                    case 1:
                    case 5:
                        incrementEPCData(false);
                        if(imageWritesUser) incrementUserData(false);
                        break;

                    //Program USER
                    case 2:
                        incrementUserData(false);
                        break;

                    default:
                }
            }

            tagEPCLabel.setForeground(newColor);
            setEPCLabelCenteredText(newLabel);

            successRateLabel.setText(new StringBuffer().append(successCount).append(" / ").append(operationCount).toString());
            elapsedTimeLabel.setText(GatewayUtils.mt + elapsedTime);
            timePerOperationLabel.setText(GatewayUtils.mt + elapsedTime / operationCount);
            if (elapsedTime == 0) {
                System.out.println("elapsedTime = 0? startTime=" + startTime + ", stopTime=" + stopTime);
                elapsedTime = 1;
            }
            operationsPerSecLabel.setText(new StringBuffer().append(1000 * operationCount / elapsedTime).toString());

        }

        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() - now < 1000) ; //delay for 1 sec
        setEPCLabelCenteredText(GatewayUtils.mt); //clear message
    }
}
