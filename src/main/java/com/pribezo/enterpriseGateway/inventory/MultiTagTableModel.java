package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * MultiTagTableModel controls the data for the table.
 */
class MultiTagTableModel extends AbstractTableModel
{
	 /**
	  * The array order is the model column index. dataID picks the value in getValueAt and the key
	  * in TagComparator, width is in pixels, and alignment sets the cell renderer.
	  */
	 public static final ColumnData columns[] = {
		 new ColumnData(Messages.getString("MultiTagTableModel.Column.EPC"),1, 400, JLabel.LEFT),
		 new ColumnData(Messages.getString("MultiTagTableModel.Column.Antenna"),2, 60, JLabel.CENTER),
		 new ColumnData(Messages.getString("MultiTagTableModel.Column.Count"),3, 80, JLabel.CENTER),
		 new ColumnData(Messages.getString("MultiTagTableModel.Column.TimeFirst"),4, 130, JLabel.CENTER),
		 new ColumnData(Messages.getString("MultiTagTableModel.Column.TimeLast"),5, 130, JLabel.CENTER),
		 new ColumnData(Messages.getString("MultiTagTableModel.Column.RSSI"),6, 100, JLabel.CENTER)
     };
     
    private MultiTagTable multiTagTable;
    protected ArrayList tagTable;
    protected SimpleDateFormat timeFormatter;
    private int epcDisplayMode;
    protected int sortColumn = 0;
    protected boolean sortAscending = true;
    /**
     * Starts at the full column count and then follows the number of columns shown, through
     * ColumnMovementListener.
     */
    protected int columnsCount = columns.length;
    private JPopupMenu columnPopupMenu;
   
    /** Construct the table model, initialize the data. */
    public MultiTagTableModel(MultiTagTable mtt) {
    	super();
    	multiTagTable = mtt;
        // Time of day with milliseconds, for example 14:03:07.250. The date is not shown.
        timeFormatter = new SimpleDateFormat("HH:mm:ss.SSS"); 
    	// Creates the list, so tagTable is non-null from construction on.
    	clearTags(); 
    }

    /** Tell the reader to use our custom format. */
	protected void setNewCustomFormat() {
		// Without a property listener, no reader command is queued and TagUtil's format is left as
		// is.
		if(multiTagTable.propertyListener!=null){
			TableColumnModel tcm = multiTagTable.table.getColumnModel();
			
			// always include EPC, discovery and last times, count, antenna and protocol
			String customFormat = "EPC:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p";

			// then add others in order that the column appears
			for(Enumeration e = tcm.getColumns(); e.hasMoreElements(); ){
				TableColumn col = (TableColumn) e.nextElement();
				// Columns are matched by their localized header text, so header values must stay
				// equal to the Messages titles.
				if(col.getHeaderValue().equals(Messages.getString("MultiTagTableModel.Column.RSSI"))){
					// add the RSSI column to the custom format
					customFormat += ", RSSI=${RSSI}";
				} 
				else if(col.getHeaderValue().equals(Messages.getString("MultiTagTableModel.Column.Speed"))){
					// add the Speed column to the custom format
					customFormat += ", Speed=${Speed}";
				}
				else if(col.getHeaderValue().equals(Messages.getString("MultiTagTableModel.Column.Direction"))){
					//add the Direction column to the custom format
					customFormat += ", Dir=${Dir}";
				} 
			}

			// set format for both table and stream
			multiTagTable.propertyListener.queueReaderCommand("TagListCustomFormat="+customFormat);
			// The same format goes to the list command, the stream command and TagUtil, so the
			// reports and their parser agree.
			multiTagTable.propertyListener.queueReaderCommand("TagStreamCustomFormat="+customFormat);
			TagUtil.setCustomFormatString(customFormat);
		}
  	}
	
    /** Add a tag to the list. Return true if new. */
    public boolean addTag(Tag oTag) {
    	
		// look for exisiting tag or add the new one
		for(int k = 0; k < tagTable.size(); k++){
			Tag oTableTag = (Tag) tagTable.get(k);
			// A row is identified by tag ID plus transmit antenna. Null entries and entries with
			// no ID never match. Callers ensure oTag has an ID.
			if (oTableTag != null && oTableTag.getTagID() != null &&
			    oTableTag.getTagID().equals(oTag.getTagID()) &&
			    oTableTag.getTransmitAntenna() == oTag.getTransmitAntenna()) {
			    return false;
			}
		}
		
		tagTable.add(oTag);
		return true;
    }
    
    /** Add or renew a tag in the list. Return true if new. */
    public boolean renewTag(Tag oTag) {
    	
		// look for exisiting tag or add the new one
		for(int k = 0; k < tagTable.size(); k++){
			Tag oTableTag = (Tag) tagTable.get(k);
			if (oTableTag != null && oTableTag.getTagID() != null &&
			    oTableTag.getTagID().equals(oTag.getTagID()) &&
			    oTableTag.getTransmitAntenna() == oTag.getTransmitAntenna()) 
			{
		        // Replaces the stored object in place. Its position holds until the next resort.
		        tagTable.set(k, oTag);
		        return false;
		    }
		}
		
		tagTable.add(oTag);
		return true;
    }

    /** Remove a tag from the list. Returns true if present. */
    public boolean removeTag(Tag oTag) {
		// look for exisiting tag
		for(int k = 0; k < tagTable.size(); k++){
		    Tag oTableTag = (Tag) tagTable.get(k);
		    if (oTableTag != null && oTableTag.getTagID() != null &&
		        oTableTag.getTagID().equals(oTag.getTagID()) &&
		        oTableTag.getTransmitAntenna() == oTag.getTransmitAntenna()) 
		    {
		        tagTable.remove(k);
		        return true;
		    }
		}
		
		return false;
    }
    
    /** Clear the tag list. */
    public void clearTags() {
    	// Swaps in a new list rather than clearing the old one, and fires no table event.
    	tagTable = new ArrayList();
    }    

    /** Set the EPC display mode. */
    public void setEPCDisplayMode(int displayMode){
    	this.epcDisplayMode = displayMode;
    }
    
    /** Returns the number of columns. */
    public int getColumnCount() {
    	// This is the count of shown columns, not columns.length.
    	return columnsCount;
    }

    /** Returns the number of rows. */
    public int getRowCount() {
    	return tagTable==null ? 0 : tagTable.size();
    }

    /** Return the name of a column. */
    public String getColumnName(int col) {
    	return columns[col].title;
    }

    /** Cells are not editable. */
    public boolean isCellEditable(int row, int col) {
    	return false;
    }

    /** Return an object given a row/column. */
    public Object getValueAt(int row, int col) {
    	// Out-of-range rows give null rather than throwing.
    	if (row<0 || row>=getRowCount()) return null;
    	Tag tag = (Tag) tagTable.get(row);
    	switch (columns[col].dataID) {
    	    case 1:  return PreferencesEffects.reformatEPC(tag.getTagID(), epcDisplayMode);
    	    case 2:  return new Integer(tag.getTransmitAntenna());
    	    case 3:  return new Integer(tag.getRenewCount());
    	    case 4:  return timeFormatter.format(new Date(tag.getDiscoverTime()));
    	    case 5:  return timeFormatter.format(new Date(tag.getRenewTime()));
    	    case 6:  return new Double(tag.getRSSI());
    	    case 7:  return new Double(tag.getSpeed());
    	    // Reduces direction to its sign: "+", "-" or "0".
    	    case 8:  return tag.getDirection()>0? "+" : tag.getDirection()<0 ? "-" : "0";
    	    default: return Messages.getString("MultiTagTableModel.18");
    	}
    }
    
	/** Resort table according to sort criteria. */
    public void resortTable() {
    	// remember the selected tag object and row
    	Tag selectedTag = multiTagTable.getSelectedTag();

    	// sort the tags
    	Collections.sort(tagTable, new TagComparator(sortColumn, sortAscending));
    	// A full data-changed event clears the JTable selection, so the tag is selected again
    	// below by finding its new index.
    	fireTableDataChanged();
    	
    	if(selectedTag!=null){
    		int newRow = tagTable.indexOf(selectedTag);
        	// If the tag is no longer in the list, the selection stays cleared.
        	if(newRow>=0) multiTagTable.table.setRowSelectionInterval(newRow, newRow);
    	}
    }

    /** ColumnListener sort columns. */
    static class ColumnListener extends MouseAdapter {
    	protected JTable table;
    	final MultiTagTableModel tableModel;
    	
    	public ColumnListener(MultiTagTableModel tableModel, JTable table) {
	    	this.tableModel = tableModel;
	    	this.table = table;
	    }
	
		/**
		 * Some platforms raise the popup trigger on press and others on release, so both are
		 * routed to the same check.
		 */
		public void mousePressed(MouseEvent e) { mouseReleased(e); }

		/** Show a popup menu to change column properties. */
		public void mouseReleased(MouseEvent e) {
	    	if(e.isPopupTrigger()){
	    		// The menu is built once, on first use, while all columns are shown, so every item
	    		// starts checked. Each item keeps its TableColumn for later show and hide.
	    		if (tableModel.columnPopupMenu == null) {
					tableModel.columnPopupMenu = new JPopupMenu(Messages.getString("MultiTagTableModel.Popup.ColumnPicker")); //$NON-NLS-1$
				    TableColumnModel columnModel = table.getColumnModel();
					for(int k=0; k<MultiTagTableModel.columns.length; k++){
		    			JCheckBoxMenuItem cbItem = new JCheckBoxMenuItem(MultiTagTableModel.columns[k].title);
		    			cbItem.setSelected(true);
		    			// Maps the model index to the column's current view position, since
		    			// columns may already have been reordered.
		    			TableColumn col = columnModel.getColumn(table.convertColumnIndexToView(k));
		    			cbItem.addActionListener(new ColumnKeeper(col, MultiTagTableModel.columns[k]));
		    			tableModel.columnPopupMenu.add(cbItem);
					}
	    		}

	            // Show the popup menu.
	    		tableModel.columnPopupMenu.show(e.getComponent(), e.getX(), e.getY());
	    	}
		}

	
		/** Clicking on a column header causes the column to become sorted. */
	    public void mouseClicked(MouseEvent e) {
			TableColumnModel colModel = table.getColumnModel();
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
			// Goes from the x position to a view column, then to its model index, which is what
			// sortColumn stores.
			int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();
	
			if(modelIndex<0) return;
			// Clicking the sorted column flips the direction. A new column keeps the current
			// direction.
			if(tableModel.sortColumn==modelIndex) tableModel.sortAscending = !tableModel.sortAscending;
			else tableModel.sortColumn = modelIndex;
			
			// Resets each shown header's text from the model titles. Runs over columnsCount, the
			// number of shown columns.
			for(int i=0; i < tableModel.columnsCount; i++){
				TableColumn column = colModel.getColumn(i);
				column.setHeaderValue(tableModel.getColumnName(column.getModelIndex()));
			}
			table.getTableHeader().repaint();   
	
			tableModel.resortTable();
	    }


		/** Shows or hides a column and updates the custom format. */
	    class ColumnKeeper implements ActionListener
		{
		    protected TableColumn m_column;
		    protected ColumnData m_colData;

	    	public ColumnKeeper(TableColumn column, ColumnData colData) {
	    		m_column = column;
	    		m_colData = colData;
	    	}

	    	public void actionPerformed(ActionEvent e) {
				// update table with proper columns
		    	JCheckBoxMenuItem cbItem = (JCheckBoxMenuItem) e.getSource();

		    	// manage tag table columns shown
			    TableColumnModel colModel = table.getColumnModel();
		    	// A re-added column is appended at the right end, not at its old position.
		    	if(cbItem.isSelected()) colModel.addColumn(m_column);
		    	else colModel.removeColumn(m_column);
			    tableModel.setNewCustomFormat();

				// Update the reader
		    	if(tableModel.multiTagTable.propertyListener!=null){
		    		// start with desired Alien format
		    		String customFormat = "EPC:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p";

		    		// then add others in order that the column appears
					for(Enumeration eCols = colModel.getColumns(); eCols.hasMoreElements(); ){
						TableColumn theCol = (TableColumn) eCols.nextElement();
						if(theCol.getHeaderValue().equals(Messages.getString("MultiTagTableModel.Column.RSSI"))){
							// add the RSSI column to the custom format
							customFormat += ", RSSI=${RSSI}"; //$NON-NLS-1$
						} 
						else if(theCol.getHeaderValue().equals(Messages.getString("MultiTagTableModel.Column.Speed"))){
							// add the Speed column to the custom format
							customFormat += ", Speed=${Speed}"; //$NON-NLS-1$
						}
						else if(theCol.getHeaderValue().equals(Messages.getString("MultiTagTableModel.Column.Direction"))){
							//add the Direction column to the custom format
							customFormat += ", Dir=${Dir}"; //$NON-NLS-1$
						} 
					}

		    		// set the reader format for custom reports
					tableModel.multiTagTable.propertyListener.queueReaderCommand("TagListCustomFormat="+customFormat); //$NON-NLS-1$
					tableModel.multiTagTable.propertyListener.queueReaderCommand("TagStreamCustomFormat="+customFormat); //$NON-NLS-1$
					TagUtil.setCustomFormatString(customFormat);
					
		    	}

		    	// force the header to redraw itself
				table.tableChanged(new TableModelEvent(table.getModel()));
			    // The TableModelEvent above has rebuilt the view with the new column set.
			    table.repaint();
			}
		} // ColumnListener.ColumnKeeper
    } // ColumnListener

    /** Columns have been changed -- fix up the mapping. */
    class ColumnMovementListener implements TableColumnModelListener {
		public void columnAdded(TableColumnModelEvent e) {
	    	// Runs for every column addition, including the initial addColumn calls in the
	    	// constructor.
	    	++columnsCount;
	    }
		public void columnRemoved(TableColumnModelEvent e) {
	    	--columnsCount;
	    }
		public void columnMarginChanged(ChangeEvent e) {
		}
		public void columnMoved(TableColumnModelEvent e) {
		}	
		public void columnSelectionChanged(ListSelectionEvent e) {
		}
    } // ColumnMovementListener
    

    /**
     * TableHeaderRenderer paints a table header.
     */
    public class TableHeaderRenderer implements TableCellRenderer
    {
    	// Sort image to indicate sort order
    	private ImageIcon sortIconDescending = new ImageIcon(this.getClass().getResource("icons/sort_descending.gif")); //$NON-NLS-1$
    	/**
    	 * Icons are loaded relative to this class's package.
    	 */
    	private ImageIcon sortIconAscending = new ImageIcon(this.getClass().getResource("icons/sort_ascending.gif")); //$NON-NLS-1$

    	// Label for display
    	private JLabel label = new JLabel();

    	/**
		 * Renders the column header
		 */
		public Component getTableCellRendererComponent(
		    JTable table, Object value, boolean isSelected,
		    boolean hasFocus, int row, int col
		) {
		    TableCellRenderer tcr = table.getTableHeader().getDefaultRenderer();
		    // Borrows font, color and border from the default header renderer so custom headers
		    // match the look and feel. The cast assumes that renderer is a JComponent.
		    Component c = tcr.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		    label.setFont(c.getFont());
		    label.setForeground(c.getForeground());
		    label.setBorder(((JComponent)c).getBorder());
		    label.setHorizontalAlignment(JLabel.CENTER);
		    label.setHorizontalTextPosition(JLabel.LEFT);
		    label.setIconTextGap(10);
		    label.setText((String)value);
		    int modelIndex = table.getColumnModel().getColumn(col).getModelIndex();
		    // Only the sorted column, found by model index, shows an arrow, so it follows the
		    // column when moved.
		    if(modelIndex==sortColumn) label.setIcon(sortAscending ? sortIconAscending : sortIconDescending);
		    else label.setIcon( null );
		    return label;
		}
    }
    
    /** Comparator class for sorting the tag list. */
    class TagComparator implements Comparator {
    	protected int sortColumn;
    	protected boolean sortAscending;
    	
    	public TagComparator(int sortCol, boolean sortAsc) {
    		sortColumn = sortCol;
    		sortAscending = sortAsc;
    	}

    	/** Return -1, 0, or +1 depending on the ordering. */
    	public int compare(Object o1, Object o2) {
    		// Anything not a Tag compares as equal.
    		if(!(o1 instanceof Tag) || !(o2 instanceof Tag)) return 0;
    	    if(o1==null || o2==null) return 0;
    	    Tag tag1 = (Tag) o1;
    	    Tag tag2 = (Tag) o2;
	    
    	    int result = 0;
    	    // sortColumn is a model index into columns[], and the switch dispatches on that
    	    // column's dataID.
    	    switch(MultiTagTableModel.columns[sortColumn].dataID) {
    	    case 1:  // EPC
    	    	result = tag1.getTagID().compareTo(tag2.getTagID());
    	    	break;
    	    case 2: // Antenna
	    		// Ints are widened to double only to share the same three-way comparison as the
	    		// other cases.
	    		double ta1 = tag1.getTransmitAntenna();
	    		double ta2 = tag2.getTransmitAntenna();
	    		result = (ta1<ta2) ? -1 : (ta1>ta2) ? 1 : 0;
	    		break;
    	    case 3: // Count
	    		double count1 = tag1.getRenewCount();
	    		double count2 = tag2.getRenewCount();
	    		result = (count1<count2) ? -1 : (count1>count2) ? 1 : 0;
	    		break;
    	    case 4: // TimeFirst
	    		double df1 = tag1.getDiscoverTime();
	    		double df2 = tag2.getDiscoverTime();
	    		result = (df1<df2) ? -1 : (df1>df2) ? 1 : 0;
	    		break;
    	    case 5: // TimeLast
	    		double dl1 = tag1.getRenewTime();
	    		double dl2 = tag2.getRenewTime();
	    		result = (dl1<dl2) ? -1 : (dl1>dl2) ? 1 : 0;
	    		break;
    	    case 6: // RSSI
	    		double rssi1 = tag1.getRSSI();
	    		double rssi2 = tag2.getRSSI();
	    		result = (rssi1<rssi2) ? -1 : (rssi1>rssi2) ? 1 : 0;
	    		break;
    	    case 7: // Speed
	    		double speed1 = tag1.getSpeed();
	    		double speed2 = tag2.getSpeed();
	    		result = (speed1<speed2) ? -1 : (speed1>speed2) ? 1 : 0;
	    		break;
    	    case 8: // Direction
	    		double dir1 = tag1.getDirection();
	    		double dir2 = tag2.getDirection();
	    		result = (dir1<dir2) ? -1 : (dir1>dir2) ? 1 : 0;
	    		break;
			case 14:
				// dataIDs 14 to 22 select G2 operation slots 0 to 8 (dataID minus 14).
				result = tag1.getG2Ops(0).compareTo(tag2.getG2Ops(0)); 
				break;
			case 15:
				result = tag1.getG2Ops(1).compareTo(tag2.getG2Ops(1)); 
				break;
			case 16:
				result = tag1.getG2Ops(2).compareTo(tag2.getG2Ops(2)); 
				break;
			case 17:
				result = tag1.getG2Ops(3).compareTo(tag2.getG2Ops(3)); 
				break;
			case 18:
				result = tag1.getG2Ops(4).compareTo(tag2.getG2Ops(4)); 
				break;
			case 19:
				result = tag1.getG2Ops(5).compareTo(tag2.getG2Ops(5)); 
				break;
			case 20:
				result = tag1.getG2Ops(6).compareTo(tag2.getG2Ops(6)); 
				break;
			case 21:
				result = tag1.getG2Ops(7).compareTo(tag2.getG2Ops(7)); 
				break;
			case 22:
    			result = tag1.getG2Ops(8).compareTo(tag2.getG2Ops(8)); 
    			break;
    	    default:  // unknown
    	    	result = 0;
    	    	break;
    	    }
    	    
    	    // Descending order is made by negating the ascending result.
    	    if(!this.sortAscending) result = -result;
    	    return result;
    	}
    	
    	/** Return true if are the same. */
    	public boolean equals( Object obj ) {
    	    // Two comparators are equal when they sort by the same column in the same direction.
    	    if( obj instanceof TagComparator ) {
    	    	TagComparator compObj = (TagComparator)obj;
    	    	if((compObj.sortColumn != this.sortColumn) || (compObj.sortAscending != this.sortAscending)) return false;
    	    	return true;
    	    }
    	    return false;
    	}
    } // TagComparator
}
