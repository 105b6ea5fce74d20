package com.pribezo.enterpriseGateway.profiler;

import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.readermanager.profiler.ProfileMask;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class is a helper class for implementing a JTree containing check tags. 
 * It assumes a model is created with the <code>AttributeTreeModel</code> class. 
 */
public abstract class AttributeTree extends JTree {

    /**
     * The node passed in becomes the hidden root of an AttributeTreeModel. Root handles stay on so
     * its top-level groups can still be collapsed and expanded.
     */
    public AttributeTree(DefaultMutableTreeNode top) {
        super(new AttributeTreeModel(top));

        //Use check boxes for tree.
        setCellRenderer(new CheckBoxNodeRenderer());
        setCellEditor(new CheckBoxNodeEditor());
        setShowsRootHandles(true);
        setRootVisible(false);
        // The cell editor is only used when the tree is editable, so without this the check boxes
        // could not be toggled.
        setEditable(true);
        getSelectionModel().setSelectionMode
        (TreeSelectionModel.SINGLE_TREE_SELECTION);

        // A throwaway label supplies the look-and-feel's default label colours, so the tree
        // matches the labels around it.
        JLabel aLabel = new JLabel();
        setBackground(aLabel.getBackground());
        setForeground(aLabel.getForeground());
        setFont(new Font(GatewayUtils.sserif, Font.BOLD, 12));
    }


    /**
     * Expand all the nodes under <code>start</code>, recursively.
     */
    protected void expandTree(DefaultMutableTreeNode start) {
        Enumeration children = start.children();
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode dtm = (DefaultMutableTreeNode) children.nextElement();
            if (!dtm.isLeaf()) {
                TreePath tp = new TreePath(dtm.getPath());
                expandPath(tp);
                expandTree(dtm);
            }
        }
    }

    /**
     * Construct the <code>ProfileMask</code> object which reflects the 
     * attributes which have been checked in the attribute tree. 
     */
    protected ProfileMask getProfileMask() {
        // Only selected leaves count, and a selected group adds nothing itself. A leaf with an
        // alias adds both names: a checked AcqC1Cycles adds AcqC1Cycles and AcqCycles. A node with
        // no children counts as a leaf, even a group.
        ProfileMask profileMask = new ProfileMask();            
        //Construct a profile mask from AttributeTree 
        Enumeration treeEnumeration = getTraversalEnumeration();
        if (treeEnumeration != null){
            while (treeEnumeration.hasMoreElements()) {
                DefaultMutableTreeNode nextNode = (DefaultMutableTreeNode)treeEnumeration.nextElement();
                Object userObject = nextNode.getUserObject();
                if(userObject != null && userObject instanceof CheckBoxNode) {
                    CheckBoxNode nodeCheckBox = (CheckBoxNode)userObject;
                    if (nodeCheckBox.isSelected() && nextNode.getChildCount() <= 0) {
                        // add the node name to the profileMask if it is a leaf
                        String attribute = nodeCheckBox.getText();
                        profileMask.include(attribute);
                        attribute = nodeCheckBox.getAliasText();
                        if (attribute != null) {
                            profileMask.include(attribute);
                        }
                    }
                }
            }
            return profileMask;
        } else {
            return profileMask;
        }
    }

    /**
     * Select or deselect all the names on the tree. 
     */
    protected void selectAll(boolean newState) {
        // This cast holds only while the model set by the constructor is kept. Swapping in another
        // model class throws ClassCastException.
        AttributeTreeModel treeModel = (AttributeTreeModel)getModel();
        treeModel.setAllNodeStates(newState);
    }

    /**
     * Get an <code>Enumeration</code> that goes in a pre-order manner
     * through all the nodes of the tree except the root. 
     */
    protected Enumeration getTraversalEnumeration() {
        //Get traverser of tree
        TreeModel treeModel = this.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
        Enumeration treeEnumeration = root.preorderEnumeration();

        //Skip past the root so as to ignore it
        if(treeEnumeration != null)
            treeEnumeration.nextElement();

        return treeEnumeration;
    }
}
