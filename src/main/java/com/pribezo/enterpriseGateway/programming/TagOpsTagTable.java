package com.pribezo.enterpriseGateway.programming;

import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * TagOpsTagTable shows the results of the tag ops, one row per tag, in a JPanel.
 */
public class TagOpsTagTable extends JPanel {

    /** The table model. */
    private TagOpsTableModel tableModel;

    /** The table. */
    protected JTable table;

    /** Instantiates a new tag ops table. */
    public TagOpsTagTable() {
        table = new JTable();
        tableModel = new TagOpsTableModel(this);
        table.setAutoCreateColumnsFromModel(false);
        table.setModel(tableModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setGridColor(new Color(53, 53, 53));
        table.setFont(PropertyPanel.mediumMonoFont);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Add all columns to the component
        for (int k = 0; k < TagOpsTableModel.columns.length; k++) {
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            renderer.setHorizontalAlignment(TagOpsTableModel.columns[k].alignment);
            TableColumn column = new TableColumn(k, TagOpsTableModel.columns[k].width, renderer, null);
            column.setHeaderRenderer(tableModel.new TableHeaderRenderer());
            table.addColumn(column);
        }

        // hide the default-hidden columns (the model counts them itself), then count later toggles
        tableModel.initColumns();
        table.getTableHeader().addMouseListener(new TagOpsTableModel.ColumnListener(tableModel, table));
        table.getColumnModel().addColumnModelListener(tableModel.new ColumnMovementListener());

        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        setOpaque(false);
    }

    /** A tag to show; a tag already in the table is left as it is. */
    public synchronized void tagAdded(Tag oTag) {
        if (oTag == null || oTag.getTagID() == null) return;
        if (tableModel.addTag(oTag)) {
            tableModel.resortTable();
        }
    }

    /** Clears the tag list. */
    public void clearTagList() {
        tableModel.clearTags();
        tableModel.fireTableDataChanged();
    }

    /** The tag in the selected row, or null. */
    public Tag getSelectedTag() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0 && selectedRow < tableModel.tagTable.size()) {
            return (Tag) tableModel.tagTable.get(selectedRow);
        }
        return null;
    }

    /** Sets the epc display mode. */
    public void setEPCDisplayMode(int epcDisplayMode) {
        tableModel.setEPCDisplayMode(epcDisplayMode);
    }

    /** This table has no details view: nothing to switch. */
    public void setDetailsEnabled(boolean isDetailsEnabled) {
    }

    /** This table has no graphic persistence: nothing to switch. */
    public void setGraphicPersistEnabled(boolean isGraphicPersistEnabled) {
    }
}
