package com.pribezo.core.swing_ext;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
  *GUIPreferencePanel.java
  *
  *<br>Description: Individual Application Preference panels to be added to GUIPreferencesWindow
  *<br>
  */


public abstract class GUIPreferencePanel extends JPanel {
	
	/**
	 * getName and setName below override Component's versions, so this field, not Component's
	 * name, supplies the tab title.
	 */
	private String name;
	private String description;
	private JLabel textArea;
	private JPanel mainPanel;
	/**
	 * Constructor
	 */
	public GUIPreferencePanel(){
		super();
		
		setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
		setLayout(new BorderLayout(10,0));
		
		// mainPanel exists before createTopPanel is called. Subclass overrides of createTopPanel
		// run before the subclass's own fields are initialised, so they must not rely on those
		// fields.
		mainPanel = new JPanel();
		add(mainPanel, BorderLayout.CENTER);
		
		Component comp = createTopPanel();
		if (comp != null)
			add(comp, BorderLayout.NORTH);
		
		// Set after createTopPanel so the default label receives the description text.
		setName("Preference");
		setDescription("Please describe the preferences");
		
	}
	
	/**
	 * Constructs the top panel for this panel. It is only called once when this object is first created.
	 * Subclasses can overwrite this to return a panel that will be placed on the NORTH side of 
	 * the preference panel. By default a label for the description is returned.
	 * Subclasses that implement this will not get this default behavior unless
	 * that method calls super.createTopPanel().
	 */
	public Component createTopPanel(){
		
		// Later calls to setDescription update this label.
		textArea = new JLabel();
		return textArea;
		
	}
	
	/**
	 * Returns the name
	 */
	public String getName(){ return name; }
	
	/**
	 * Sets the name
	 * @param name
	 */
	public void setName(String name){ this.name = name; }
	
	/**
	 * Returns the description
	 */
	public String getDescription(){ return description; }
	
	/**
	 * Sets the description
	 * @param des
	 */
	public void setDescription(String des){ 
		this.description = des; 
		// If a subclass's createTopPanel skips super, textArea stays null and the description is
		// only stored. The "<html>" prefix lets the JLabel render the text as HTML and wrap it.
		if (textArea != null)
			textArea.setText(new StringBuffer("<html>").append(description).toString());
	}
	
	public JPanel getMainPanel(){ return mainPanel; }
	
	/**
	 * Subclass can overwrite this to display the correct preferences
	 * @param component the component that invoked this preference panel,
	 * or null when called by the GUIPreferencesWindow
	 */
	public void displayPreferences(Object component){}
	
}// end of class
