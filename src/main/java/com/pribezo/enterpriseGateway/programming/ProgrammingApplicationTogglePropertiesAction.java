package com.pribezo.enterpriseGateway.programming;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Action to toggle the property panel and record its new visibility in the saved property panel show flag */
class ProgrammingApplicationTogglePropertiesAction extends AbstractAction
  {
  final ProgrammingApplication programmingApplication;
      
  ProgrammingApplicationTogglePropertiesAction(ProgrammingApplication application)
    {
    programmingApplication = application;
    }
      
  /**
   * The saved flag is read from the panel after the toggle, so it always holds the new visibility.
   */
  public void actionPerformed(ActionEvent e) 
    {
    // With no panel yet, neither the visibility nor the saved flag changes.
    if(programmingApplication.propertyPanel != null)
      {
      // toggle panel visibility
      programmingApplication.propertyPanel.setVisible(!programmingApplication.propertyPanel.isVisible());

      // update the saved visibility flag
      programmingApplication.propertyPanelWasVisible = programmingApplication.propertyPanel.isVisible();
      }
    }
  }
