package com.pribezo.core.swing_ext;

import com.pribezo.core.swing.GUILabelPanel;
import com.pribezo.core.swing.GUILookAndFeel;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing.Utilities;
import com.pribezo.core.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
  *GUIPreferenceLookAndFeel.java
  *
  *<br>Description: Application Preferences
  *<br>
  */


public class GUIPreferenceLookAndFeel extends GUIPreferencePanel implements ActionListener {

	
	/**
	 * Stores the full text of the chosen checkbox; readers compare only its prefix ("Cross" or
	 * "Native").
	 */
	public static final String LOOK_AND_FEEL = "LookAndFeel";
	
	public static final String LOOK_AND_FEEL_FONT_SIZE = "LookAndFeelFontSize";
	
	private JCheckBox nativePlatform;
	private JCheckBox crossPlatform;
	private GUITextField sizeField;

	/**
	 * Constructor
	 */
	public GUIPreferenceLookAndFeel(){
		// This name becomes the tab title in GUIPreferencesWindow.
		setName("Look And Feel");
		StringBuffer sb = new StringBuffer();
		sb.append("Define the User Interface Look And Feel for the whole application. ");
		sb.append("Changes will take full effect the next time this Application is restarted.");
		setDescription(sb.toString());
		
		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(createOptions(), BorderLayout.CENTER);
		
	}
	
	private Component createOptions(){
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridLayout(0,1,20,20));
		
		// Cross Platform Look And Feel
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Cross Platform"));
		panel.setLayout(new GridLayout(0, 1,20,20));
		topPanel.add(panel);
		
			
			crossPlatform = new JCheckBox("Cross Platform Look And Feel");
			crossPlatform.addActionListener(this);
			panel.add(crossPlatform);
			
			// Edits to the size reach actionPerformed, which applies them as a cross-platform
			// choice.
			sizeField = new GUITextField(2);
			sizeField.setNumericalRange(8, 36);
			sizeField.addActionListener(this);
			sizeField.setListenForLostFocus(true);
			panel.add(new GUILabelPanel(sizeField, "Font Size", 200));
			
			
			// Native Platform Look And Feel
		panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Native Platform"));
		panel.setLayout(new GridLayout(0, 1,20,20));
		topPanel.add(panel);
		
			nativePlatform = new JCheckBox("Native Platform Look And Feel");
			nativePlatform.addActionListener(this);
			panel.add(nativePlatform);
		
	return topPanel;
		
		
	}
	
	/**
	 * Both boxes are cleared first so that at most one ends up selected. A stored value starting
	 * with neither prefix leaves both unchecked and the size field disabled.
	 */
	public void displayPreferences(Object component){
		// find out which one is selected
		String lookandfeel = Preferences.get(LOOK_AND_FEEL,"Native Platform Look And Feel");
		
		crossPlatform.setSelected(false);
		nativePlatform.setSelected(false);
		// The size field is only editable while the cross-platform option is selected.
		sizeField.setEnabled(false);
	
		if (lookandfeel.startsWith("Cross")) {
			crossPlatform.setSelected(true);
			sizeField.setEnabled(true);
		}
		
		if (lookandfeel.startsWith("Native")){
			nativePlatform.setSelected(true);	
		}
		
		// set the font size
		String size = Preferences.get(LOOK_AND_FEEL_FONT_SIZE,"12");
		sizeField.setText(size);
		
	}
	
	
	/**
	 * Every event from crossPlatform or sizeField stores the cross-platform choice, whether the
	 * box was just checked or unchecked. Preferences are written at the end of every event.
	 */
	public void actionPerformed(ActionEvent e){
		// get the source
		Object src = e.getSource();
		
		
		// get the parent frame
		Frame frame = Utilities.getParentFrame(this);
		
		// check for cross platform look and feel selection
		if (src == crossPlatform || src == sizeField) {
			nativePlatform.setSelected(false);
			sizeField.setEnabled(true);
			Preferences.set(LOOK_AND_FEEL, crossPlatform.getText());
			// The font step reads the current look and feel name and its fonts, so it runs after
			// the look and feel is set.
			setLookAndFeel();
			
			// find out the font size chosen
			int size = sizeField.getInteger();
			Preferences.set(LOOK_AND_FEEL_FONT_SIZE, size);
			setLookAndFeelFontSize();
			
		}
			
		// check for native platform selection
		if (src == nativePlatform) {
			crossPlatform.setSelected(false);
			sizeField.setEnabled(false);
			Preferences.set(LOOK_AND_FEEL, nativePlatform.getText());
			setLookAndFeel();
			setLookAndFeelFontSize();
		}
		
		// now update the look and feel of the entire application 
		SwingUtilities.updateComponentTreeUI(frame);
		SwingUtilities.updateComponentTreeUI(Utilities.getParentWindow(this));
		
		// save the preferences
		Preferences.write();
		
	}
	
	/**
	 * Sets the look and feel for this application.
	 * The "LookAndFeel" preference is read, but is currently always overridden
	 * with the Tiny look and feel.
	 */
	public static void setLookAndFeel(){
		String lookandfeel = Preferences.get(LOOK_AND_FEEL,"Native");
		
			lookandfeel = "Tiny";
			
			// Names are matched by substring, and the first matching branch wins.
			if (lookandfeel.indexOf("Cross") >= 0){
				// cross platform
				GUILookAndFeel.setCrossPlatformLookAndFeel(null);
			} else if (lookandfeel.indexOf("Native") >= 0){
				// native platform
				GUILookAndFeel.setNativePlatformLookAndFeel(null);
			} else if(lookandfeel.indexOf("Synth") >= 0) {
				GUILookAndFeel.setLookAndFeel(null, "de.javasoft.plaf.synthetica.SyntheticaBlackEyeLookAndFeel");
			} else if(lookandfeel.indexOf("Nimrod") >= 0) {
				GUILookAndFeel.setLookAndFeel(null, "com.nilo.plaf.nimrod.NimRODLookAndFeel");
			} else if(lookandfeel.indexOf("Tiny") >= 0) {
				GUILookAndFeel.setLookAndFeel(null, "de.muntjak.tinylookandfeel.TinyLookAndFeel");
			} else {
				// try to get the look and feel class name
				try {
					// The name is matched case-insensitively against the installed look and feels.
					// If nothing matches or an exception is thrown, the current look and feel
					// stays as it is.
					UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
					for (int i=0; i<lafInfo.length; i++) {
						UIManager.LookAndFeelInfo info = lafInfo[i];
						if (info.getName().equalsIgnoreCase(lookandfeel)) {
							GUILookAndFeel.setLookAndFeel(null, info.getClassName());
							return;
						}
					} // end of for loop
				} catch (Exception e){
					
				}
			}
	
	
	} // end of setLookAndFeel method
	
	/**
	 * UIManager resource name prefixes affected by the font and color setters
	 */
	public static String[] resourceNames = {
		"Button",
		"CheckBox",
		"CheckBoxMenuItem",
		"ComboBox",
		"EditorPane",
		"Label",
		"List",
		"Menu",
		"MenuBar",
		"MenuItem",
		"OptionPane",
		"Panel",
		"PasswordField",
		"PopupMenu",
		"ProgressBar",
		"RadioButton",
		"RadioButtonMenuItem",
		"ScrollPane",
		"Separator",
		"Slider",
		"TabbedPane",
		"Table",
		"TableHeader",
		"TextArea",
		"TextField",
		"TextPane",
		"TitledBorder",
		"ToggleButton",
		"ToolBar",
		"ToolTip",
		"Tree",
		"Viewport"
	};
	
	/**
	 * Sets the font size of this application based on a GUIPreferences property.
	 * The property is "LookAndFeelFontSize"; sizes outside 8 to 48 are ignored.
	 * The user can change these options via the GUIPreferencesWindow 
	 **/
	public static void setLookAndFeelFontSize(){
		
		// The default 0 is outside 8 to 48, so with no stored size nothing changes, unless the
		// next check forces 12.
		int fontSize = Preferences.get(LOOK_AND_FEEL_FONT_SIZE, 0);
		
		// apply only to metal look and feels
		String name = GUILookAndFeel.currentLookAndFeel;
		// indexOf returns -1 when "metal" is absent and 0 when the name starts with it. In both
		// cases the size becomes 12. For "javax.swing.plaf.metal.MetalLookAndFeel", "metal" sits
		// past the start, so the stored size is kept. A null name also keeps the stored size.
		if (name != null && name.indexOf("metal") <= 0)
			fontSize = 12;
		
		if (fontSize <8 || fontSize >48)
			return;
		
		for (int i=0; i<resourceNames.length; i++){
			// Builds keys such as "Button.font".
			String key = new StringBuffer(resourceNames[i]).append(".font").toString();
			Object font = UIManager.get(key);
			// Keys that the current look and feel leaves undefined are skipped, not added.
			if (font != null){
				// FontUIResource is tested before Font because it is a subclass. Keeping it a
				// UIResource lets a later look and feel switch replace it. Only the size changes;
				// name and style are kept.
				if (font instanceof FontUIResource) {
					FontUIResource oldFont = (FontUIResource) font;
						FontUIResource newFont = new FontUIResource(
							oldFont.getName(),
							oldFont.getStyle(),
							fontSize);
							UIManager.put(key,newFont);
				} else if (font instanceof Font) {
					Font oldFont = (Font) font;
					Font newFont = new Font(
						oldFont.getName(),
						oldFont.getStyle(),
						fontSize);
						UIManager.put(key,newFont);
				}
			}
		}
		
	}
	
	/**
	 * Sets the font of all UIManager components based on the input java.awt.Font.
	 * 
	 * @param font the new Font
	 **/
	public static void setLookAndFeelFont( Font font ) {
		// Every key gets the same Font instance, whether or not the look and feel defined it.
		for (int i=0; i<resourceNames.length; i++){
			String key = new StringBuffer(resourceNames[i]).append(".font").toString();
			UIManager.put(key,font);
		}
	}
	
	/**
	 * Sets the background color of all UIManager components based on the input java.awt.Color.
	 * 
	 * @param color the new background Color
	 **/
	public static void setLookAndFeelBackground( Color color ) {
		for (int i=0; i<resourceNames.length; i++){
			String key = new StringBuffer(resourceNames[i]).append(".background").toString();
			UIManager.put(key,color);
		}
		// These un-prefixed keys are the shared defaults that some look and feels draw from.
		UIManager.put(new String("activeCaption"), color);
		UIManager.put(new String("background"), color);
		UIManager.put(new String("controlDkShadow"), color);
		UIManager.put(new String("controlHighlight"), color);
		UIManager.put(new String("controlLHighlight"), color);
		UIManager.put(new String("controlShadow"), color);
		UIManager.put(new String("controlText"), color);
		
	}
	
	/**
	 * Sets the foreground color of all UIManager components based on the input java.awt.Color.
	 * 
	 * @param color the new foreground Color
	 **/
	public static void setLookAndFeelForeground( Color color ) {
		// Sets three keys per prefix, such as "Button.foreground", "Button.caretForeground" and
		// "Button.focus".
		for (int i=0; i<resourceNames.length; i++){
			String name = resourceNames[i];
			String key = new StringBuffer(name).append(".foreground").toString();
			UIManager.put(key,color);
			key = new StringBuffer(name).append(".caretForeground").toString();
			UIManager.put(key,color);
			key = new StringBuffer(name).append(".focus").toString();
			UIManager.put(key,color);
		}
		
		// remove the combo box padding
		Insets insets = new Insets(0,0,0,0);
		
		Insets old;
		old = (Insets) UIManager.get("ComboBox.contentMargins");
		// Combo box padding is reset to zero insets each time the foreground is set.
		UIManager.put("ComboBox.padding", insets);
		Insets newIns = (Insets) UIManager.get("ComboBox.padding");
	}
	
	/**
	 * Sets the backgroundSelected color of all UIManager components based on the input java.awt.Color.
	 * 
	 * @param color the new backgroundSelected Color
	 **/
	public static void setLookAndFeelSelectionBackground( Color color ) {
		for (int i=0; i<resourceNames.length; i++){
			String key = new StringBuffer(resourceNames[i]).append(".selectionBackground").toString();
			UIManager.put(key,color);
		}
	}
	
	/**
	 * Sets the foregroundSelected color of all UIManager components based on the input java.awt.Color.
	 * 
	 * @param color the new foregroundSelected Color
	 **/
	public static void setLookAndFeelSelectionForeground( Color color ) {
		for (int i=0; i<resourceNames.length; i++){
			String key = new StringBuffer(resourceNames[i]).append(".selectionForeground").toString();
			UIManager.put(key,color);
		}
	}
	
	
}// end of class
