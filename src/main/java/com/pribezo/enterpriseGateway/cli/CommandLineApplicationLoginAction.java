/*
 * Swing action that forwards each activation to the application's doLogin method, so a button or
 * menu item can start a login.
 */
package com.pribezo.enterpriseGateway.cli;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class CommandLineApplicationLoginAction extends AbstractAction {
   final CommandLineApplication application;
   CommandLineApplicationLoginAction(CommandLineApplication application) {
      this.application = application;
   }
   public void actionPerformed(ActionEvent e) {
      application.doLogin();
   }
}
