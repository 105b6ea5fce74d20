/*
 * Scans the host's serial ports for readers and lists what answers on each. Clicking Scan only
 * disables the button and sets the busy cursor; runLayer performs the scan while the button is
 * disabled and then re-enables it. Because the button starts disabled, the first runLayer call
 * scans straight away. Each port within the MaxSerialPort limit is tried as AlienClass1Reader and
 * then as AlienClassOEMReader. The growing HTML report is shown in a scrolling label.
 */
package com.pribezo.enterpriseGateway.discovery;

import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienClassOEMReader;
import com.pribezo.enterpriseRFID.reader.AlienReaderConnectionException;
import com.pribezo.enterpriseRFID.util.SerialManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public class DiscoverySerialLayer extends AbstractWizardLayer implements ActionListener {

private JButton scanButton;
/**
 * Shows the HTML scan report. It sits in a scroll pane with vertical scrolling only, so a long
 * report scrolls instead of widening the page.
 */
private JLabel scanTextArea;


public DiscoverySerialLayer() {
                          
        this.setTitle(Messages.getString("DiscoverySerialLayer.Title"));  
        this.setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
        this.setBorder(BorderFactory.createEmptyBorder(20, 50, 20, 50));

        StringBuffer text = new StringBuffer("<HTML>");
        text.append(Messages.getString("DiscoverySerialLayer.InstructionsHTML1"));
        text.append(Messages.getString("DiscoverySerialLayer.InstructionsHTML2"));         
        text.append(Messages.getString("DiscoverySerialLayer.InstructionsHTML3"));                 
        text.append(Messages.getString("DiscoverySerialLayer.InstructionsHTML4"));                 
        text.append(Messages.getString("DiscoverySerialLayer.InstructionsHTML5"));                 
        text.append(Messages.getString("DiscoverySerialLayer.InstructionsHTML6"));                 
        
        // the header. 
        JLabel instructions = new JLabel(text.toString(), JLabel.CENTER);     
        instructions.setMaximumSize(new Dimension(600,220));
        instructions.setAlignmentX(Component.CENTER_ALIGNMENT);          
        this.add(instructions);

      scanButton = new JButton(Messages.getString("DiscoverySerialLayer.Button.ScanSerialPorts"));        
      scanButton.addActionListener(this);        
      // Starting disabled is what runLayer reads as a pending scan.
      scanButton.setEnabled(false);        
      
      JPanel scanButtonPanel = new JPanel();
      
      scanButtonPanel.setLayout(new FlowLayout());        
      scanButtonPanel.add(scanButton);        
      scanButtonPanel.setMaximumSize(new Dimension(600,50));
      scanButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
      this.add(scanButtonPanel);              
                   
      JPanel scanLabelPanel = new JPanel();
      TitledBorder border = BorderFactory.createTitledBorder(Messages.getString("DiscoverySerialLayer.ScanResults"));
      border.setTitleColor(Color.lightGray);
      border.setBorder(BorderFactory.createLineBorder(Color.lightGray));        
      scanLabelPanel.setBorder(border);

      scanLabelPanel.setLayout(new BorderLayout());        

      scanTextArea = new JLabel();
      scanTextArea.setVerticalAlignment(JLabel.TOP);
      JScrollPane scrollPane = new JScrollPane(scanTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);        
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      scanLabelPanel.add(scrollPane, BorderLayout.CENTER);        
      scanLabelPanel.setMaximumSize(new Dimension(800,200));
      scanLabelPanel.setAlignmentX(Component.CENTER_ALIGNMENT);          

      this.add(scanLabelPanel);                
      setPreviousLayerClassName("com.pribezo.enterpriseGateway.discovery.DiscoveryIntroLayer");
      setNextButtonText(Messages.getString("DiscoverySerialLayer.11"));
}


/**
 * Every click marks a scan as pending. The button is disabled, turned dark red and given new text,
 * and the busy cursor is set. The scan itself waits for runLayer.
 */
public void actionPerformed(ActionEvent e) {                

        scanButton.setText(Messages.getString("DiscoverySerialLayer.Button.Finish"));
        scanButton.setBackground(new Color(150,0,0));
        scanButton.setEnabled(false);        
      
        Utilities.setMouseBusy(this);
}


/**
 * Does nothing unless a scan is pending. After scanning it always restores the idle label, black
 * background and enabled state.
 */
public void runLayer() {
        
        if ( scanButton.isEnabled() ) return;        
                
        Utilities.setMouseBusy(this);                
        scanSerialPorts();        
        scanButton.setText(Messages.getString("DiscoverySerialLayer.Button.ScanSerialPorts"));                                
        scanButton.setEnabled(true);
        scanButton.setBackground(Color.black);                  
        Utilities.setMouseNormal(this);

}


public void scanSerialPorts() {
        
// The whole report is built in this one buffer. It starts with <HTML> so the label renders the
// bold and italic tags.
StringBuffer buffer = new StringBuffer("<HTML>");

  // now scan for serial port readers.
  new SerialManager();
  
  Vector list = SerialManager.getSerialPortList();        
        
  if (list != null ) {
        // Ports whose number is above this preference are skipped; the default is 8.
        int maxSerialPort = Preferences.get("MaxSerialPort", 8);
   for (int i=0; i<list.size(); i++) {
    // Once the page is hidden, the remaining ports are passed over and the report ends early.
    if(!isVisible()) continue;
    String port = (String)list.elementAt(i);     
    // The port number is all the digits in the name joined together. COM3 gives 3 and is scanned
    // under the default limit of 8. /dev/ttyS12 gives 12 and is skipped. A name with no digits is
    // also skipped.
    String portdigits = port.replaceAll("\\D", "");
    if (portdigits.length() == 0) continue;
    Integer portnumber = new Integer(portdigits); 
        
    if ( portnumber.intValue() <= maxSerialPort ) {
                        
     // The port header is shown before the probe, so the button and label name the port being
     // tried. The probe then appends its result, and a <BR> ends the row.
     scanButton.setText(new StringBuffer(String.valueOf(Messages.getString("DiscoverySerialLayer.Button.Scanning"))).append(port).toString());
                        
     buffer.append(new StringBuffer("<B>").append(port).append(" : </B> ").toString());
     scanTextArea.setText(toHTML(buffer.toString()));
                        
     scanSerialPort(port, buffer);                
     
     buffer.append("<BR>");
    }
   }
   
  }
  
        
  else {
   // A null port list gives only the no-ports message.
   buffer.append(Messages.getString("DiscoverySerialLayer.Error.NoSerialPortsFoundHTML"));
  }
        
  scanTextArea.setText(toHTML(buffer.toString()));
  
}


/**
 * Appends one result for the port, with a one-second timeout on each attempt. A working
 * AlienClass1Reader adds its name and italic type. A connection exception adds the port-in-use
 * message. Any other exception leads to an OEM probe checked with getReaderVersion, which adds the
 * no-reader message if it fails too. The reader is closed on every path.
 */
public void scanSerialPort(String port, StringBuffer buffer) {
                
        AlienClass1Reader reader = new AlienClass1Reader();
        reader.setTimeOutMilliseconds(1000);
        try {                
          reader.setSerialConnection(port);
          reader.open();
          // connected to a Class 1 Reader.  
  buffer.append(new StringBuffer(String.valueOf(reader.getReaderName())).append(" : <I>").append(reader.getReaderType()).append("</I>").toString()); 
  reader.close();
        }
        catch(AlienReaderConnectionException e) {
                // another server is using the port.
                buffer.append(Messages.getString("DiscoverySerialLayer.Error.PortInUse"));
                reader.close();
        } 
        
        catch(Exception e) {
                // could be an OEM reader
                reader.close();              
  reader = new AlienClassOEMReader(); 
  reader.setTimeOutMilliseconds(1000);
  
  try {
          reader.setSerialConnection(port);
          reader.open();
    reader.getReaderVersion();
   buffer.append(new StringBuffer(String.valueOf(reader.getReaderName())).append(" : <I>").append(reader.getReaderType()).append("</I>").toString());
                        reader.close();                
          }
        catch(Exception e2) {
                        reader.close();
   buffer.append(Messages.getString("DiscoverySerialLayer.Error.NoReaderDetected"));
        }        
        }
               
}
        

/**
 * Turns each newline into <BR> and copies every other character unchanged, so "a", newline, "b"
 * becomes a<BR>b. Existing tags are kept as they are.
 */
public String toHTML(String str) {
 StringBuffer returnstring = new StringBuffer();
 
 for (int i=0; i< str.length(); i++) {
  if ( str.charAt(i) == '\n') returnstring.append("<BR>");
  else returnstring.append(str.charAt(i));
 }
 return returnstring.toString();
}

/**
 * Clears the previous report each time the page is shown.
 */
public void displayLayer() {
        scanTextArea.setText("");
}


}
