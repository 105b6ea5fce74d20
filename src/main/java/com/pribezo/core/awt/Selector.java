package com.pribezo.core.awt;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/** An action listener for the selection of GUIButtons within a
the foster panel.
<p>
Intended to be used to implement single and multiple selection capabilities for
GUIPanel components so as to implement pick list style requirements. It ensures
that activated buttons are highlighted correctly and unselected ones
return to their normal state. In its simplest form it merely provides a listener
for the buttons. 
 */
public class Selector implements ActionListener
{
    /** Single selection mode. */
    public static final int SINGLE_SELECTION = 0; 

    /** Multiple selection mode. */
    public static final int MULTIPLE_SELECTION = 1; 

    // Contained objects.
    
    /** The foster panel that is being monitored. */
    private GUIFosterPanel fosterPanel;

    /** The action listener. */
    private ActionListener actionListener;
     
    /** The current anchor button for shift selection mode. */
    private GUIButton shiftAnchorButton;

    /** The current selection mode for the foster panel. */
    private int selectionMode;

    /** Create an action listener to operate with the GUIButtons of a panel.
    @param fosterPanel Foster panel containing the buttons.    
    */
    public Selector(GUIFosterPanel fosterPanel)
    {
        // The panel must be set first because setSelectionMode reads it. A null panel makes
        // construction throw from deSelectAll.
        setFosterPanel(fosterPanel);
        setSelectionMode(SINGLE_SELECTION);
    }

    /** Set the foster panel containing the buttons.     
    */             
    public void setFosterPanel(GUIFosterPanel fosterPanel)
    {
        this.fosterPanel = fosterPanel;
    }
    
    /** Get the foster panel containing the buttons.     
    */             
    public GUIFosterPanel getFosterPanel()
    {
        return fosterPanel;
    }
    
    /** Set the selection mode. This method is used to ensure that the items are unselected
    properly.     
    @param mode Mode to set. 
    */
    public void setSelectionMode(int mode)
    {
        // Remove all selections and pick up the new setting.
        deSelectAll();
        // Existing selections are cleared before the mode changes, so no multiple selection
        // survives into single mode.
        selectionMode = mode;

        // Reset the button behaviours.
        Component [] array = getFosterPanel().getComponentArray();
        for (int i = 0; i < array.length; i++)
        {
            try
            {
                // Components that are not GUIButtons fail the cast and are skipped.
                GUIButton button = (GUIButton) array[i];
                // Every button's behaviour is reset on each call, even when the mode is unchanged.
                int behaviour = 1;
                if (getSelectionMode() == SINGLE_SELECTION) behaviour = 2;
                button.setBehaviour(behaviour);
            }
            catch (Exception e) { }
        }
    }
         
    /** Get the current selection mode.     
    */
    public int getSelectionMode()
    {
        return selectionMode;
    }
    
    /** Set the given button selected. 
    If we are in single selection mode, 
    all previously selected buttons are deselected. In multiple selection mode
    we add it to the list.
    @param button Button to set. If null, returns silently.      
    */
    public void setSelected(GUIButton button)
    {
        if (button == null) return;
        // Multiple mode adds to the existing selection without clearing it.
        if (getSelectionMode() == SINGLE_SELECTION) deSelectAll();
        button.setSelected(true);
        // Only this button is repainted.
        getFosterPanel().paintComponent(button);
    }
    
    /** Set a button selected. Search the panel for the nearest color.
    @param color Color to search for      
    */
    public void setSelected(Color color)
    {
        if (color == null) return;
        
        // Get rgb form of the incoming color.
        int red = color.getRed();
        int blue = color.getBlue();
        int green = color.getGreen();
        
        // Measure the nearest distance in space.
        double minDifference = 99999;
        GUIButton bestMatch = null;
        
        // Loop through all the known buttons.
        Component [] array = getFosterPanel().getComponentArray();
        for (int i = 0; i < array.length; i++)
        {
            try
            {
                // Get actual color.
                GUIButton button = (GUIButton) array[i];
                Color ibColor = button.getBackground();
                if (ibColor != null)
                {
                    // Normal search for a nearest value to the preferred color.
                    int dRed = red - ibColor.getRed();
                    int dGreen = green - ibColor.getGreen();
                    int dBlue = blue - ibColor.getBlue();
                    // Example: target (255,0,0) against a button of (250,10,0) gives sqrt(25+100),
                    // about 11.2.
                    double difference = Math.sqrt(dRed*dRed + dGreen*dGreen + dBlue*dBlue);
                    
                    // Minimum found.
                    if (difference < minDifference)
                    {
                        // A strict comparison keeps the first of equally distant buttons, but a
                        // later button whose colour is equal, alpha included, replaces it.
                        minDifference = difference;
                        bestMatch = button;
                    }
                    
                    // Perfect match.
                    if (ibColor.equals(color)) bestMatch = button;
                }
            }
            catch (Exception e) { }
        }
        
        // Match and set.  
        if (bestMatch != null) setSelected(bestMatch);
     }
     
     /** Set a button selected. Search the panel for a specific command (label).
    @param text Text to search for      
    */
    public void setSelected(String text)
    {
        if (text == null) return;
        
        Component [] array = getFosterPanel().getComponentArray();
        for (int i = 0; i < array.length; i++)
        {
            try
            {
                GUIButton button = (GUIButton) array[i];
                // Only the first button with exactly this text is selected; buttons with null text
                // never match.
                if (!text.equals(button.getText())) continue;
                setSelected(button);
                return;
             }
            catch (Exception e) { }
        }
     }
    
     /** Set buttons selected between these two buttons in the current parent.
     The method may be called for any given ordering of the buttons.
    @param buttonOne Start button.  
    @param buttonTwo End button.     
    */
    public void setSelected(GUIButton buttonOne, GUIButton buttonTwo)
    {
        Component [] array = getFosterPanel().getComponentArray();
        
        // Locate the incoming buttons.
        int indexOne = -1;
        int indexTwo = -1;
        for (int i = 0; i < array.length; i++)
        {
            // Identity match; if a button appears twice, its last position is used.
            if (array[i] == buttonOne) indexOne = i;
            if (array[i] == buttonTwo) indexTwo = i;
        }
        
        // Confirm existence.
        if (indexTwo == -1) return;
        // If either button is absent, nothing changes, not even the current selection.
        if (indexOne == -1) return;
        
        // Ascending order.        
        if (indexOne > indexTwo)
        {
            int temp = indexOne;
            indexOne = indexTwo;
            indexTwo = temp;
        }
        
        // Loop between range. 
        for (int i = indexOne; i <= indexTwo; i++)
        {
            // The cast is not guarded, so every component in the range must be a GUIButton. In
            // single mode each call clears the previous one, leaving only the higher-index end
            // selected.
            setSelected((GUIButton)array[i]);
        } 
     }
    
    /** Deselect all previously highlighted / armed menu items. This also includes
    all the toggle mode buttons.     
    */
    public void deSelectAll()
    {
        Component [] array = getFosterPanel().getComponentArray();
        for (int i = 0; i < array.length; i++)
        {
            try
            {
                GUIButton button = (GUIButton) array[i];
                
                // Only buttons whose state actually changes are repainted.
                if (button.isSelected()) 
                {
                    button.setSelected(false);
                    getFosterPanel().paintComponent(button);
                }
                if (button.isArmed()) 
                {
                    button.setArmed(false);
                    getFosterPanel().paintComponent(button);
                }
            }
            catch (Exception e) { }
        }
    }
       
    /** Is there a selected button now ?    
    @return True if at least one button selected.
    */
    public boolean isSelected()
    {
        if (getSelected() == null) return false;
        else return true;
    }
     
    /** Get the currently selected menu item. In single selection mode - returns the unique selected
    button. In multiple mode it returns the first found.    
    @return A null reference if nothing suited.
    */
    public GUIButton getSelected()
    {
        // Returns the first selected button in panel order.
        Component [] array = getFosterPanel().getComponentArray();
        for (int i = 0; i < array.length; i++)
        {
            try
            {
                GUIButton button = (GUIButton) array[i];
                if (!button.isSelected()) continue;
                else return button;
            }
            catch (Exception e) { }
        }
        return null;
    }

    /** Get an array of selected menu items. This includes all selected buttons for which
    the toggle facility is switched on.      
    @return A null reference if nothing suited.
    */
    public GUIButton [] getSelectedArray()
    {
        Vector result = new Vector();
        Component [] array = getFosterPanel().getComponentArray();
        for (int i = 0; i < array.length; i++)
        {
            try
            {
                GUIButton button = (GUIButton) array[i];
                if (button.isSelected()) result.addElement(button);
            }
            catch (Exception e) { }
        }
        // Returns null, not an empty array; getSelectedCount maps that to 0.
        if (result.size() <= 0) return null;

        // Result.
        GUIButton [] array2 = new  GUIButton[result.size()];
        result.copyInto(array2);
        return array2;
    }

    /** Get the number of currently selected buttons.      
    @return The number of selected buttons.  0 indicates none.
    */
    public int getSelectedCount()
    {
        GUIButton [] selectedArray = getSelectedArray();
        if (selectedArray == null) return 0;
        else return selectedArray.length;
     }

    /** Get a selected button. In toggle mode, return the i'th selected. Returns null when no more are found 
    or the index is out of range.      
    @param i Index required. 
    @return A button right at the given index. 
    */
    public GUIButton getSelected(int i)
    {
        try
        {
            GUIButton [] selectedArray = getSelectedArray();
            // No selection (null array) or a bad index throws here, and the caller gets null.
            return selectedArray[i];
        }
        catch (Exception e) { }
        return null;
    }
        
    /** Action performed. 
    Handles our own selected / deselected
    state and marks off when it is chosen in this way. In single mode,
    this unselects all others and sets itself as the selected item.  
    @param event The relevant event.     
    */
    public void actionPerformed(ActionEvent event)
    {
        // A source that is not a GUIButton throws inside this block; the event is still forwarded
        // below.
        try
        {
            // Single mode.             
            GUIButton selection = (GUIButton)event.getSource();
            if (getSelectionMode() == SINGLE_SELECTION)
            {
                deSelectAll();
                setSelected(selection);
            }
        
            // Multiple mode.
            if (getSelectionMode() == MULTIPLE_SELECTION)
            {
                // What modifier are we using ?.
                String key = "None";
                if ((event.getModifiers() & ActionEvent.CTRL_MASK) != 0) key = "Ctrl";
                // Shift is tested after Ctrl, so it wins when both are held; the Double test comes
                // last and overrides both.
                if ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0) key = "Shift";
                if (event.getID() > 1) key = "Double";

                // One off select.
                if (key.equals("None"))
                {
                    // Toggle and unmark other selected fields. 
                    boolean state = selection.isSelected();
                    // If the button reports itself unselected, everything is cleared; otherwise it
                    // becomes the only selection.
                    if (!state) deSelectAll();
                    else
                    {
                        deSelectAll();
                        setSelected(selection);
                    }
                    // Plain and Ctrl clicks move the anchor; Shift clicks do not, so repeated
                    // Shift clicks extend from the same anchor.
                    shiftAnchorButton = selection;
                }
                
                // Add to the list.
                if (key.equals("Ctrl"))
                {
                    shiftAnchorButton = selection;
                    setSelected(selection);
                 }

                // Sequential contiguous selection list.                
                if (key.equals("Shift"))
                {                
                    // A Shift click replaces the selection with the range. With no anchor yet, the
                    // range call returns early and nothing stays selected.
                    deSelectAll();
                    setSelected(shiftAnchorButton, selection);
                }

                // Double selection list.
                if (key.equals("Double")) 
                {                
                    // Adds to the selection without clearing the others.
                    setSelected(selection);
                }
           }
        }
        catch (Exception e) { }

        // Action event just received. Send it back out again.
        fireActionEvent(event);
    }         
     
    //************************************************************************//
    //****************** ACTION EVENT MULTICASTER ****************************//
    //************************************************************************//

    /** Add an action listener to the object.  
    @param l Action Listener to add.    
    */            
    public void addActionListener(ActionListener l) 
    {
        // AWTEventMulticaster accepts null on either side, so adding null leaves the listener
        // chain unchanged.
        actionListener = AWTEventMulticaster.add(actionListener, l);
     }
    
    
    /** Remove an action listener from the object. 
    @param l Action Listener to remove.    
    */             
    public void removeActionListener(ActionListener l) 
    {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    /** Get the action listener. */
    public ActionListener getActionListener() 
    {
        return actionListener;
    }
        
    /** Send on action event. Same type. 
    @param event Action event to multicast.     
    */             
    public void fireActionEvent(ActionEvent event) 
    {        
        // The foster panel replaces the button as the source, so listeners must use the action
        // command to tell buttons apart. The event is sent even when the selection handling
        // failed.
        ActionEvent newEvent =
        new ActionEvent(getFosterPanel(),
        event.getID(), 
        event.getActionCommand(),
        event.getModifiers());
            
        if (actionListener != null) actionListener.actionPerformed(newEvent);
     }
}
