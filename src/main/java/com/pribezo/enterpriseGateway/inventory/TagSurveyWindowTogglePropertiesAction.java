/*
 * Swing action that shows the survey window's property panel if hidden and hides it if shown; it
 * does nothing when that panel is null.
 */
package com.pribezo.enterpriseGateway.inventory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TagSurveyWindowTogglePropertiesAction extends AbstractAction
{
  TagSurveyWindow window;
  
  TagSurveyWindowTogglePropertiesAction(TagSurveyWindow window)
  {
    this.window = window;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if (window.propertyPanel != null)
      window.propertyPanel.setVisible(! window.propertyPanel.isVisible());
  }
}
