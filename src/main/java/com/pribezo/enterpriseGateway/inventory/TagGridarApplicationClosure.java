package com.pribezo.enterpriseGateway.inventory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TagGridarApplicationClosure extends AbstractAction
{
  TagGridarApplication application;

  TagGridarApplicationClosure(TagGridarApplication application)
  {
    this.application = application;
  }

  public void actionPerformed(ActionEvent e)
  {
    if (application.propertyPanel != null)
      application.propertyPanel.setVisible(!application.propertyPanel.isVisible());
  }
}
