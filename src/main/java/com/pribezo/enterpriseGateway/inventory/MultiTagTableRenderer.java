/*
 * Paints table cells with alternating row colors and an inverted scheme for selected cells,
 * reusing the superclass label for the text and then setting its colors on every call.
 */
package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.enterpriseGateway.application.PropertyPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MultiTagTableRenderer extends DefaultTableCellRenderer
{
	private final Color background1 = Color.black;
	private final Color foreground1 = PropertyPanel.foregroundColor;
	
	int greyAmount = 0;
	/**
	 * Built once at construction from greyAmount's value at that point, 0, so it equals black;
	 * later changes to greyAmount do not alter it.
	 */
	private final Color background2 = new Color( greyAmount, greyAmount, greyAmount);
	private final Color foreground2 = PropertyPanel.foregroundColor;
	
	/**
	 * Selected cells move the panel's foreground color into the background and use black text.
	 */
	private final Color backgroundS = PropertyPanel.foregroundColor;
	private final Color foregroundS = Color.black;

	public Component getTableCellRendererComponent( JTable table, 
            Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{

		// The superclass returns itself, which is a JLabel, so the cast holds.
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		((JLabel)comp).setOpaque(true);
		
		Color foreground;
		Color background;
		
		// Selection takes priority over row parity, and row 0 counts as even, so it gets
		// background1.
		if ( isSelected ) 
		{
			foreground = foregroundS;
			background = backgroundS;
		}
		else if ( row % 2 == 0 ) {
			foreground = foreground1;
			background = background1;
		}
		else {
			foreground = foreground2;
			background = background2;
		}
		
		comp.setForeground(foreground);
		comp.setBackground(background);
		return comp;
	}
}
