package com.pribezo.enterpriseGateway.profiler;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a tree node holding a <code>CheckBoxNode</code> as a check box with
 * the node's text: groups in the tree's bold font, attributes in plain.
 * Other nodes are drawn as usual.
 */
public class CheckBoxNodeRenderer implements TreeCellRenderer {

	private final DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
	final JCheckBox checkBox = new JCheckBox();

	public CheckBoxNodeRenderer() {
		checkBox.setOpaque(false);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
		if (!(userObject instanceof CheckBoxNode)) {
			return defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
		CheckBoxNode node = (CheckBoxNode) userObject;
		checkBox.setText(node.getText());
		checkBox.setSelected(node.isSelected());
		checkBox.setFont(tree.getFont().deriveFont(leaf ? Font.PLAIN : Font.BOLD));
		checkBox.setForeground(tree.getForeground());
		return checkBox;
	}
}
