/*
 * Shows a two-thumb slider and two numeric fields that set the red and yellow cutoff preferences,
 * keeping red below yellow. createOptions reads the stored cutoffs, clamps them so that 0 <= red <
 * yellow <= 100, writes them back only if clamping changed them, and then builds the slider from
 * those values. Field edits and the defaults button go through actionPerformed, while slider moves
 * go through lowValueChanged and highValueChanged. Each path updates the matching control and
 * writes Preferences at once.
 */
package com.pribezo.enterpriseGateway.preferences;

import com.pribezo.core.swing.GUILabelPanel;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.swing_ext.GUIPreferencePanel;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.DoubleRangeSlider;
import com.pribezo.enterpriseGateway.DoubleRangeSliderListener;
import com.pribezo.enterpriseGateway.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the preferences panel for dialog
 */
public class PreferencesColors
  extends GUIPreferencePanel
  implements ActionListener, DoubleRangeSliderListener {
  
  // Preference keys for the color cutoffs
  public static final String RED_CUTOFF = "RedCutoff"; //$NON-NLS-1$
  
  public static final String YELLOW_CUTOFF = "YellowCutoff"; //$NON-NLS-1$
  
  /**
   * The default cutoffs, red 5 and yellow 20, already satisfy the rule that red stays below
   * yellow.
   */
  public static final int DEFAULT_RED_CUTOFF = 5;
  
  public static final int DEFAULT_YELLOW_CUTOFF = 20;
  
  private GUITextField redField, yellowField;
  
  private JButton defaultButton;
  
  private DoubleRangeSlider colorSlider;
  
  public PreferencesColors() {
    setName(Messages.getString("PreferencesColors.Title")); //$NON-NLS-1$
    
    StringBuffer sb = new StringBuffer();
    
    sb.append(Messages.getString("PreferencesColors.Instructions1")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesColors.Instructions2")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesColors.Instructions3")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesColors.Instructions4")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesColors.Instructions5")); //$NON-NLS-1$
    sb.append(Messages.getString("PreferencesColors.Instructions6")); //$NON-NLS-1$
    setDescription(sb.toString());
    
    getMainPanel().setLayout(new BorderLayout());
    getMainPanel().add(createOptions(), BorderLayout.CENTER);
  }
  
  private Component createOptions() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    
    panel.setBorder(BorderFactory.createEmptyBorder(20, 5, 20, 5));
    
    JPanel subPanel = new JPanel();
    subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.Y_AXIS));
    
    int redValue = Preferences.get(RED_CUTOFF, DEFAULT_RED_CUTOFF);
    int yellowValue = Preferences.get(YELLOW_CUTOFF, DEFAULT_YELLOW_CUTOFF);
    
    boolean changed = false;
    
    // The order of the checks matters: yellow is first bounded to 1..100, then red is pushed below
    // it, then red is raised to at least 0. For example, stored red 30 and yellow 20 give red 19,
    // and stored yellow 150 gives yellow 100.
    if (yellowValue > 100) {
      yellowValue = 100;
      changed = true;
    }
    
    if (yellowValue < 1) {
      yellowValue = 1;
      changed = true;
    }
    
    if (redValue >= yellowValue) {
      redValue = yellowValue - 1;
      changed = true;
    }
    
    // Since yellow is at least 1 by now, red = yellow - 1 is never negative, so this check only
    // catches a negative stored red.
    if (redValue < 0) {
      redValue = 0;
      changed = true;
    }
    
    // Writes only when a value was clamped, so opening the panel with valid values stores nothing.
    if(changed){
      Preferences.set(RED_CUTOFF, redValue);
      Preferences.set(YELLOW_CUTOFF, yellowValue);
      Preferences.write();
    }
    
    // The slider spans 0 to 100, with the low thumb on red and the high thumb on yellow.
    colorSlider = new DoubleRangeSlider(0, 100, redValue, yellowValue);
    colorSlider.setPreferredSize(new Dimension(100, 30));
    colorSlider.setEnabled(true);
    colorSlider.setSliderListener(this);
    
    subPanel.add(colorSlider);
    
    subPanel.add(new JLabel(" ")); //$NON-NLS-1$
    
    redField = new GUITextField(2);
    // The field ranges alone let red reach 100; the rule that red stays below yellow is applied
    // afterwards in actionPerformed.
    redField.setNumericalRange(0, 100);
    redField.setEnabled(true);
    redField.addActionListener(this);
    redField.setListenForLostFocus(true);
    GUILabelPanel labelPanel =
      new GUILabelPanel(redField, Messages
        .getString("PreferencesColors.RedCutoff"), 200); //$NON-NLS-1$
    
    subPanel.add(labelPanel);
    
    yellowField = new GUITextField(2);
    yellowField.setNumericalRange(1, 100);
    yellowField.setEnabled(true);
    yellowField.addActionListener(this);
    yellowField.setListenForLostFocus(true);
    labelPanel =
      new GUILabelPanel(yellowField, Messages
        .getString("PreferencesColors.YellowCutoff"), 200); //$NON-NLS-1$
    
    subPanel.add(labelPanel);
    
    panel.add(subPanel, BorderLayout.CENTER);
    defaultButton =
      new JButton(Messages.getString("PreferencesColors.Button.RestoreDefaults")); //$NON-NLS-1$
    defaultButton.addActionListener(this);
    
    panel.add(defaultButton, BorderLayout.SOUTH);
    
    return panel;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.pribezo.core.swing_ext.GUIPreferencePanel#displayPreferences(java.lang.Object)
   */
  public void displayPreferences(Object caller) {
    redField.setText(Preferences.get(RED_CUTOFF, DEFAULT_RED_CUTOFF));
    yellowField.setText(Preferences.get(YELLOW_CUTOFF, DEFAULT_YELLOW_CUTOFF));
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event
   * .ActionEvent)
   */
  public void actionPerformed(ActionEvent evt) {
    // Resets the fields and the slider first, so the reads below pick up the defaults and save
    // them.
    if (evt.getSource() == defaultButton) {
      redField.setText(DEFAULT_RED_CUTOFF);
      yellowField.setText(DEFAULT_YELLOW_CUTOFF);
      colorSlider.setLowValue(DEFAULT_RED_CUTOFF);
      colorSlider.setHighValue(DEFAULT_YELLOW_CUTOFF);
    }
    
    int yellow = yellowField.getInteger();
    int red = redField.getInteger();
    
    // A red entry at or above yellow is pulled down to yellow - 1; for example, yellow 20 with red
    // 25 becomes red 19, shown in the field and on the slider.
    if (evt.getSource() == redField) {
      if (red >= yellow) {
        red = yellow - 1;
        redField.setText(red + ""); //$NON-NLS-1$
      }
      
      colorSlider.setLowValue(red);
    }
    
    // A yellow entry at or below red is raised to red + 1; for example, red 5 with yellow 3
    // becomes yellow 6.
    if (evt.getSource() == yellowField) {
      if (yellow <= red) {
        yellow = red + 1;
        yellowField.setText(yellow + ""); //$NON-NLS-1$
      }
      
      colorSlider.setHighValue(yellow);
    }
    
    // Both cutoffs are saved on every event, whichever control fired it.
    Preferences.set(RED_CUTOFF, red);
    Preferences.set(YELLOW_CUTOFF, yellow);
    Preferences.write();
  }

  /*
   * (non-Javadoc)
   * @see com.pribezo.enterpriseGateway.DoubleRangeSliderListener#lowValueChanged(int)
   */
  public void lowValueChanged(int value) {
    // Copies the slider's low value into redField and saves only RED_CUTOFF; no comparison with
    // yellow is made here.
    redField.setText(value);
    Preferences.set(RED_CUTOFF, value);
    Preferences.write();
  }

  public void highValueChanged(int value) {
    // Copies the slider's high value into yellowField and saves only YELLOW_CUTOFF.
    yellowField.setText(value);
    Preferences.set(YELLOW_CUTOFF, value);
    Preferences.write();
  }
}
