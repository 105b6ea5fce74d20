package com.pribezo.enterpriseGateway.profiler;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * This class is a helper class for implementing a JTree containing check tags. 
 * and is as such a model for the JTree models. 
 */
public class AttributeTreeModel extends DefaultTreeModel {

	public AttributeTreeModel(TreeNode root) { super(root); }

	/**
	 * Locates all the check box nodes in the tree and set their selected state
	 * @param newState defines whether the nodes are to be set to true or false.
	 */
	protected void setAllNodeStates(boolean newState) {

		// Only the root's direct children are set here; each nodeChanged call then pushes the
		// state one level down. That reaches every leaf of a two-level tree but nothing deeper. A
		// root of another node type is left unchanged.
		Object rootObject = getRoot();
		if(rootObject != null && rootObject instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode)rootObject; 
			for(int i = 0; i < root.getChildCount(); i++) {
				TreeNode childTreeNode = root.getChildAt(i);
				if(childTreeNode != null && childTreeNode instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)childTreeNode; 
					Object userObject = childNode.getUserObject();
					if(userObject != null && userObject instanceof CheckBoxNode) {
						CheckBoxNode node = (CheckBoxNode)childNode.getUserObject();
						node.setSelected(newState);
						nodeChanged(childTreeNode);
					}
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Mark the check box node as having been changed state and propagate this 
	 * to its children or parent check box nodes.
	 * If the passed in node is a group node the state of all its children will be set 
	 * to the state of its parent. If the passed in node is a leaf node then 
	 * the state of the parent will be updated from the states of its children.
	 */
	public void nodeChanged(TreeNode treeNode) {

		//Verify we are getting a valid node type
		if(treeNode != null && treeNode instanceof DefaultMutableTreeNode) {

			// This replaces DefaultTreeModel.nodeChanged without calling it, so no
			// treeNodesChanged event is sent, and views update only through reload.
			// DefaultTreeModel.valueForPathChanged calls this after an edit.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeNode;
			if(node.getChildCount() > 0) {	
				Object userObject = node.getUserObject();
				if(userObject != null && userObject instanceof CheckBoxNode) {
					CheckBoxNode checkBoxNode = (CheckBoxNode)node.getUserObject();
					boolean groupSelected = checkBoxNode.isSelected();

					//Go through all the children and set their selected state
					for(int i = 0; i < node.getChildCount(); i++) {
						TreeNode childTreeNode = node.getChildAt(i);
						if(childTreeNode != null && childTreeNode instanceof DefaultMutableTreeNode) {
							DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)childTreeNode; 
							Object childUserObject = childNode.getUserObject();
							if(childUserObject != null && childUserObject instanceof CheckBoxNode) {	
								CheckBoxNode childCheckBoxNode = (CheckBoxNode)childNode.getUserObject();
								// State goes down one level only; grandchildren keep theirs.
								childCheckBoxNode.setSelected(groupSelected);
								reload(childTreeNode);
							}
						}
					}
				}	
			} else {
				//This is a leaf node so let's see if we need to set our group parent accordingly
				TreeNode parentTreeNode = treeNode.getParent();
				if(parentTreeNode != null && parentTreeNode instanceof DefaultMutableTreeNode) {									
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)parentTreeNode;

					// A group stays checked while any child is checked and clears only when all
					// are unchecked. Unchecking five of six leaves keeps the group checked.
					boolean someChildrenSelected = false;
					for(int i = 0; i < parentNode.getChildCount(); i++) {

						TreeNode childTreeNode = parentNode.getChildAt(i);
						if(childTreeNode != null && childTreeNode instanceof DefaultMutableTreeNode) {
							DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)childTreeNode;
							Object childUserObject = childNode.getUserObject();
							if(childUserObject != null && childUserObject instanceof CheckBoxNode) {	
								CheckBoxNode childCheckBoxNode = (CheckBoxNode)childUserObject;
								if(childCheckBoxNode.isSelected()) {
									someChildrenSelected = true;
								}
							}
						}
					}

					Object parentUserObject = parentNode.getUserObject();
					if(parentUserObject != null && parentUserObject instanceof CheckBoxNode) {
						CheckBoxNode parentCheckBoxNode = (CheckBoxNode)parentUserObject;
						// The parent is set directly rather than passed to nodeChanged, which
						// would push its state back onto every sibling. The change goes no higher
						// than this parent.
						parentCheckBoxNode.setSelected(someChildrenSelected);
						reload(parentNode);
					}
				}
			}
		}
	}

}
