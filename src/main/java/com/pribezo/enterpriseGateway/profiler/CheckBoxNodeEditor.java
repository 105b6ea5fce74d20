package com.pribezo.enterpriseGateway.profiler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Lets a click tick or clear the check box of a <code>CheckBoxNode</code>.
 * The edit ends at once; the tree then hands the node to its model, which
 * passes the new state on to the group's attributes or to their group.
 */
public class CheckBoxNodeEditor extends AbstractCellEditor implements TreeCellEditor, ActionListener {

	private final CheckBoxNodeRenderer renderer = new CheckBoxNodeRenderer();
	private CheckBoxNode node;

	public CheckBoxNodeEditor() {
		renderer.checkBox.addActionListener(this);
	}

	public boolean isCellEditable(EventObject event) {
		if (!(event instanceof MouseEvent)) {
			return false;
		}
		MouseEvent mouseEvent = (MouseEvent) event;
		TreePath path = ((JTree) mouseEvent.getSource()).getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
		return path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof CheckBoxNode;
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row) {
		node = (CheckBoxNode) ((DefaultMutableTreeNode) value).getUserObject();
		return renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
	}

	public Object getCellEditorValue() {
		return node;
	}

	public void actionPerformed(ActionEvent e) {
		node.setSelected(renderer.checkBox.isSelected());
		stopCellEditing();
	}
}
