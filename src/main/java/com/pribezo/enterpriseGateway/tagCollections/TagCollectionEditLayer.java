/*
 * Wizard page for renaming the selected tag collection and choosing which image-editing page comes
 * next. The name field and both radio buttons send their events to actionPerformed. A name change
 * goes through setTagCollectionName, which updates the collection and the manager's selected name,
 * writes the collection, stores the name as the selected-collection preference, then refreshes the
 * page through displayLayer. Each radio button sets the next layer's class name and the
 * next-button text. displayLayer reads TagCollectionManager's selected collection, so a collection
 * must be selected before this page is shown.
 */
package com.pribezo.enterpriseGateway.tagCollections;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.GUILabelPanel;
import com.pribezo.core.swing.GUITextField;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseTags.tags.TagCollection;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;
import com.pribezo.enterpriseTags.tags.TagCollectionWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This layer will display options for editing the tag collection.
 */
public class TagCollectionEditLayer extends AbstractWizardLayer
                                    implements ActionListener {
   //====================
   // Instance Variables

   private GUITextField nameField;
   private JRadioButton editSpecificTagImagesButton;
   private JRadioButton editAllTagImagesButton;

   //=============
   // Constructor

   public TagCollectionEditLayer() {

      //---------------------
      // Initialize window

      setTitle(Messages.getString("TagCollectionEditLayer.Title")); //$NON-NLS-1$
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(20,50,20,50));

      StringBuffer tmp = new StringBuffer("<html>"); //$NON-NLS-1$
      tmp.append(Messages.getString("TagCollectionEditLayer.InstructionsHTML1")); //$NON-NLS-1$
      tmp.append("<br><br>"); //$NON-NLS-1$
      tmp.append(Messages.getString("TagCollectionEditLayer.InstructionsHTML2")); //$NON-NLS-1$
      tmp.append("<br><br>"); //$NON-NLS-1$
      tmp.append(Messages.getString("TagCollectionEditLayer.InstructionsHTML3")); //$NON-NLS-1$

      JLabel label = new JLabel(tmp.toString(), JLabel.CENTER);
      add(label, BorderLayout.NORTH);
      add(createOptions(), BorderLayout.CENTER);

      //--------------------------
      // Initialize wizard buttons

      setPreviousLayerClassName("com.pribezo.enterpriseGateway.tagCollections.TagCollectionListLayer"); //$NON-NLS-1$

      // Acts as a click on the specific-tags button, so the next layer and button text match the
      // default selection made in createOptions; this has to run after createOptions, because that
      // is where the button field is assigned.
      actionPerformed(new ActionEvent(editSpecificTagImagesButton,
                                      0,
                                      GatewayUtils.mt));
   }


   /**
    * Create the options that are displayed in the center of the screen.
    */
   private Component createOptions() {
      JPanel panel = new JPanel();
      // Zero rows and one column gives a single column that grows as components are added, each
      // row the same height; the empty label and the two glue boxes therefore serve as spacer rows
      // of that height.
      panel.setLayout(new GridLayout(0, 1));
      panel.setBorder(BorderFactory.createEmptyBorder(20,5,20,5));

      //--------------
      // Edit the name of the collection

      nameField = new GUITextField();
      // Action events from the name field reach actionPerformed, which passes the current text to
      // setTagCollectionName.
      nameField.addActionListener(this);
      nameField.setListenForLostFocus(true);
      panel.add(new GUILabelPanel(nameField,Messages.getString("TagCollectionEditLayer.CollectionName"),150)); //$NON-NLS-1$
      panel.add(new JLabel());

      //----------------
      // Option to edit specific tags images

      ButtonGroup g = new ButtonGroup();
      editSpecificTagImagesButton = new JRadioButton(Messages.getString("TagCollectionEditLayer.Radio.EditImageForSpecificTags")); //$NON-NLS-1$
      // The group makes the two radio buttons mutually exclusive, so exactly one next-layer choice
      // is selected at a time.
      g.add(editSpecificTagImagesButton);
      editSpecificTagImagesButton.addActionListener(this);
      editSpecificTagImagesButton.setSelected(true);
      panel.add(editSpecificTagImagesButton);

      //-------------------------
      // Option to edit all tags images

      editAllTagImagesButton = new JRadioButton(Messages.getString("TagCollectionEditLayer.Radio.EditImagesForAnyTags")); //$NON-NLS-1$
      g.add(editAllTagImagesButton);
      editAllTagImagesButton.addActionListener(this);
      panel.add(editAllTagImagesButton);

      //-------------
      // Glue the rest of the items together

      panel.add(Box.createVerticalGlue());
      panel.add(Box.createVerticalGlue());

      return panel;
   }


   /**
    * Method should be called before the layer is visible.  It allows the
    * layer to initialize data from the outside application.
    */
   public void displayLayer() {
      TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
      // The title is the localized prefix followed by the collection's toString; the same string
      // fills the name field, so the field always shows the current name.
      setTitle(new StringBuffer(Messages.getString("TagCollectionEditLayer.CollectionEditor")).append(tagCollection.toString()).toString()); //$NON-NLS-1$
      nameField.setText(tagCollection.toString());
   }


   /**
    * Event handler for the various gui components.
    */
   public void actionPerformed(ActionEvent e) {
      // These are separate checks rather than an else chain, but any one event's source matches at
      // most one of the three components.
      if (e.getSource() == nameField) {
         setTagCollectionName(nameField.getText());
      }

      // Each radio branch stores the next layer as a fully qualified class name string, sets
      // matching button text, and calls fireActionEvent so this layer's listeners see the change.
      if (e.getSource() == editAllTagImagesButton) {
         setNextLayerClassName("com.pribezo.enterpriseGateway.tagCollections.TagCollectionAllImagesLayer"); //$NON-NLS-1$
         setNextButtonText(Messages.getString("TagCollectionEditLayer.Button.EditAllTagData")); //$NON-NLS-1$
         fireActionEvent();
      }

      if (e.getSource() == editSpecificTagImagesButton) {
         setNextLayerClassName("com.pribezo.enterpriseGateway.tagCollections.TagCollectionSpecificImagesLayer"); //$NON-NLS-1$
         setNextButtonText(Messages.getString("TagCollectionEditLayer.Button.EditSpecificTagData")); //$NON-NLS-1$
         fireActionEvent();
      }
   }



   /**
    * Set the name of the tag collection.
    */
   public void setTagCollectionName(String name) {
      TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
      // The name is changed in the collection and in the manager's selection before the write, so
      // the selection follows the renamed collection; the in-memory change is kept even if the
      // write fails.
      tagCollection.put("NAME",name);                //$NON-NLS-1$
      TagCollectionManager.setSelectedTagCollectionName(name);

      try {
         TagCollectionWriter tagCollectionWriter = new TagCollectionWriter();
         tagCollectionWriter.writeTagCollection(tagCollection);
         // The preference is updated only after writeTagCollection returns without throwing.
         Preferences.set("SelectedTagCollection",name);  //$NON-NLS-1$
      } catch (Exception e) {
         GUIAlertBox.displayError(this,Messages.getString("TagCollectionEditLayer.Alert.WriteTagCollection"),e); //$NON-NLS-1$
      }
      // Refreshes the title and name field from the renamed collection whether or not the write
      // succeeded.
      displayLayer();
      fireActionEvent();
   }
}
