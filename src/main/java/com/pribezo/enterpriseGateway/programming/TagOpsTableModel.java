package com.pribezo.enterpriseGateway.programming;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.inventory.ColumnData;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.tags.Tag;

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
* The driver class for the tag list table. Maintains and externalizes
* the tag table data.
*/
public class TagOpsTableModel extends AbstractTableModel
  {
  // All the columns.
  public static final ColumnData columns[] =
    {
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Number"), 0, 60, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.EPC"), 1, 230, JLabel.LEFT),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Antenna"), 2, 40, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Count"), 3, 50, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Ops1"), 15, 110, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Ops2"), 16, 110, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Ops3"), 17, 110, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Ops4"), 18, 110, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Ops5"), 19, 110, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Ops6"), 20, 110, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Ops7"), 21, 110, JLabel.CENTER),
    new ColumnData(Messages.getString("TagOpsTableModel.TagOpsResults.Column.Ops8"), 22, 110, JLabel.CENTER)
    };

  private TagOpsTagTable tagOpsTable;          // GUI
  protected ArrayList tagTable;                // The internal table data
  protected SimpleDateFormat timeFormatter;    // Time column formatter.
  private int epcDisplayMode;      // Preference for displaying EPCs
  
  /**
   * sortColumn is a model index into columns, not a dataID. The default 1 is the EPC column.
   */
  protected int sortColumn = 1;               // Default to sorting on ID
  protected boolean sortAscending = true;     // Ascending sort by default
  /**
   * This is the number of visible columns. It starts at columns.length (12) and drops to 6 once
   * initColumns hides its default set.
   */
  protected int columnsCount = columns.length;// Since we can toggle columns
  private JPopupMenu columnPopupMenu;         // To pick which column to toggle

  /** Construct the table model with a tag table */  
  public TagOpsTableModel(TagOpsTagTable table)
    {
    tagOpsTable = table;
    
    // Time display
    timeFormatter = new SimpleDateFormat("HH:mm:ss.SSS"); //$NON-NLS-1$

    // Make an empty tag table.
    clearTags();
    }

  /** Add a tag to the table.
  * @return True if the tag was added (wasn't a dupe).
  */
  public boolean addTag(Tag tag)
    {
    // Make sure it's not a duplicate.
    for(int i = 0; i < tagTable.size(); i++)
      {
      Tag taglistTag = (Tag)tagTable.get(i);                
      // Two rows are the same tag only when the ID and the transmit antenna both match, so one EPC
      // read on two antennas gives two rows. Null entries and entries with a null ID never match.
      if((taglistTag != null) && (taglistTag.getTagID() != null) &&
        (taglistTag.getTagID().equals(tag.getTagID())) &&
        (taglistTag.getTransmitAntenna() == tag.getTransmitAntenna()))
        {
        // Already have it.
        return false;
        } 
      }

    // Add it to the list.
    tagTable.add(tag);
    return true;
    }

  /** Add a tag or renew it the tag table if already present.
  * @return True if the tag was added (wasn't a dupe). */  
  public boolean renewTag(Tag tag)
    {
    // Make sure it's not a duplicate, or renew dupes
    for(int i = 0; i < tagTable.size(); i++)
      {
      Tag taglistTag = (Tag)tagTable.get(i);
      if((taglistTag != null) && (taglistTag.getTagID() != null) &&
        (taglistTag.getTagID().equals(tag.getTagID())) &&
        (taglistTag.getTransmitAntenna() == tag.getTransmitAntenna()))
        {
        // If the tagID already exists replace with current Instance
        tagTable.set(i, tag);
        return false;
        } 
      }

    // Add it to the list.
    tagTable.add(tag);
    return true;
    }  
  
  /** Remove a tag from the table. Return true if removed. */
  public boolean removeTag(Tag tag)
    {
    // Look through the list.
    for(int i = 0; i < tagTable.size(); i++)
      {
      // Only the first match is removed. addTag and renewTag never add a second entry with the
      // same ID and antenna.
      Tag taglistTag = (Tag)tagTable.get(i);
      if((taglistTag != null) && (taglistTag.getTagID() != null) &&
        (taglistTag.getTagID().equals(tag.getTagID())) &&
        (taglistTag.getTransmitAntenna() == tag.getTransmitAntenna()))
        {
        // Found it; remove.
        tagTable.remove(i);
        return true;
        } 
      }
    
    // Didn't find it.
    return false;
    }
  
  /** Clear out the tag table, starting empty. */  
  public void clearTags()
    {
    // The old list is replaced rather than emptied, and no table event is fired here.
    tagTable = new ArrayList();
    }

  /** Set the EPC display mode (e.g. binary, hex, etc). */  
  public void setEPCDisplayMode(int mode)
    {
    epcDisplayMode = mode;
    }

  /** Return the column class. */    
  public Class getColumnClass(int columnIndex)
    {
    // Every column is reported as String, including antenna and count, which getValueAt returns as
    // Integer. The class is looked up once and then cached in a static field.
    stringClass = getClass(stringClass, "java.lang.String");
    return stringClass;
    }
  
  /** Return the column count. */  
  public int getColumnCount()
    {
    // This is the visible column count, not columns.length.
    return columnsCount; // For TableModel
    }

  /** Return the row count. */
  public int getRowCount()
    {
    // For TableModel: the number of rows.
    return (tagTable == null) ? 0 : tagTable.size();
    }

  /** Return the column header name. */
  public String getColumnName(int col)
    {
    // For TableModel.
    return columns[col].title;
    }

  /** Is the cell editable? */
  public boolean isCellEditable(int row, int col)
    {
    // For TableModel.
    return false;
    }

  /** Get the value at the particular location in the table. */
  public Object getValueAt(int row, int col)
    {
    // For TableModel.
    if((row < 0) || (row >= getRowCount()))
      {
      // Out of bounds.
      return null;
      }

    // Get the tag.
    Tag tag = (Tag)tagTable.get(row);

    // Fill in the columns.
    switch (columns[col].dataID)
      {
      // col is a model index, and the value is chosen by that column's dataID, so reordering
      // columns needs no change to the cases. The number comes from the current row position, so
      // it changes after every resort.
      case 0:
        // Make the number start at 1 instead of 0.
        return (row + 1) + ""; // index //$NON-NLS-1$

      case 1:
        return PreferencesEffects.reformatEPC(tag.getTagID(), epcDisplayMode);

      case 2:
        return new Integer(tag.getTransmitAntenna());

      case 3:
        return new Integer(tag.getRenewCount());

      case 4:
	    return timeFormatter.format(new Date(tag.getDiscoverTime()));

      case 5:
        return timeFormatter.format(new Date(tag.getRenewTime()));      	

      case 6:
        return new Double(tag.getRSSI());
      	
      case 7:
        return new Double(tag.getSpeed());
  
      case 8:
        // Only the sign of the direction is shown, for example 3 gives "+" and -2 gives "-".
        return (tag.getDirection() > 0) ? "+" : (tag.getDirection() < 0) ? "-" : "0"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      // Ops column dataIDs 15 to 22 map to getG2Ops(1) to getG2Ops(8).
      case 15:
        return tag.getG2Ops(1);

      case 16:
        return tag.getG2Ops(2);
      	
      case 17:
        return tag.getG2Ops(3);
  
      case 18:
        return tag.getG2Ops(4);

      case 19:
        return tag.getG2Ops(5);
      	
      case 20:
        return tag.getG2Ops(6);
  
      case 21:
        return tag.getG2Ops(7);

      case 22:
        return tag.getG2Ops(8);
      	
      default:
        // Unhandled column.
        return ""; //$NON-NLS-1$
      }
    }

  /** Resort the table according to the user's sorting preferences. */          
  public void resortTable()
    {
    // Save selected row, sort, re-select previously selected row
    Tag selectedTag = tagOpsTable.getSelectedTag();

    // Sort using the user-prefs
    Collections.sort(tagTable, new TagComparator(sortColumn, sortAscending));

    // Update the screen.
    fireTableDataChanged();

    // Re-selected the formerly selected row if still present
    if(selectedTag != null)
      {
      // The selection is restored by finding the tag object again, because sorting moves rows.
      // This must come after fireTableDataChanged, which clears the JTable's selection.
      int newRow = tagTable.indexOf(selectedTag);
      if(newRow >= 0) // indexOf returns -1 if not present
        tagOpsTable.table.setRowSelectionInterval(newRow, newRow);
      }
    }

  static Class stringClass;
  
  /** Return the given class if already loaded, otherwise load it by name. */
  private Class getClass(Class c, String className)
    {
    if(c != null)
      return c;
    try
      {
      c = Class.forName(className);
      }
    catch(ClassNotFoundException e)
      {
      // ClassNotFoundException is checked, so it is rethrown as an unchecked Error and callers
      // need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
      }
    return c;
    }
    
  /** Utility class to compare tags */
  class TagComparator implements Comparator
    {
    protected int sortColumn;       // Which column to sort on
    protected boolean sortAscending;// Sort ascending or descending (T/F)
    
    /** Initialize the comparator. */
    public TagComparator(int sortCol, boolean sortAsc)
      {
      // The sort settings are copied here, so a sort already under way uses one column and one
      // direction throughout.
      sortColumn = sortCol;
      sortAscending = sortAsc;
      }
    
    /** Perform the comparison.
    * Return 1, 0, or -1, depending on the sort direction and how significant one
    * is with respect to the other.
    */          
    public int compare(Object o1, Object o2)
      {
      // Anything that is not a Tag compares equal, which leaves its position unchanged.
      if (!(o1 instanceof Tag && o2 instanceof Tag))
        {
        return 0;
        }
        
      if ((o1 == null) || (o2 == null))
        {
        return 0;
        }
        
      // Get the two tags to compare
      Tag tag1 = (Tag)o1;
      Tag tag2 = (Tag)o2;
      
      // Compare them depending on the column we want to sort on.
      int result = 0;
      switch (columns[sortColumn].dataID)
        {
        // String
        case 1:
          // Sorting on EPC requires every tag to have a non-null ID.
          result = tag1.getTagID().compareTo(tag2.getTagID());
          break;
          
        // Int
        case 2:
          // Numbers are widened to double and compared with <, not subtracted, so no difference
          // can overflow. d1 and d2 declared here stay in scope for the later cases, and each case
          // assigns them before use.
          double d1 = tag1.getTransmitAntenna();
          double d2 = tag2.getTransmitAntenna();
          result = (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
          break;

        case 3:
        {
          d1 = tag1.getRenewCount();
          d2 = tag2.getRenewCount();
          result = (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
          break;
        }
         
        case 4: 
          d1 = tag1.getDiscoverTime();
          d2 = tag2.getDiscoverTime();
          result = (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
          break;

        case 5:
          d1 = tag1.getRenewTime();
          d2 = tag2.getRenewTime();
          result = (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
          break;
         
        case 6: 
          d1 = tag1.getRSSI();
          d2 = tag2.getRSSI();
          result = (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
          break;

        case 7:
          d1 = tag1.getSpeed();
          d2 = tag2.getSpeed();
          result = (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
          break;
         
        case 8: 
          d1 = tag1.getDirection();
          d2 = tag2.getDirection();
          result = (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
          break;

        case 14:
          // Ops values are compared in their natural order and must not be null.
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
      	            
        // Column ID 0: the key column.
        default:
          // A result of 0 keeps the previous order, because Collections.sort is stable.
          result = 0;
          break;
        }

      // Flip if descending.
      if(!sortAscending)
        result = -result;

      return result;
      }

    /** Are two comparators the same? */
    public boolean equals(Object obj)
      { 
      // Comparators are equal only when the column and the direction both match.
      if(obj instanceof TagComparator)
        {
        TagComparator compObj = (TagComparator)obj;
        if((compObj.sortColumn == sortColumn) && (compObj.sortAscending == sortAscending))
          {
          // Both equal.
          return true;
          }
        else
          {
          return false;
          }
        }
      return false;
      }
    }
  
  /** Column-related mouse listener */
  static class ColumnListener extends MouseAdapter
    {
    protected JTable table;
    final TagOpsTableModel tagOpsModel; // access to do repaint and resort
    
    /** Construct a listener for mouse events on the given table.
     * and info on how to display
     */
    public ColumnListener(TagOpsTableModel m, JTable t)
      {
      tagOpsModel = m;
      table = t;
      }

    /** PopupMenu Spawn handler.
    * This checks to see if the popup trigger occurred.  If so, we'll build and
    * show the column heading popup menu.  This handler gets the mouseReleased events
    * because that specifically signals the popup trigger event.
    */
    public void mouseReleased(MouseEvent e)
      {
      // Check to see if to show the popup.
      if (e.isPopupTrigger())
        {
        // Build the column selection menu if there isn't one...
        if (tagOpsModel.columnPopupMenu == null)
          tagOpsModel.initColumns();

        // Actually display the menu.
        tagOpsModel.columnPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    
    /** On every click, reset sort, label ascending/descending on column head, resort. */
    public void mouseClicked(MouseEvent e)
      {
      // Clicking the current sort column flips the direction. Clicking another column sorts on it
      // with the current direction kept. Model column 0, the row number, never becomes the sort
      // column.
      TableColumnModel colModel = table.getColumnModel();

      // Get the column name and model index header that was clicked on.
      int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
      // View and model indexes differ once columns are hidden. With Antenna and Count hidden, view
      // column 2 is Ops1, model index 4.
      int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();

      // Ignore if the model index is invalid
      if(modelIndex < 0)
        return;

      // Change sort direction and column, or just change direction.
      if(tagOpsModel.sortColumn == modelIndex)
        tagOpsModel.sortAscending = !tagOpsModel.sortAscending;
      else if (modelIndex != 0) // this is the number (key) column. Don't sort on it...
        tagOpsModel.sortColumn = modelIndex;

      // Update the headers
      for(int i = 0; i < tagOpsModel.columnsCount; i++)
        {
        // This loop assumes columnsCount equals the column model's count, or getColumn goes out of
        // range. Titles are taken by model index, so they follow moved columns.
        TableColumn column = colModel.getColumn(i);
        column.setHeaderValue(tagOpsModel.getColumnName(column.getModelIndex()));
        }
      // The header is repainted so TableHeaderRenderer moves the sort arrow to the new column.
      table.getTableHeader().repaint();

      // Re-sort based on the new sort info
      tagOpsModel.resortTable();
      }
    }

  /** Set the initial default for which columns are displayed and update count. */
  public void initColumns()
    {
    // Construct the column pop-up picker/showing/hider
    columnPopupMenu = new JPopupMenu(Messages.getString("TagOpsTableModel.Popup.ColumnPicker")); //$NON-NLS-1$

    // Show initial default state.
    TableColumnModel colModel = tagOpsTable.table.getColumnModel();
    // i walks columns[] and ii walks the live column model. This assumes the model starts with all
    // columns in array order. Removing a column shifts the next one into the same view index, so
    // ii steps back. For example, after Antenna at view 2 is removed, Count is also found at view
    // 2.
    for(int i = 0, ii = 0; i < columns.length; i++, ii++) 
      {
      // All the possible columns listed in the popup menu 
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(columns[i].title);

      // Keep the column to be toggled, and the column data
      TableColumn column = colModel.getColumn(ii);                             
      // The TableColumn object itself is kept, so a hidden column comes back with its width and
      // model index.
      item.addActionListener(new ColumnKeeper(column, columns[i])); // constructor keeps the particular TableColumn
      item.setSelected(true);                                       // default to show
      
      // Columns listed in the menu but hidden by default
      switch (columns[i].dataID)
        {
        // Antenna, Count and Ops5 to Ops8 start hidden, which leaves 6 of the 12 columns visible.
        case 2:  // transmit antenna
        case 3:  // read count
        case 19:
        case 20:
        case 21:
        case 22:
          item.setSelected(false);                                    
          colModel.removeColumn(column);
          // columnsCount is decremented directly here, once for each column hidden.
          columnsCount--;
          ii--;
          }
        // Every column gets a menu item, whether it starts shown or hidden.
        columnPopupMenu.add(item);
      }
    }

  /** Keeps track of (remembers) a TableColumn to be shown or hidden.
   * If the TableColumn being set in the constructor is shown[hidden]
   * at some later time, it's held on to so it can again be hidden[shown] 
   */
  class ColumnKeeper implements ActionListener
    {
    protected TableColumn m_column;
    protected ColumnData m_colData;
 
    public ColumnKeeper(TableColumn column, ColumnData colData)
      {
      m_column = column;
      m_colData = colData;
      }

    public void actionPerformed(ActionEvent e)
      {
      // Depending on what item in the popup picker was selected,
      // show/hide based on new value of the clicked-om selection box
      JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
      TableColumnModel model = tagOpsTable.table.getColumnModel();
      if (item.isSelected())
        {
        // addColumn appends the column at the right end of the view, not at its earlier position.
        model.addColumn(m_column);
        }
      else
        {
        model.removeColumn(m_column);
        }
        
      // Notify and redraw after adding or removing the column
      tagOpsTable.table.tableChanged(new TableModelEvent(tagOpsTable.table.getModel()));
      tagOpsTable.table.repaint();
      }
    }
  
  /** Record the number of new/disp columns when toggled */
  class ColumnMovementListener implements TableColumnModelListener
    {
      /**
       * When registered on the column model, this keeps columnsCount equal to the number of
       * visible columns as columns are added and removed.
       */
      public void columnAdded(TableColumnModelEvent e)
      {
        columnsCount++;
      }
      public void columnRemoved(TableColumnModelEvent e)
      {
        columnsCount--;
      }
      public void columnMarginChanged(ChangeEvent e) { }
      public void columnMoved(TableColumnModelEvent e) { }
      public void columnSelectionChanged(ListSelectionEvent e) { }  
  }
  
  /** Renderer for displaying the sort-order images on the column headers */
  public class TableHeaderRenderer implements TableCellRenderer
    {
    /**
     * The icons are resolved relative to this class's package.
     */
    private ImageIcon sortIconDescending =
      new ImageIcon(getClass().getResource("icons/sort_descending.gif")); //$NON-NLS-1$
    private ImageIcon sortIconAscending =
      new ImageIcon(getClass().getResource("icons/sort_ascending.gif")); //$NON-NLS-1$

    /**
     * One label is reused for every header cell, so the text and icon must be set again on each
     * call.
     */
    private JLabel label = new JLabel();

    /**
     * This creates the appearance of a column header.
     */
    public Component getTableCellRendererComponent(
      JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int col)
      {
	  // First, get the default
      TableCellRenderer tcr = table.getTableHeader().getDefaultRenderer();
      // The default header renderer is queried only so this label copies its font, color and
      // border.
      Component c = tcr.getTableCellRendererComponent(
	  table, value, isSelected, hasFocus, row, col);
	
  	  // Reformat
      label.setFont(c.getFont());
      label.setForeground(c.getForeground());
      label.setBorder(((JComponent)c).getBorder());
      label.setHorizontalAlignment(JLabel.CENTER);
      label.setHorizontalTextPosition(JLabel.LEFT);
      label.setIconTextGap(10);
      // Header values must be Strings, which mouseClicked keeps true through getColumnName.
      label.setText((String)value);

      // Set the icon if we are sorted on this column...
      int modelIndex = table.getColumnModel().getColumn(col).getModelIndex();
      // The model index is compared with the outer model's sortColumn, so the arrow stays with its
      // column when columns are moved or hidden.
      if (modelIndex == sortColumn)
        label.setIcon(sortAscending ? sortIconAscending: sortIconDescending);
      else // Not a sort column; textual text string only
        label.setIcon(null); 

      return label;
      }
    }
  }
