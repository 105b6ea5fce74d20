/*
 * Lets the user point at a reader by IP address and command port, probes it, and records it as a
 * manually added reader. Pressing Discover, or Enter in the port field, only turns the button red
 * and disables it. The probe itself runs in runLayer, which does nothing while the button is
 * enabled. runLayer first tries AlienClass1Reader with a login prompt, then falls back to
 * AlienClass01Reader. On success, readerDiscovered stores a DiscoveryItem, may append it to
 * manualreaders.txt, and closes the enclosing wizard window.
 */
package com.pribezo.enterpriseGateway.discovery;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.GUIWindow;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.ReaderLoginWindow;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.reader.AlienClass01Reader;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DiscoveryNetworkLayer extends AbstractWizardLayer implements ActionListener {
        
private GUITextField addressField;
private GUITextField portField;
/**
 * This button doubles as the pending flag: disabled means a probe is waiting, and runLayer only
 * proceeds in that state.
 */
private JButton discoverButton;

        
public DiscoveryNetworkLayer() {
        
        this.setTitle(Messages.getString("DiscoveryNetworkLayer.Title"));  
        this.setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
        this.setBorder(BorderFactory.createEmptyBorder(20,50,20,50));

        StringBuffer str = new StringBuffer();
        str.append("<html>");
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML1"));
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML2"));   
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML3"));   
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML4"));                          
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML5"));                          
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML6"));                             
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML7"));                             
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML8"));                             
        str.append(Messages.getString("DiscoveryNetworkLayer.InstructionsHTML9"));                             
    	     
        JLabel instructions = new JLabel(str.toString(), JLabel.CENTER);     
        instructions.setMaximumSize(new Dimension(600,300));
        instructions.setAlignmentX(Component.CENTER_ALIGNMENT);          
        this.add(instructions);
                         
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());                       
        // One constraints object is reused for every row. Labels go in column 0 anchored east,
        // inputs go in column 1 anchored west, and gridy advances once per row.
        GridBagConstraints gb = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                       GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                       new Insets(0, 0, 0, 0), 0, 0);
         
        panel.setMaximumSize(new Dimension(600,150));                       
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
                        	                                

        // field type 0: IP address
        addressField = new GUITextField(0, 15);        
        addressField.addActionListener(this);
                        
        panel.add(new JLabel(Messages.getString("DiscoveryNetworkLayer.IPAddress")), gb);        
        gb.gridx++;    
        gb.anchor = GridBagConstraints.WEST;
        panel.add(addressField, gb);                                

                                
        // field type 2: integer
        portField = new GUITextField(2, 15);
        // This is only a starting value; displayLayer replaces it with the saved port, which falls
        // back to the same "23".
        portField.setText("23");
        portField.addActionListener(this);
        
        gb.gridx = 0;
        gb.gridy++;
         gb.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel(Messages.getString("DiscoveryNetworkLayer.CommandPort")), gb);        
        gb.gridx++;    
        gb.anchor = GridBagConstraints.WEST;               
        panel.add(portField, gb);                        
                
        // spacer row
        gb.gridy++;
        panel.add(new JLabel(" "), gb);   
                
        // the discover button.
        
        discoverButton = new JButton(Messages.getString("DiscoveryNetworkLayer.Button.DiscoverReader"));
        discoverButton.addActionListener(this);
        gb.gridx = 1;
        gb.gridy++;
        panel.add(discoverButton, gb);
                
        gb.gridy++;
        // The last blank label takes all spare vertical space, which pushes the rows above it to
        // the top of the panel.
        gb.weighty = 1.0;
        panel.add(new JLabel(" "), gb);         
        
                 
        this.add(panel);                
        setPreviousLayerClassName("com.pribezo.enterpriseGateway.discovery.DiscoveryIntroLayer");        
        setNextButtonText(Messages.getString("DiscoveryNetworkLayer.Button.Finish"));
}


/**
 * Enter in the address field moves focus to the port field. Enter in the port field marks a probe
 * as pending and returns focus to the address field. Whatever the source, the current address and
 * port text are saved and Preferences is written, so displayLayer can restore them on the next
 * visit.
 */
public void actionPerformed(ActionEvent e) {
      
        if(e.getSource() == addressField) portField.requestFocus();

        if(e.getSource() == portField) {
                discoverReader();
                addressField.requestFocus();    // prime for the next one.
        }

        if(e.getSource() == discoverButton) discoverReader();

        Preferences.set("Network Wizard Last Address", addressField.getText());
        Preferences.set("Network Wizard Last Port", portField.getText());
        Preferences.write();
}


/**
 * Only puts the button into its busy state: discovering text, dark red background, disabled. No
 * connection is opened here, but the disabled state is what lets runLayer go ahead.
 */
public void discoverReader() {
                
        discoverButton.setText(Messages.getString("DiscoveryNetworkLayer.Button.Discovering"));
        discoverButton.setBackground(new Color(150,0,0));
        discoverButton.setEnabled(false);       
}


/**
 * Returns at once unless discoverButton is disabled. The name and type start as localized defaults
 * and keep those values if the probe fails before reading them.
 */
public void runLayer() {
        
        if ( discoverButton.isEnabled() ) return;
                

        String readername = Messages.getString("DiscoveryNetworkLayer.ReaderName.ManuallyAddedReader");  
        String readertype = Messages.getString("DiscoveryNetworkLayer.ReaderType.Unknown");

        Utilities.setMouseBusy(this);
        
        // open a connection to the IP address and port given.
        AlienClass1Reader reader = new AlienClass1Reader();
        try {
                reader.setNetworkConnection(addressField.getText(), portField.getInteger());
                
        // try a login
                ReaderLoginWindow loginWindow = new ReaderLoginWindow(Utilities.getParentFrame(this));
                loginWindow.displayWindow();
                if ( loginWindow.getExitButton() == loginWindow.getOKButton() ) {
                        reader.setUsername(loginWindow.getUsername());
                        reader.setPassword(loginWindow.getPassword());
                }
                else {
                        reader.close();
                        discoverButton.setText(Messages.getString("DiscoveryNetworkLayer.Button.DiscoverReader"));
                        discoverButton.setEnabled(true);
                        discoverButton.setBackground(Color.black);
                        Utilities.setMouseNormal(this);
                        return;
                }
                
                // Name and type are read while the connection is open. The connection is closed
                // before the reader is recorded, with null credentials.
                reader.open();
                readername = reader.getReaderName();
                readertype = reader.getReaderType();          
                reader.close();
                
                readerDiscovered(readername, readertype, null, null);
        }
        
        catch(Exception e) {

                reader.close();
 
 
 // if the problem is related to Login Credentials, then we must be on the right reader, we just need the password
 if (e.getMessage() != null && e.getMessage().indexOf("Password") >= 0) {
  readerDiscovered(readername, readertype, null, null);
 }
 
 // otherwise, try to talk to an AlienClass01Reader
 else {
  // Any other failure retries the same address and port as AlienClass01Reader. getReaderVersion
  // serves as the probe before name and type are read. Success records the reader with empty
  // rather than null credentials.
  reader = new AlienClass01Reader();
  reader.setNetworkConnection(addressField.getText(), portField.getInteger());
  
  try {
   reader.open();
   reader.getReaderVersion();
   readername = reader.getReaderName();
   readertype = reader.getReaderType();          
   reader.close();
   
   readerDiscovered(readername, readertype, "", "");
  }
  // this means we tried to talk to something, but we can't
  catch(AlienReaderException re) {
   // If the fallback also fails, the alert shows the message from the first attempt.
   GUIAlertBox.displayMessage(this, e.getMessage());
  }
 }
}
                
        // Reached after a success or a handled failure. It restores the idle button text, black
        // background, enabled state and normal cursor.
        discoverButton.setText(Messages.getString("DiscoveryNetworkLayer.Button.DiscoverReader"));
        discoverButton.setEnabled(true);
        discoverButton.setBackground(Color.black);
        Utilities.setMouseNormal(this);

}


/**
 * Builds a DiscoveryItem from the current field values plus the given name, type and credentials,
 * marks it as a manual network entry, and adds it to ReaderList. A Yes/No alert then asks whether
 * to keep it; the answer is found by comparing the exit button's text with the localized Yes
 * label.
 */
public void readerDiscovered(String readername, String readertype, String username, String password ) {

        //add to the reader vector
        DiscoveryItem reader = new DiscoveryItem();
        reader.setConnection("Network");
        reader.setReaderAddress(addressField.getText());
        reader.setCommandPort(portField.getInteger());
        reader.setReaderName(readername);
        reader.setReaderType(readertype);
        reader.setUsername(username);
        reader.setPassword(password);
        reader.setDiscoveryMethod("Manual");
        ReaderList.addManualReader(reader);
        
        GUIAlertBox alert = new GUIAlertBox(Utilities.getParentFrame(this),Messages.getString("DiscoveryNetworkLayer.Alert.ReaderDiscovered"));
        alert.addText(Messages.getString("DiscoveryNetworkLayer.Alert.ReaderDiscovered1"));
        alert.addText(Messages.getString("DiscoveryNetworkLayer.Alert.ReaderDiscovered2"));
        alert.addText(Messages.getString("DiscoveryNetworkLayer.Alert.ReaderDiscovered3"));
        alert.addText(Messages.getString("DiscoveryNetworkLayer.Alert.ReaderDiscovered4"));
        alert.getOKButton().setText(Messages.getString("DiscoveryNetworkLayer.Button.Yes"));
        alert.getCancelButton().setText(Messages.getString("DiscoveryNetworkLayer.Button.No"));
        alert.getCancelButton().setVisible(true);


        alert.displayWindow(this);
        if(alert.getExitButtonText().equals(Messages.getString("DiscoveryNetworkLayer.Button.Yes"))){
                // append the reader to the manual readers file
                try {
                        FileWriter fw = new FileWriter(new File("manualreaders.txt"),true);
                        StringBuffer data = new StringBuffer();
                        data.append(reader.getReaderAddress()).append(":").append(reader.getCommandPort()).append("\t");
                        data.append(reader.getReaderName()).append("\t");
                        data.append(reader.getReaderType()).append(GatewayUtils.nl);
                        fw.write(data.toString());
                        fw.close();
                }
                catch(IOException ex) {
                        System.out.println("Couldn't open manualreaders.txt.");
                }
                catch(Exception ex) {
                        ex.printStackTrace();
                        System.out.println(new StringBuffer("Error trying to append to the manualreaders.txt.\n").append(ex.getMessage()).toString());
                }                
        }
        
        
        // close the enclosing wizard window
        Component c2 = this;
        do {
                if (c2 instanceof GUIWindow) {
                        SwingUtilities.invokeLater(new WindowCloser(c2));
                        return;
                }
                c2 = c2.getParent();
        } while (c2 != null);


}


/**
 * Refills both fields from Preferences, so saved values win over the constructor's defaults. A
 * missing address gives an empty field and a missing port gives "23".
 */
public void displayLayer() {
                        
        String str = Preferences.get("Network Wizard Last Address", "");
        addressField.setText(str);
        
        str = Preferences.get("Network Wizard Last Port", "23");
        portField.setText(str);
}


/**
 * Keeps the window found by readerDiscovered and calls closeButtonPressed when run. The
 * constructor casts its argument, so it must be given a GUIWindow.
 */
class WindowCloser implements Runnable {
        private GUIWindow guiWindow;
        
        public WindowCloser(Component c) {
                guiWindow = (GUIWindow)c;
        }
        
        public void run() {
                guiWindow.closeButtonPressed();
        }
}

}
