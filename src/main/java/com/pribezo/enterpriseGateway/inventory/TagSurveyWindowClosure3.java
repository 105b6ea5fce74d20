package com.pribezo.enterpriseGateway.inventory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TagSurveyWindowClosure3 extends AbstractAction
{
  TagSurveyWindow window;
  
  TagSurveyWindowClosure3(TagSurveyWindow window)
  {
    this.window = window;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if (window.propertyPanel != null)
      window.propertyPanel.setVisible(! window.propertyPanel.isVisible());
  }
}
