/*
 * A Swing action that hides the command-line application's property panel when it is shown and
 * shows it when hidden, doing nothing while the application has no panel.
 */
package com.pribezo.enterpriseGateway.cli;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class CommandLineApplicationTogglePropertiesAction extends AbstractAction {
   final CommandLineApplication application;
   CommandLineApplicationTogglePropertiesAction(CommandLineApplication application) {
      this.application = application;
   }
   public void actionPerformed(ActionEvent e) {
      // Without this check a null panel would make each toggle throw.
      if (application.propertyPanel != null) {
         application.propertyPanel .setVisible(!application.propertyPanel .isVisible());
      }
   }
}
