package com.pribezo.enterpriseGateway.cli;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class CommandLineApplicationClosure2 extends AbstractAction {
   final CommandLineApplication application;
   CommandLineApplicationClosure2(CommandLineApplication application) {
      this.application = application;
   }
   public void actionPerformed(ActionEvent e) {
      application.doLogin();
   }
}
