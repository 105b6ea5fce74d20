/*
 * Builds the settings tree for one reader model: a hidden root holding eight group check boxes,
 * each with a fixed list of setting names as its leaves. The constructor lets the AttributeTree
 * base create the model, renderer and editor, then fills the root from the static arrays and
 * expands every group. The leaf CheckBoxNode objects are static, so every instance of this tree
 * wraps the same objects, and a check set in one instance shows in any other. The checked leaves
 * become the names returned by getProfileMask.
 */
package com.pribezo.enterpriseGateway.profiler;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class implements the attribute tree for the AlienGateway9780. 
 * @see AttributeTreeModel
 * @see CheckBoxNode
 * @see DefaultMutableTreeNode
 */
public class AttributeTree9780 extends AttributeTree {

    /**
     * The default root holds a plain String rather than a CheckBoxNode, so getProfileMask and
     * setAllNodeStates pass over it; with the root hidden, the groups appear as the top rows.
     */
    public AttributeTree9780() {
        this (new DefaultMutableTreeNode("Reader Settings"));
    }

    public AttributeTree9780(DefaultMutableTreeNode top) {
        super(top);

        // The groups must be added before expandTree runs, because expandTree only expands
        // children that are not leaves and would find nothing on an empty root. The groups are
        // appended after any children the given top already has.
        constructAttributeTree(top);            
        expandTree(top);
    }

    /**
     * Each group gets a fresh tree node per leaf. The group's own text never enters the profile
     * mask, because getProfileMask only takes nodes without children. If one of the arrays were
     * empty, its group node would be a leaf: its text, such as TIME, would then be added to the
     * mask, and nodeChanged would treat it as a leaf.
     */
    private void constructAttributeTree(DefaultMutableTreeNode top) {

        // General nodes
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new CheckBoxNode("GENERAL"));
        // The groups are added in this fixed order, which is the order of the rows on screen and
        // of the pre-order walk in getProfileMask.
        top.add(node);
        DefaultMutableTreeNode parent = node;
        // Checking or clearing a group box sets every leaf below it through
        // AttributeTreeModel.nodeChanged. A change to a leaf sets the group to checked when any of
        // its leaves is checked.
        for (int i = 0; i < generalNodes.length; i++) {
            parent.add(new DefaultMutableTreeNode(generalNodes[i]));
        }

        // Network Nodes
        node = new DefaultMutableTreeNode(new CheckBoxNode("NETWORK"));
        top.add(node);
        parent = node;
        for (int i = 0; i < networkNodes.length; i++) {
            parent.add(new DefaultMutableTreeNode(networkNodes[i]));
        }

        // Time Nodes
        node = new DefaultMutableTreeNode(new CheckBoxNode("TIME"));
        top.add(node);
        parent = node;
        for (int i = 0; i < timeNodes.length; i++) {
            parent.add(new DefaultMutableTreeNode(timeNodes[i]));
        }

        // Tag List Nodes
        node = new DefaultMutableTreeNode(new CheckBoxNode("TAG LIST"));
        top.add(node);
        parent = node;
        for (int i = 0; i < tagListNodes.length; i++) {     
            parent.add(new DefaultMutableTreeNode(tagListNodes[i]));
        }

        // External I/O Nodes
        node = new DefaultMutableTreeNode(new CheckBoxNode("EXTERNAL I/O"));
        top.add(node);
        parent = node;
        for (int i = 0; i < ioNodes.length; i++) {      
            parent.add(new DefaultMutableTreeNode(ioNodes[i]));
        }

        // Autonomous Mode Nodes
        node = new DefaultMutableTreeNode(new CheckBoxNode("AUTONOMOUS MODE"));
        top.add(node);
        parent = node;
        for (int i = 0; i < autonomousNodes.length; i++) {      
            parent.add(new DefaultMutableTreeNode(autonomousNodes[i]));
        }

        // Notify Nodes
        node = new DefaultMutableTreeNode(new CheckBoxNode("NOTIFY"));
        top.add(node);
        parent = node;
        for (int i = 0; i < notifyNodes.length; i++) {      
            parent.add(new DefaultMutableTreeNode(notifyNodes[i]));
        }

        // Programming Nodes
        node = new DefaultMutableTreeNode(new CheckBoxNode("PROGRAMMING"));
        top.add(node);
        parent = node;
        for (int i = 0; i < programmingNodes.length; i++) { 
            parent.add(new DefaultMutableTreeNode(programmingNodes[i]));
        }

    }

    /**
     * The static arrays are set up when the class is initialised, before any constructor runs, so
     * their place after constructAttributeTree does not matter. A CheckBoxNode built from text
     * alone starts selected, so every setting is in the mask until the user clears it.
     */
    private static final CheckBoxNode[] generalNodes = {
        new CheckBoxNode("ReaderName"),
        new CheckBoxNode("ReaderNumber"),
        new CheckBoxNode("Username"),
        new CheckBoxNode("AntennaSequence"),
        new CheckBoxNode("RFAttenuation"),
        new CheckBoxNode("Function")
    };

    private static final CheckBoxNode[] networkNodes  = {
        new CheckBoxNode("DHCP"),
        new CheckBoxNode("IPAddress"),
        new CheckBoxNode("Gateway"),
        new CheckBoxNode("Netmask"),
        new CheckBoxNode("DNS"),
        new CheckBoxNode("NetworkTimeout"),
        new CheckBoxNode("CommandPort"),
        new CheckBoxNode("UpgradeIPAddress"),
        new CheckBoxNode("UpgradePort"),
        new CheckBoxNode("NetworkUpgrade"),
        new CheckBoxNode("HeartbeatAddress"),
        new CheckBoxNode("HeartbeatPort"),
        new CheckBoxNode("HeartbeatTime")
    };

    private static final CheckBoxNode[] timeNodes  = {
        new CheckBoxNode("TimeServer"),
        new CheckBoxNode("TimeZone")
    };

    /**
     * Entries built with two names carry an alias, and getProfileMask includes both names when
     * such a leaf is checked. For example, a checked AcqC1Cycles adds AcqC1Cycles and AcqCycles to
     * the mask, while a checked AcqG2Q adds only AcqG2Q.
     */
    private static final CheckBoxNode[] tagListNodes  = {
        new CheckBoxNode("PersistTime"),
        new CheckBoxNode("TagListFormat"),
        new CheckBoxNode("TagListAntennaCombine"),
        new CheckBoxNode("TagListCustomFormat"),
        new CheckBoxNode("AcquireMode"),
        new CheckBoxNode("AcqC1Cycles", "AcqCycles"),
        new CheckBoxNode("AcqC1Count", "AcqCount"),
        new CheckBoxNode("AcqC1EnterWakeCount", "AcqEnterWakeCount"),
        new CheckBoxNode("AcqC1ExitWakeCount", "AcqExitWakeCount"),
        new CheckBoxNode("AcqC1SleepCount", "AcqSleepCount"),
        new CheckBoxNode("AcqG2Cycles"),
        new CheckBoxNode("AcqG2Count"),
        new CheckBoxNode("AcqG2Q"),
        new CheckBoxNode("AcqG2Select"),
        new CheckBoxNode("AcqG2Session"),
        new CheckBoxNode("TagType"),
        new CheckBoxNode("Mask")
    };

    private static final CheckBoxNode[] ioNodes  = {
        new CheckBoxNode("ExternalOutput"),
        new CheckBoxNode("InitExternalOutput"),
        new CheckBoxNode("InvertExternalInput"),
        new CheckBoxNode("InvertExternalOutput")
    };

    private static final CheckBoxNode[] autonomousNodes  = {
        new CheckBoxNode("AutoWaitOutput"),
        new CheckBoxNode("AutoStartTrigger"),
        new CheckBoxNode("AutoWorkOutput"),
        new CheckBoxNode("AutoAction"),
        new CheckBoxNode("AutoStopTrigger"),
        new CheckBoxNode("AutoStopTimer"),
        new CheckBoxNode("AutoTruePause"),
        new CheckBoxNode("AutoTrueOutput"),
        new CheckBoxNode("AutoFalsePause"),
        new CheckBoxNode("AutoFalseOutput"),
        new CheckBoxNode("AutoMode")
    };

    private static final CheckBoxNode[] notifyNodes  = {
        new CheckBoxNode("NotifyFormat"),
        new CheckBoxNode("NotifyHeader"),
        new CheckBoxNode("NotifyAddress"),
        new CheckBoxNode("NotifyTime"),
        new CheckBoxNode("NotifyTrigger"),
        new CheckBoxNode("NotifyKeepAliveTime"),
        new CheckBoxNode("MailServer"),
        new CheckBoxNode("MailFrom"),
        new CheckBoxNode("NotifyMode"),
        new CheckBoxNode("NotifyRetryCount"),
        new CheckBoxNode("NotifyRetryPause")
    };

    /**
     * Like the other arrays, these objects keep their selection state after a tree is discarded,
     * and that state carries into the next AttributeTree9780 that is built.
     */
    private static final CheckBoxNode[] programmingNodes  = {
        new CheckBoxNode("ProgAntenna"),
        new CheckBoxNode("ProgramID"),
        new CheckBoxNode("ProgramPassCode"),
        new CheckBoxNode("ProgProtocol"),
        new CheckBoxNode("ProgReadAttempts"),
        new CheckBoxNode("ProgEraseAttempts"),
        new CheckBoxNode("ProgAttempts"),
        new CheckBoxNode("ProgIncrementOnFail"),
        new CheckBoxNode("ProgSuccessFormat")
    };

}
