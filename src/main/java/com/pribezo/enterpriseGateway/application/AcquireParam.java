package com.pribezo.enterpriseGateway.application;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

//
// AcquireParam
//
//  One of the reader's G2 acquire parameters (Cycles, Count, Q, Select,
//  Session) as the PropertyPanel's combo box shows it: its name, which is also
//  the end of the reader attribute AcqG2<name>, its range and its value.
//
public class AcquireParam {
	private String name;
	private int minimum;
	private int maximum;
	private int value;
	private boolean selected = false;

	public AcquireParam(String name, int minimum, int maximum, int value) {
		this.name = name;
		this.minimum = minimum;
		this.maximum = maximum;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getMinimum() {
		return minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Marks the parameter chosen in the combo box.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String toString() {
		return name + " = " + value; //$NON-NLS-1$
	}

	//
	// ComboBoxRenderer
	//
	//  Shows an AcquireParam as "name = value"; the chosen one in the highlight color.
	//
	public static class ComboBoxRenderer extends JLabel implements ListCellRenderer {
		public ComboBoxRenderer() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			setText(value == null ? "" : value.toString()); //$NON-NLS-1$
			setFont(list.getFont());
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			// in the open list, the chosen parameter stands out
			if (!isSelected && index >= 0 && value instanceof AcquireParam && ((AcquireParam) value).selected) {
				setForeground(PropertyPanel.highlightColor.darker());
			}
			return this;
		}
	}
}
