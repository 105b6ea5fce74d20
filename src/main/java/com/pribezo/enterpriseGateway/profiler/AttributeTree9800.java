/*
 * Builds the settings tree for a second reader model: a hidden root with seven group check boxes
 * (GENERAL through NOTIFY), each holding a fixed list of setting names as leaves. The base
 * AttributeTree constructor installs the model and the check box renderer and editor; after that,
 * this class fills the root from static arrays and expands all groups. The leaf CheckBoxNode
 * objects are static and mutable, so all instances of this class share their checked state.
 */
package com.pribezo.enterpriseGateway.profiler;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class implements the attribute tree for the AlienGateway9800. 
 * @see AttributeTreeModel
 * @see CheckBoxNode
 * @see DefaultMutableTreeNode
 */
public class AttributeTree9800 extends AttributeTree {

    /**
     * The root's user object is a String, so the check box handling and getProfileMask skip it,
     * and setRootVisible(false) keeps it off screen.
     */
    public AttributeTree9800() {
        this (new DefaultMutableTreeNode("Reader Settings"));
    }

    public AttributeTree9800(DefaultMutableTreeNode top) {
        super(top);

        // Expansion has to follow construction, because expandTree only opens nodes that already
        // have children.
        constructAttributeTree(top);            
        expandTree(top);
    }

    /**
     * Every leaf is wrapped in a new DefaultMutableTreeNode, while the CheckBoxNode inside it is
     * the shared static one. Only leaves reach the profile mask. A group whose array was empty
     * would itself count as a leaf and add its group name to the mask.
     */
    private void constructAttributeTree(DefaultMutableTreeNode top) {

        // General nodes
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new CheckBoxNode("GENERAL"));
        // Adding through DefaultMutableTreeNode.add edits the tree structure directly. The order
        // of these blocks fixes the row order and the walk order used by getProfileMask.
        top.add(node);
        DefaultMutableTreeNode parent = node;
        // The group box and its leaves stay linked through AttributeTreeModel.nodeChanged. A group
        // change copies its state to each leaf, and a leaf change marks the group checked if at
        // least one leaf is checked.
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

        // Acquisition Nodes
        node = new DefaultMutableTreeNode(new CheckBoxNode("ACQUISITION"));
        top.add(node);
        parent = node;
        for (int i = 0; i < acquisitionNodes.length; i++) {     
            parent.add(new DefaultMutableTreeNode(acquisitionNodes[i]));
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

    }

    /**
     * The trailing comma in the initializer adds no element, so this array holds seven entries.
     * The single-name constructor starts each one selected.
     */
    private static final CheckBoxNode[] generalNodes = {
        new CheckBoxNode("ReaderName"),
        new CheckBoxNode("ReaderNumber"),
        new CheckBoxNode("Username"),
        new CheckBoxNode("AntennaSequence"),
        new CheckBoxNode("RFAttenuation"),
        new CheckBoxNode("RFLevel"),
        new CheckBoxNode("RFModulation"),
    };

    /**
     * None of this class's entries has an alias, so each checked leaf adds exactly its own text to
     * the mask.
     */
    private static final CheckBoxNode[] networkNodes  = {
        new CheckBoxNode("Hostname"),
        new CheckBoxNode("DHCP"),
        new CheckBoxNode("IPAddress"),
        new CheckBoxNode("Gateway"),
        new CheckBoxNode("Netmask"),
        new CheckBoxNode("DNS"),
        new CheckBoxNode("NetworkTimeout"),
        new CheckBoxNode("CommandPort"),
        new CheckBoxNode("UpgradeAddress"),
        new CheckBoxNode("UpgradePort"),
        new CheckBoxNode("NetworkUpgrade"),
        new CheckBoxNode("HeartbeatAddress"),
        new CheckBoxNode("HeartbeatPort"),
        new CheckBoxNode("HeartbeatTime"),
        new CheckBoxNode("HeartbeatCount")
    };

    private static final CheckBoxNode[] timeNodes  = {
        new CheckBoxNode("TimeServer"),
        new CheckBoxNode("TimeZone"),
        new CheckBoxNode("Time")
    };

    private static final CheckBoxNode[] tagListNodes  = {
        new CheckBoxNode("PersistTime"),
        new CheckBoxNode("TagListFormat"),
        new CheckBoxNode("TagListAntennaCombine"),
        new CheckBoxNode("TagListCustomFormat"),
        new CheckBoxNode("TagListMillis")
    };

    /**
     * A checked AcqMask leaf adds only the name AcqMask to the mask. As in the general group, the
     * trailing comma leaves the count at thirteen.
     */
    private static final CheckBoxNode[] acquisitionNodes  = {
        new CheckBoxNode("AcquireMode"),
        new CheckBoxNode("TagType"),
        new CheckBoxNode("AcqC1Cycles"),
        new CheckBoxNode("AcqC1Count"),
        new CheckBoxNode("AcqC1EnterWakeCount"),
        new CheckBoxNode("AcqC1ExitWakeCount"),
        new CheckBoxNode("AcqC1SleepCount"),
        new CheckBoxNode("AcqC0Cycles"),
        new CheckBoxNode("AcqC0Count"),
        new CheckBoxNode("AcqG2Cycles"),
        new CheckBoxNode("AcqG2Count"),
        new CheckBoxNode("AcqG2Q"),
        new CheckBoxNode("AcqMask"),
    };

    private static final CheckBoxNode[] ioNodes  = {
        new CheckBoxNode("ExternalOutput"),
        new CheckBoxNode("InvertExternalInput"),
        new CheckBoxNode("InvertExternalOutput")
    };

    private static final CheckBoxNode[] autonomousNodes  = {
        new CheckBoxNode("AutoWaitOutput"),
        new CheckBoxNode("AutoStartTrigger"),
        new CheckBoxNode("AutoStartPause"),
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

    /**
     * NOTIFY is the last group added, so it is the last row under the hidden root.
     */
    private static final CheckBoxNode[] notifyNodes  = {
        new CheckBoxNode("NotifyFormat"),
        new CheckBoxNode("NotifyHeader"),
        new CheckBoxNode("NotifyAddress"),
        new CheckBoxNode("NotifyTime"),
        new CheckBoxNode("NotifyTrigger"),
        new CheckBoxNode("MailServer"),
        new CheckBoxNode("MailFrom"),
        new CheckBoxNode("NotifyMode"),
        new CheckBoxNode("NotifyRetryCount"),
        new CheckBoxNode("NotifyRetryPause")
    };

}
