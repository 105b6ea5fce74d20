/*
 * A wizard application that needs no reader (level 0) and prefers the medium window (size 1). Each
 * start opens it on the upgrade introduction layer.
 */
package com.pribezo.enterpriseGateway.cli;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.AbstractWizardApplication;

import java.awt.event.ActionListener;

public class UpgradeWizardApplication extends AbstractWizardApplication implements ActionListener {


public UpgradeWizardApplication() {
        super();
        this.setName(Messages.getString("UpgradeWizardApplication.Title"));

        this.setReaderLevel(0);
        this.setPreferredWindowSize(1);
}


/** * Start the application. */
public void startApplication() {
        super.startApplication();
        // The thread starts first, but runApplication does nothing while there is no current
        // layer.
        displayWizardLayer("com.pribezo.enterpriseGateway.cli.UpgradeIntroLayer");

}


}
