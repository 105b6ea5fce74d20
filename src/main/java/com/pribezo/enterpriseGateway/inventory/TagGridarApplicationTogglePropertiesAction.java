/*
 * Swing action that shows the application's property panel if hidden and hides it if shown; it
 * does nothing while that panel is null.
 */
package com.pribezo.enterpriseGateway.inventory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TagGridarApplicationTogglePropertiesAction extends AbstractAction
{
  TagGridarApplication application;

  TagGridarApplicationTogglePropertiesAction(TagGridarApplication application)
  {
    this.application = application;
  }

  public void actionPerformed(ActionEvent e)
  {
    if (application.propertyPanel != null)
      application.propertyPanel.setVisible(!application.propertyPanel.isVisible());
  }
}
