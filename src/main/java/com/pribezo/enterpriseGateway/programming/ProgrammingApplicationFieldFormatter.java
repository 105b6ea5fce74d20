/*
 * Listens for focus loss and asks the application it was built with to reformat the text component
 * that lost focus.
 */
package com.pribezo.enterpriseGateway.programming;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/** Reformats a text field when it loses focus. */
class ProgrammingApplicationFieldFormatter extends FocusAdapter
  {
  final ProgrammingApplication programmingApplication;
  
  ProgrammingApplicationFieldFormatter(ProgrammingApplication application)
    {
    programmingApplication = application;
    }
    
  @Override
  public void focusLost(FocusEvent e)
    {
    super.focusLost(e);
    // Components that are not text components are skipped, so the cast below cannot fail.
    if (e.getComponent() instanceof JTextComponent)
      programmingApplication.reformatField((JTextComponent)e.getComponent()); // reformat the field
    }
  }
