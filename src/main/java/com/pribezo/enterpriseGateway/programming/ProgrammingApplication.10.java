package com.pribezo.enterpriseGateway.programming;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseRFID.util.Converters;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.Arrays;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * <p>Programming application panel GUI</p>
 *
 */
public class ProgrammingApplication extends ApplicationPanel implements ActionListener, PropertyListener, MouseListener {

    private JTextArea programEPCField;
    private JCheckBox incEachByteCheckBox;
    private JTextArea programUserField;
    private JTextArea programAccessField;
    private JTextArea programKillField;
    private JComboBox lockBankComboBox;
    private JComboBox lockTypeComboBox;
    private JComboBox alienImageMapComboBox;
    private JLabel totalTagsLabel;
    private JList tagGridList;
    private DefaultListModel tagGridModel;
    private JLabel successRateLabel;
    private JLabel elapsedTimeLabel;
    private JLabel timePerOperationLabel;
    private JLabel operationsPerSecLabel;
    private JButton omniWordButton;
    private JButton omniBlockButton;
    private JButton omniBlastButton;
    private JLabel omniWordDataLabel;
    private JLabel omniBlockDataLabel;
    private JLabel omniBlastDataLabel;
    private JLabel omniWordResultsLabel;
    private JLabel omniBlockResultsLabel;
    private JLabel omniBlastResultsLabel;
    private JTextArea omniTaglistTextArea;
    private JTextField omniEPCDataField;
    private ParamField omniEPCWordOffsetField;

    private AlienClass1Reader reader;
    private int epcDisplayMode;
    private DecimalFormat bigNumFormatter = new DecimalFormat("#,###");

    private void doMultiTagAction(int thisAction) {
        String data = "";
        String originalMask = "All";
        long startTime = 0;
        long stopTime = 0;
        long elapsedTime = 0;
        boolean imageWritesUser = false;

        // Action 0 means no action
        if (thisAction == 0) {
            return;
        }

        switch (thisAction) {
        case 5: // Alien image
            try {
                reader.setProgG2AccessPwd(Converters.reformatTagID(programAccessField.getText()));
                reader.setProgG2KillPwd(Converters.reformatTagID(programKillField.getText()));
                reader.setProgAlienImageNSI("00 00");
                String imageMap = alienImageMapComboBox.getSelectedItem().toString();
                reader.setProgAlienImageMap(imageMap);
                imageWritesUser = "EPC96USER64".equals(imageMap) || "Higgs2_96U64".equals(imageMap) || "Higgs3".equals(imageMap);
            } catch (AlienReaderException are) {
                System.out.println("Couldn't setup image.");
                return;
            }
            break;
        }

        int selectedIndices[] = tagGridList.getSelectedIndices();
        if (selectedIndices == null) {
            System.out.println("Select a tag from the list first!");
            return;
        }

        for (int i=0; i<selectedIndices.length; i++) {
            TagGridElement selectedElement = ((TagGridElement)tagGridModel.getElementAt(selectedIndices[i]));
            selectedElement.isError = false;
            selectedElement.isProgrammed = false;
        }

        // Save current reader settings
        try {
            originalMask = reader.getAcqG2Mask();
            if ((originalMask.indexOf("All") >= 0) || originalMask.equals("0") || originalMask.equals("-1")) {
                // Don't permanently change the reader's mask - just reset it when we're done.
                originalMask = "All";
            }
        } catch (AlienReaderException are) {
            System.err.println("Couldn't get tag mask. " + are.getMessage());
            return;
        }

        int numOperations = selectedIndices.length;
        int operationCount = 1;
        int successCount = 0;

        for (int i=0; i<numOperations; i++, operationCount++) {
            TagGridElement selectedElement = ((TagGridElement)tagGridModel.getElementAt(selectedIndices[i]));
            if (selectedElement == null) {
                return;
            }
            try {
                // Mask to this tag alone, so subsequent commands affect only it.
                if ((selectedElement.utid != null) && (selectedElement.utid.utid != null) && !selectedElement.utid.utid.equals(GatewayUtils.mt)) {
                    reader.setAcqG2Mask(2, selectedElement.utid.bptr*8, selectedElement.utid.blen*8, selectedElement.utid.utid);
                } else {
                    reader.setTagMask(selectedElement.tagID);
                }

            } catch (AlienReaderException are) {
                System.err.println("Couldn't set tag mask. " + are.getMessage());
                return;
            }

            // Now process the requested command
            try {
                switch (thisAction) {
                case 1: // EPC
                    if ((epcDisplayMode != 2)) {
                        data = Converters.reformatTagID(programEPCField.getText());
                    } else {
                        data = Converters.toHexString(programEPCField.getText().getBytes(), GatewayUtils.spc);
                    }
                    startTime = System.currentTimeMillis();
                    reader.programTag(data);
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.isProgrammed = true;
                    selectedElement.tagID = Converters.toHexString(Converters.fromHexString(data), GatewayUtils.spc, true);
                    incrementEPCData(true);
                    break;
                case 2: // User memory
                    if (epcDisplayMode != 2) {
                        data = Converters.reformatTagID(programUserField.getText());
                    } else {
                        data = Converters.toHexString(programUserField.getText().getBytes(), GatewayUtils.spc);
                    }
                    startTime = System.currentTimeMillis();
                    reader.programUser(data);
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.isProgrammed = true;
                    incrementUserData(true);
                    break;
                case 3: // Access password
                    data = Converters.reformatTagID(programAccessField.getText());
                    startTime = System.currentTimeMillis();
                    reader.programAccessPwd(data);
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.isProgrammed = true;
                    break;
                case 4: // Kill password
                    data = Converters.reformatTagID(programKillField.getText());
                    startTime = System.currentTimeMillis();
                    reader.programKillPwd(data);
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.isProgrammed = true;
                    break;
                case 5: // Alien image
                    if (epcDisplayMode != 2) {
                        data = Converters.reformatTagID(programEPCField.getText());
                        reader.setProgEPCData(data);
                        if (imageWritesUser) {
                            reader.setProgUserData(Converters.reformatTagID(programUserField.getText()));
                        }
                    } else {
                        data = Converters.toHexString(programEPCField.getText().getBytes(), GatewayUtils.spc);
                        reader.setProgEPCData(data);
                        if (imageWritesUser) {
                            reader.setProgUserData(Converters.toHexString(programUserField.getText().getBytes(), GatewayUtils.spc));
                        }
                    }
                    startTime = System.currentTimeMillis();
                    reader.programAlienImage();
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.tagID = Converters.toHexString(Converters.fromHexString(data), GatewayUtils.spc, true);
                    incrementEPCData(true);
                    if (imageWritesUser) {
                        incrementUserData(true);
                    }
                    selectedElement.isProgrammed = true;
                    break;
                case 6: // Lock / unlock
                    String lockBank = lockBankComboBox.getSelectedItem().toString();
                    String lockType = lockTypeComboBox.getSelectedItem().toString();
                    if (lockType.equalsIgnoreCase("Unlock")) {
                        startTime = System.currentTimeMillis();
                        reader.doReaderCommand("Unlock" + lockBank);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += (stopTime - startTime);
                    } else {
                        if (readerSupportsAdvancedG2Programming) {
                            reader.setProgG2LockType(lockType);
                        }
                        String cmd = GatewayUtils.mt;
                        cmd = "Lock" + lockBank;
                        startTime = System.currentTimeMillis();
                        reader.doReaderCommand(cmd);
                        stopTime = System.currentTimeMillis();
                        elapsedTime += (stopTime - startTime);
                    }
                    selectedElement.isProgrammed = true;
                    break;
                case 7: // Kill tag
                    if ((epcDisplayMode != 2)) {
                        data = Converters.reformatTagID(selectedElement.tagID);
                    } else {
                        data = Converters.toHexString(selectedElement.tagID.getBytes(), GatewayUtils.spc);
                    }
                    startTime = System.currentTimeMillis();
                    reader.killTag(data + GatewayUtils.spc + programKillField.getText());
                    stopTime = System.currentTimeMillis();
                    elapsedTime += (stopTime - startTime);
                    selectedElement.tagID = Converters.toHexString(Converters.fromHexString(data), GatewayUtils.spc, true);
                    tagGridModel.removeElement(selectedElement);
                    break;
                }
                successCount++;

            } catch (Exception e2) {
                stopTime = System.currentTimeMillis();
                elapsedTime += (stopTime - startTime);
                switch (thisAction) {
                case 1:
                    incrementEPCData(false);
                    break;
                case 2:
                    incrementUserData(false);
                    break;
                case 5:
                    incrementEPCData(false);
                    if (imageWritesUser) {
                        incrementUserData(false);
                    }
                    break;
                }
                selectedElement.isError = true;
            }
            tagGridList.repaint();
            successRateLabel.setText(successCount + " / " + operationCount);
            elapsedTimeLabel.setText(GatewayUtils.mt + elapsedTime);
            timePerOperationLabel.setText(GatewayUtils.mt + elapsedTime/operationCount);
            if (elapsedTime == 0) {
                elapsedTime = 1;
            }
            operationsPerSecLabel.setText(GatewayUtils.mt + (operationCount*1000) / (elapsedTime));

        }

        // Restore the original tag mask.
        try {
            reader.setAcqG2Mask(originalMask);
        } catch (AlienReaderException are) {
            System.err.println("Couldn't restore original tag mask. " + are.getMessage());
            return;
        }
    }

    //------ Omni -------

    private String incrementOmniEPC() {
        if (incEachByteCheckBox.isVisible() && incEachByteCheckBox.isEnabled() && incEachByteCheckBox.isSelected()) {
            byte b[] = Converters.fromHexString(omniEPCDataField.getText());
            for (int i=0; i<b.length; i++) {
                b[i]++;
            }
            omniEPCDataField.setText(Converters.toHexString(b, GatewayUtils.spc, true));
        }
        return omniEPCDataField.getText();
    }

    private String getOmniEPC() {
        return Converters.reformatTagID(omniEPCDataField.getText());
    }

    //---- Test for how many successful operations were performed. -----

    private int numSuccessesFromOpsTaglist(Tag taglist[]) {
        if (taglist == null) {
            return 0;
        }
        int numSuccesses = 0;
        boolean foundSomeOpsResults = false;
        for (int i=0; i < taglist.length; i++) {
            Tag tag = taglist[i];
            String g2ops = tag.getG2Ops(0);
            String opsResults[] = g2ops.split("\\|");
            if ((opsResults != null) && (opsResults.length > 0)) {
                String opsResult = opsResults[0];
                String opsResultParts[] = opsResult.split(GatewayUtils.spc);
                if ((opsResultParts != null) && (opsResultParts.length >= 2)) {
                    foundSomeOpsResults = true;
                    String opResult = opsResultParts[1];
                    if (opResult.equals("00")) {
                        numSuccesses++;
                    }
                }
            }
        }

        if (!foundSomeOpsResults) {
            numSuccesses = taglist.length;
        }

        return numSuccesses;
    }

    private String formatOmniData(int numSuccesses, long time) {
        StringBuffer buf = new StringBuffer("<html><b><font size='36' color='#6899FF'>");
        buf.append(numSuccesses > 0 ? "" + numSuccesses : "--");
        buf.append("</font> ");
        buf.append(Messages.getString("ProgrammingApplication.OmniResults.TagsIn"));
        buf.append("<font size='24' color='red'>");
        buf.append(time > 0 ? GatewayUtils.DF3.format(time/1000.0) : "--");
        buf.append("</font> ");
        buf.append(Messages.getString("ProgrammingApplication.OmniResults.Seconds.abbreviated"));
        buf.append("</b></html>");
        return buf.toString();
    }

    private String formatOmniResults(int numSuccesses, long time) {
        StringBuffer buf = new StringBuffer("<html><b>");
        if (time == 0) {
            buf.append("--");
        } else if (numSuccesses == 0) {
            buf.append(bigNumFormatter.format(time));
        } else {
            buf.append(bigNumFormatter.format(60*numSuccesses / (time / 1000.0)));
        }
        String label = Messages.getString("ProgrammingApplication.OmniResults.TagsPerMinute.abbreviated");
        buf.append(" <font color='yellow'>").append(label).append("</font></b></html>");
        return buf.toString();
    }

    private void displayTaglist(JTextArea targetTextArea) {
        targetTextArea.setText(GatewayUtils.mt);
        try {
            reader.setTagListFormat("Text");
            Tag taglist[] = reader.getTagList();
            if (taglist != null) {
                Arrays.sort(taglist);

                StringBuffer strBuf = new StringBuffer();
                for (int i=0; i< taglist.length; i++) {
                    if (!taglist[i].getTagID().equals("")) {
                        strBuf.append((i<9?" ":"") + (i+1) + ":  " + taglist[i].getTagID() + GatewayUtils.nl);
                    }
                }
                targetTextArea.append(strBuf.toString());
                totalTagsLabel.setText(GatewayUtils.mt + taglist.length);
            }
        } catch (AlienReaderException are) {
            are.printStackTrace();
            targetTextArea.setText(are.getMessage());
        }
    }

    private Timer blurTimer;
    private JLabel randomCounterLabel;
    private JLabel randomTimerLabel;
    private long randomTimerStartTime;
    private Color oldCounterColor;

    public void startRandomCounterInLabel(JLabel counterLabel, JLabel timerLabel) {
        randomCounterLabel = counterLabel;
        randomTimerLabel = timerLabel;
        randomTimerStartTime = System.currentTimeMillis();

        if (randomCounterLabel == null) {
            return;
        }
        oldCounterColor = randomCounterLabel.getForeground();

        randomCounterLabel.setForeground(oldCounterColor.darker().darker().darker().darker());

        blurTimer = new Timer(50, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (randomCounterLabel != null) {
                    long rnd = (long)(Math.random() * 2000 + 1000);
                    randomCounterLabel.setText(formatOmniResults(0, rnd));
                }
                if (randomTimerLabel != null) {
                    long dt = (long)(System.currentTimeMillis() - randomTimerStartTime);
                    randomTimerLabel.setText(formatOmniData(0, dt));
                }
            }
        });
        blurTimer.setInitialDelay(0);
        blurTimer.start();
    }

    private void stopRandomCounter() {
        if (blurTimer != null) {
            blurTimer.stop();
        }
        if (randomCounterLabel != null) {
            randomCounterLabel.setForeground(oldCounterColor);
        }
    }

    private String OMNI_CUSTOM_FORMAT = "%i Ops=${G2Ops} Ops1=${G2Ops1}";
    private String OPS_CUSTOM_FORMAT = GatewayUtils.mt;

    private JCheckBox omniDemoCheckbox;
    private long omniDemoNextActionTime = 0;
    private ParamField omniDemoDelayOneField;
    private ParamField omniDemoDelayTwoField;

    private TagOpsTagTable opsTagTable;

    private TagopsControl tagopsControls[] = new TagopsControl[8];

    private boolean readerSupportsAdvancedG2Programming;

    private void displayOpsTaglist(Tag[] taglist) {
        opsTagTable.clearTagList();
        if (taglist == null) {
            return;
        }
        for (int i=0; i<taglist.length; i++) {
            Tag tag = taglist[i];
            opsTagTable.tagAdded(tag);
        }
    }

    private void doOmniTagAction(int thisAction) {
        long startTime = 0;
        long stopTime = 0;
        long elapsedTime = 0;
        String g2OpsData = GatewayUtils.mt;
        String readerReply = GatewayUtils.mt;
        JButton actionButton = null;
        JLabel actionDataLabel = null;
        JLabel actionResultsLabel = null;
        try {
            g2OpsData = "1 " + (2 + omniEPCWordOffsetField.getInteger()) + ", " + getOmniEPC();

            switch (thisAction) {
                case 8:  // word write
                case 9:  // block write
                case 10: // blast write
                    reader.setAcquireG2Ops("0");
                    switch (thisAction) {
                    case 8:
                        actionButton = omniWordButton;
                        actionButton.setForeground(Color.red);
                        actionDataLabel = omniWordDataLabel;
                        actionResultsLabel = omniWordResultsLabel;
                        reader.setProgDataUnit("Word");
                        reader.setAcquireG2Ops(1, "g2write", g2OpsData);
                        break;
                    case 9:
                        actionButton = omniBlockButton;
                        actionButton.setForeground(Color.red);
                        actionDataLabel = omniBlockDataLabel;
                        actionResultsLabel = omniBlockResultsLabel;
                        reader.setProgDataUnit("Block");
                        reader.setAcquireG2Ops(1, "g2write", g2OpsData);
                        break;
                    case 10:
                        actionButton = omniBlastButton;
                        actionButton.setForeground(Color.red);
                        actionDataLabel = omniBlastDataLabel;
                        actionResultsLabel = omniBlastResultsLabel;
                        reader.setAcquireG2Ops(1, "alieng2blastwrite", g2OpsData);
                        break;
                    }

                    reader.setTagListFormat("Custom");
                    reader.setTagListCustomFormat(OMNI_CUSTOM_FORMAT);

                    if (actionDataLabel != null) {
                        actionDataLabel.setText(formatOmniData(0, 0));
                    }
                    if (actionResultsLabel != null) {
                        actionResultsLabel.setText(formatOmniResults(0, 0));
                    }

                    startRandomCounterInLabel(actionResultsLabel, actionDataLabel);

                    startTime = System.currentTimeMillis();
                    readerReply = reader.doReaderCommand("to");
                    stopTime = System.currentTimeMillis();

                    if (actionButton != null) {
                        actionButton.setForeground(Color.yellow);
                    }

                    break;

                case 13: // refresh the tag list
                    displayTaglist(omniTaglistTextArea);
                    return;

                default:
                    return;
            }
        } catch (Exception e) {
            stopRandomCounter();
            stopTime = System.currentTimeMillis();
            if (actionDataLabel != null) {
                actionDataLabel.setText(e.getMessage());
            }
            return;
        }

        stopRandomCounter();
        elapsedTime = (stopTime - startTime);

        Tag taglist[] = TagUtil.decodeCustomTagList(readerReply, OMNI_CUSTOM_FORMAT);
        int numGood = numSuccessesFromOpsTaglist(taglist);

        if (actionDataLabel != null) {
            actionDataLabel.setText(formatOmniData(numGood, elapsedTime));
        }
        if (actionResultsLabel != null) {
            actionResultsLabel.setText(formatOmniResults(numGood, elapsedTime));
        }

        // Now refresh the list of tags, in case they could be affected by an op from the above command.
        displayTaglist(omniTaglistTextArea);

        incrementOmniEPC();

        if (omniDemoCheckbox.isSelected()) {
            omniDemoNextActionTime = stopTime + omniDemoDelayOneField.getInteger() * 1000;
            if (thisAction == 8) {
                omniDemoNextActionTime += omniDemoDelayTwoField.getInteger() * 1000;
            }
        }
    }

    private void updateOpsCustomFormat() {
        OPS_CUSTOM_FORMAT = "%i Ant=%a, Count=%r";
        for (int i=0; i< tagopsControls.length; i++) {
            TagopsControl op = tagopsControls[i];
            if (op.getEnabled()) {
                OPS_CUSTOM_FORMAT += ", OP" + (i + 1) + "=${G2Ops" + (i + 1) + "}";
            }
        }
    }

}
