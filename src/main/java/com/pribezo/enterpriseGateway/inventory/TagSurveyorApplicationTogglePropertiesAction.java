/*
 * Swing action that shows the surveyor application's property panel if hidden and hides it if
 * shown; while that panel is null it does nothing at all.
 */
package com.pribezo.enterpriseGateway.inventory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TagSurveyorApplicationTogglePropertiesAction extends AbstractAction
{
  TagSurveyorApplication application;
  
  TagSurveyorApplicationTogglePropertiesAction(TagSurveyorApplication application)
  {
    this.application = application;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if (application.propertyPanel != null)
      application.propertyPanel.setVisible(! application.propertyPanel.isVisible());
  }
}
