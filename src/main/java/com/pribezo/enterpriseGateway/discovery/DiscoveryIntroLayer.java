/*
 * Shows the first page of the discovery wizard. The page holds an HTML instruction label above two
 * radio buttons that exclude each other, one to search serial ports and one to use a network
 * address. The next-page class name follows the chosen button and starts on the network page,
 * because that button is preselected. Each click also fires the inherited action event.
 */
package com.pribezo.enterpriseGateway.discovery;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DiscoveryIntroLayer extends AbstractWizardLayer implements ActionListener {

/**
 * Both buttons share one ButtonGroup, so only one can be selected at a time, and actionPerformed
 * tells them apart by reference.
 */
private JRadioButton serialButton;
private JRadioButton networkButton;


public DiscoveryIntroLayer() {

	this.setTitle(Messages.getString("DiscoveryIntroLayer.Title"));  
	this.setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
	this.setBorder(BorderFactory.createEmptyBorder(20,50,20,50));
	
	// The instruction fragments are joined after a single opening <html> tag, so the JLabel
	// renders them as one HTML block.
	StringBuffer text = new StringBuffer("<html>");
	text.append(Messages.getString("DiscoveryIntroLayer.InstructionsHTML1"));  
	text.append(Messages.getString("DiscoveryIntroLayer.InstructionsHTML2"));  
	text.append(Messages.getString("DiscoveryIntroLayer.InstructionsHTML3"));           
	text.append(Messages.getString("DiscoveryIntroLayer.InstructionsHTM4"));           
	JLabel label = new JLabel(text.toString(), JLabel.CENTER);     
	label.setMaximumSize(new Dimension(600,200));
	label.setAlignmentX(Component.CENTER_ALIGNMENT);
	add(label);
		            
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.PAGE_AXIS));
    buttonPanel.setOpaque(false);
    buttonPanel.setMaximumSize(new Dimension(600,200));
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    serialButton = new JRadioButton(Messages.getString("DiscoveryIntroLayer.Radio.LookOnSerial"), false);
    serialButton.setOpaque(false);
    serialButton.addActionListener(this);
    networkButton = new JRadioButton(Messages.getString("DiscoveryIntroLayer.Radio.LookOnNetwork"), true);
    // This is set here because the network button starts selected, and no click event is raised
    // for that first state.
    setNextLayerClassName("com.pribezo.enterpriseGateway.discovery.DiscoveryNetworkLayer");
    networkButton.setOpaque(false);
    networkButton.addActionListener(this);
                
    ButtonGroup g = new ButtonGroup();  
    g.add(serialButton);
    g.add(networkButton);

    buttonPanel.add(serialButton);
    buttonPanel.add(networkButton);
    // Two empty labels pad the bottom of the button column.
    buttonPanel.add(new JLabel(""));
    buttonPanel.add(new JLabel(""));
                        
    this.add(buttonPanel);
    
}

/**
 * Each radio click sets the matching next-page class name and then fires the inherited action
 * event. Events from any other source change nothing.
 */
public void actionPerformed(ActionEvent e) {
                        
    if(e.getSource() == serialButton) {
            setNextLayerClassName("com.pribezo.enterpriseGateway.discovery.DiscoverySerialLayer");
            fireActionEvent();
    }                
    if(e.getSource() == networkButton) {
            setNextLayerClassName("com.pribezo.enterpriseGateway.discovery.DiscoveryNetworkLayer");
            fireActionEvent();
    }	
}

}
