package com.pribezo.enterpriseGateway.inventory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TagSurveyorApplicationClosure3 extends AbstractAction
{
  TagSurveyorApplication application;
  
  TagSurveyorApplicationClosure3(TagSurveyorApplication application)
  {
    this.application = application;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if (application.propertyPanel != null)
      application.propertyPanel.setVisible(! application.propertyPanel.isVisible());
  }
}
