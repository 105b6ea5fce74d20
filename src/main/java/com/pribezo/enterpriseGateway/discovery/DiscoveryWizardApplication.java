/*
 * Starts the discovery wizard. The constructor sets its localized name, reader level 0 and
 * preferred window size 0. startApplication runs the inherited startup and then shows the intro
 * page.
 */
package com.pribezo.enterpriseGateway.discovery;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.AbstractWizardApplication;

import java.awt.event.ActionListener;

public class DiscoveryWizardApplication extends AbstractWizardApplication implements ActionListener {


public DiscoveryWizardApplication() {
        super();
        this.setName(Messages.getString("DiscoveryWizardApplication.Title"));
      
        this.setReaderLevel(0);
        this.setPreferredWindowSize(0);
}


/** * Start the application. */
public void startApplication() {
        super.startApplication();
        displayWizardLayer("com.pribezo.enterpriseGateway.discovery.DiscoveryIntroLayer");
              
}


}
