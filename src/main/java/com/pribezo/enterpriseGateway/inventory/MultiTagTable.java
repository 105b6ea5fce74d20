package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * MultiTagTable displays and manages a list of tags in a JPanel.
 */
public class MultiTagTable extends JPanel implements MultiTagInterface {

    /** The table model.  */
    private MultiTagTableModel tableModel;
    
    /** The table. */
    protected JTable table;
    
    /** The number of tags in this panel. */
    public int numTags = 0;

    /** The rollover X location. */
    private int rolloverX;
    
    /** The rollover Y location. */
    private int rolloverY;

    /** The currently selected X location. */
    private int selectedX;
    
    /** The currently selected Y location. */
    private int selectedY;

    /** The action listener. */
    protected ActionListener actionListener;
    
    /** The property listener. */
    protected PropertyListener propertyListener;

    /** Flag indicating whether details are enabled. */
    private boolean isDetailsEnabled = true;
    
    /** Flag indicating whether graphical persistence is enabled. */    
    private boolean isGraphicPersistEnabled = true;
    
    /** Flag indicating whether graphical RSSI is enabled. */    
    private boolean isGraphicRSSIEnabled = true;
    
    /** Flag indicating whether protocol highlight is enabled. */
    private boolean isProtocolHiliteEnabled = true;
    
    /** The EPC display mode (integer). */
    private int epcDisplayMode = 2;
    
    /** Flag indicating whether selection is enabled. */
    private boolean isSelectionEnabled = true;
    
    /** The selected tag. */
    private Tag selectedTag = null;
           	    
    /** Default two decimal format. */
    private final DecimalFormat DF2 = new DecimalFormat("+##0.00;-##0.00");
    
    /** Default four decimal format. */
    private final DecimalFormat DF4 = new DecimalFormat("+##0.0000;-##0.0000");

    
    /**
     * Instantiates a new multi tag table.
     * @param propertyListener the property listener
     */
    public MultiTagTable(PropertyListener propertyListener) {
    	this.propertyListener = propertyListener;
    	
        // create table with default empty data model
        table = new JTable();
        tableModel = new MultiTagTableModel(this);
        // Must be turned off before setModel, or the table would build its own default columns
        // from the model; columns are added by hand below so each gets its own renderer and width.
        table.setAutoCreateColumnsFromModel(false);
        table.setModel(tableModel);
        // With auto-resize off, the fixed widths from ColumnData hold (EPC 400, Antenna 60, and so
        // on) and the scroll pane scrolls sideways when the columns are wider than the view.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setShowGrid(true);
        table.setGridColor(new Color(53, 53, 53));
        table.setFont(PropertyPanel.mediumMonoFont);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);

        // Add all columns to the component
        for (int k = 0; k < MultiTagTableModel.columns.length; k++) {
        	// set alignment for the column
            MultiTagTableRenderer renderer = new MultiTagTableRenderer();
            renderer.setHorizontalAlignment(MultiTagTableModel.columns[k].alignment);

            // Create the column object with name and width
            TableColumn column = new TableColumn(k, MultiTagTableModel.columns[k].width, renderer, null);
            // The header renderer is an inner class of the model so it can read sortColumn and
            // sortAscending when drawing the sort arrow.
            column.setHeaderRenderer(tableModel.new TableHeaderRenderer());
            
            table.addColumn(column);
        }

        // set up features for the JTable
        int cellGapWidth = 0;
        int cellGapHeight = 0;
        table.setIntercellSpacing(new Dimension(cellGapWidth, cellGapHeight));
        // The row height grows by the vertical gap so that text height is kept if the gap is ever
        // made non-zero; with 0 it stays the default.
        table.setRowHeight(table.getRowHeight() + cellGapHeight);              

        // set up column handlers
        JTableHeader header = table.getTableHeader();
        header.setUpdateTableInRealTime(true);
        header.setReorderingAllowed(true);
        // One header listener handles both sorting on click and the column show/hide popup.
        header.addMouseListener(new MultiTagTableModel.ColumnListener(tableModel, table));
        // Keeps the model's columnsCount equal to the number of columns shown, as columns are
        // hidden or shown from the popup.
        table.getColumnModel().addColumnModelListener(tableModel.new ColumnMovementListener());
        
        // create scroller and add to this component
        JScrollPane scroller = new JScrollPane(table);
        setLayout(new BorderLayout());
        add(scroller, BorderLayout.CENTER);
        setOpaque(false);

        // initiaize the selected tag
        rolloverX = -1;
        rolloverY = -1;
        selectedX = -1;
        selectedY = -1;
        selectedTag = null;
    }
    
    /**
     * Initialize the multi-tag table.
     */
    public void initialize(){
    	// use a custom format for table and stream
    	tableModel.setNewCustomFormat();
    }
    
    /**
     * A new tag has been discovered. If the tag is already in the list, nothing changes.
     * @param oTag The newly discovered Tag.
     */
    public synchronized void tagAdded(Tag oTag) {
        // check for problems
        if (oTag == null || oTag.getTagID() == null) return;

        // look for exisiting tag or add the new one
        if (tableModel.addTag(oTag)){
        	// Counts only tags the model reports as new. A repeat with the same ID on the same
        	// transmit antenna leaves the count unchanged, but the same ID on another antenna
        	// counts again.
        	numTags++;
        	
        	// let the tagtable resort its tags
            tableModel.resortTable();
        }
    }

    /**
     * A tag has been added or update. Find the tag and update it to the new value.
     * @param oTag The updated Tag.
     */
    public synchronized void tagRenewed(Tag oTag) {
        // check for problems
        if (oTag == null || oTag.getTagID() == null) return;

        // look for existing tag or add the new one
        if (tableModel.renewTag(oTag)) {
        	// renewTag also adds a missing tag, so a renewal can raise the count. The table is
        	// resorted in every case because count and times may have changed.
        	numTags++;
        }
        tableModel.resortTable();
    }

    /**
     * Old tag has been removed. Find the tag and remove it from the list.
     * @param oTag The Tag to remove.
     */
    public synchronized void tagRemoved(Tag oTag) {
        // check for problems
        if (oTag == null || oTag.getTagID() == null) return;

        // look for exisiting tag and remove it
        if (tableModel.removeTag(oTag)) {
        	// Decrements only when a matching tag was really removed, so the count never goes
        	// below the list size.
        	numTags--;
        }
        tableModel.resortTable();
    }

    /**
     * Clear the tag list.
     */
    public void clearTagList() {
        // clear all tags in the table
        tableModel.clearTags();
        // Resets the counter together with the new empty list so getTagCount matches the row
        // count.
        numTags = 0;

        // reset the selection
        selectedTag = null;
        selectedX = -1;
        selectedY = -1;
        // clearTags fires no table event, so layout and repaint are requested here.
        invalidate();
        repaint();
    }
    
    /**
     * Clear images.
     */
    public void clearImages() {
    };

    /**
     * Gets the column model.
     * @return the column model
     */
    public TableColumnModel getColumnModel() {
        return table.getColumnModel();
    }
    
    /**
     * Gets the table model.
     * @return the table model
     */
    public MultiTagTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Gets the action listener.
     * @return the action listener
     */
    public ActionListener getActionListener() {
        return actionListener;
    }

    /**
     * Sets the action listener.
     * @param actionListener the new action listener
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Gets the property listener.
     * @return the property listener
     */
    public PropertyListener getPropertyListener() {
        return propertyListener;
    }

    /**
     * Sets the property listener.
     * @param propertyListener the new property listener
     */
    public void setPropertyListener(PropertyListener propertyListener) {
        this.propertyListener = propertyListener;
    }

   /**
    * Update the rollover marker.
    * @param x The new X position.
    * @param y The new Y position.
 	*/
    public void mouseMoved(int x, int y) {
        // no change from before, do nothing
        if (x == rolloverX && y == rolloverY)
            return;

        // set locations
        rolloverX = x;
        rolloverY = y;

        // update
        if (isSelectionEnabled){
            // While selection is enabled, hovering moves the selected marker as well, so rollover
            // and selection follow the same point.
            selectedX = x;
            selectedY = y;
            repaint();
        }
        return;
    }

    /**
     * Update the selected marker.
     * @param x The new X position.
     * @param y The new Y position.
     */
     public void mousePressed(int x, int y) {
         // selection is not enabled, just return
         if (!isSelectionEnabled) return;
         
         // update and repaint
         selectedX = x;
         selectedY = y;
         // Paints synchronously so the new marker is on screen before the listener below runs.
         paintImmediately(0, 0, getWidth(), getHeight());

         // send event to interested listeners
         if (actionListener != null){
	         // Carries no tag. Listeners are expected to call getSelectedTag, which reads the
	         // table's selected row.
	         ActionEvent evt = new ActionEvent(this, 0,
	                                           "TagSelected");
	         actionListener.actionPerformed(evt);
         }
         
         return;
     }

     /**
      * Gets the selected tag.
      * @return the selected tag
      */
     public Tag getSelectedTag() {
         // look up the tag in the selected row
         int selectedRow = table.getSelectedRow();
         // The view row is used straight as a list index. This works because sorting reorders
         // tagTable itself and no row sorter is set. Returns null when nothing is selected.
         if(selectedRow>=0 && selectedRow<tableModel.tagTable.size()){
        	 return (Tag) tableModel.tagTable.get(selectedRow);
         }
         else return null;
     }
     
     /**
      * Sets the selected tag.
      * @param oTag the new selected tag
      */
     public void setSelectedTag(Tag oTag) {
         selectedTag = oTag;
     }

     /**
      * Flag indicating wether selection is enabled.
      * @return true, if is selection enabled
      */
     public boolean isSelectionEnabled() {
         return isSelectionEnabled;
     }

     /**
      * Sets the selection enabled flag.
      * @param isSelectionEnabled the selection enabled flag
      */
     public void setSelectionEnabled(boolean isSelectionEnabled) {
         this.isSelectionEnabled = isSelectionEnabled;
     }

     /**
      * Flag indicating whether details are enabled.
      * @return true, if is details enabled
      */
     public boolean isDetailsEnabled() {
         return isDetailsEnabled;
     }

     /**
      * Sets the details enabled flag.
      * @param isDetailsEnabled the details enabled flag.
      */
     public void setDetailsEnabled(boolean isDetailsEnabled) {
         this.isDetailsEnabled = isDetailsEnabled;
     }

     /**
      * Flag indicating whether graphical persistence is enabled.
      * @return true, if is graphic persist enabled
      */
     public boolean isGraphicPersistEnabled() {
         return isGraphicPersistEnabled;
     }

     /**
      * Sets the graphical persistence enabled flag.
      * @param isGraphicPersistEnabled the graphical persistence enabled flag.
      */
     public void setGraphicPersistEnabled(boolean isGraphicPersistEnabled) {
         this.isGraphicPersistEnabled = isGraphicPersistEnabled;
     }

     /**
      * Flag indicating whether graphical RSSI is enabled.
      * @return true, if is graphic rssi enabled
      */
     public boolean isGraphicRSSIEnabled() {
         return isGraphicRSSIEnabled;
     }

     /**
      * Sets the graphic rssi enabled flag.
      * @param isGraphicRSSIEnabled the new graphic rssi enabled flag
      */
     public void setGraphicRSSIEnabled(boolean isGraphicRSSIEnabled) {
         this.isGraphicRSSIEnabled = isGraphicRSSIEnabled;
     }

     /**
      * Flag indicating whether Alien highlighting is enabled.
      * @return true, if is alien hilite enabled
      */
     public boolean isAlienHiliteEnabled() {
         // Backed by the protocol highlight flag.
         return isProtocolHiliteEnabled;
     }

     /**
      * Sets the alien hilite enabled flag.
      * @param isProtocolHiliteEnabled the alien hilite enabled
      */
     public void setAlienHiliteEnabled(boolean isProtocolHiliteEnabled) {
         this.isProtocolHiliteEnabled = isProtocolHiliteEnabled;
     }

     /**
      * Gets the epc display mode.
      * @return the epc display mode
      */
     public int getEPCDisplayMode() {
         return epcDisplayMode;
     }

     /**
      * Sets the epc display mode.
      * @param epcDisplayMode the new epc display mode
      */
     public void setEPCDisplayMode(int epcDisplayMode) {
         this.epcDisplayMode = epcDisplayMode;
         // Forwards the mode so the EPC column is reformatted on the next getValueAt.
         if(tableModel!=null) tableModel.setEPCDisplayMode(epcDisplayMode);
     }

     /**
      * Sets the matrix size.
      * @param size the new matrix size
      */
     public void setMatrixSize(int size) {
     }

     /**
      * Gets the tag count.
      * @return the tag count
      */
     public int getTagCount() {
         return numTags;
     }
    
} // MultiTagTable
