package com.pribezo.enterpriseGateway.tagCollections;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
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
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This layer will display a list of the tag collections that are found in the
 * application data directory.  This will allow the user to create or delete
 * a tag collection.
 */
public class TagCollectionListLayer extends AbstractWizardLayer
                                    implements ActionListener, ListSelectionListener {

   //====================
   // Instance Variables

   private JList list;
   private JButton createButton;
   private JButton deleteButton;

   //=============
   // Constructor

   public TagCollectionListLayer() {

      //---------------------
      // Initialize window

      setTitle(Messages.getString("TagCollectionListLayer.Title")); //$NON-NLS-1$
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(20,50,20,50));

      StringBuffer tmp = new StringBuffer("<html>"); //$NON-NLS-1$
      tmp.append(Messages.getString("TagCollectionListLayer.InstructionsHTML")); //$NON-NLS-1$
      JLabel label = new JLabel(tmp.toString(), JLabel.CENTER);
      add(label, BorderLayout.NORTH);
      add(createOptions(), BorderLayout.CENTER);

   }


   /**
    * Create the options that are displayed in the center of the screen.
    */
   private Component createOptions() {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout(40,40));
      panel.setBorder(BorderFactory.createEmptyBorder(50,50,50,50));

      //-------------------------
      // Create the list of data collections

      list = new JList();
      list.addListSelectionListener(this);

      JScrollPane sp = new JScrollPane(list);
      panel.add(sp, BorderLayout.CENTER);

      //----------------------
      // Create the buttons for creating/deleting the tag collection

      JPanel p2 = new JPanel();
      p2.setLayout(new BorderLayout());
      panel.add(p2, BorderLayout.EAST);

      JPanel p3 = new JPanel();
      p3.setLayout(new GridLayout(0,1,20,20));
      p2.add(p3, BorderLayout.NORTH);

      //---------------------------
      // Create the createButton

      createButton = new JButton(Messages.getString("TagCollectionListLayer.Button.CreateCollection")); //$NON-NLS-1$
      createButton.addActionListener(this);
      p3.add(createButton);

      //---------------------------
      // Create the deleteButton

      deleteButton = new JButton(Messages.getString("TagCollectionListLayer.Button.DeleteCollection")); //$NON-NLS-1$
      deleteButton.addActionListener(this);
      // Disabled until a row is selected; valueChanged turns it on and off with the selection.
      deleteButton.setEnabled(false);
      p3.add(deleteButton);

      //---------------------------
      // Set the text of the Next button

      setNextButtonText(Messages.getString("TagCollectionListLayer.Button.EditCollection")); //$NON-NLS-1$

      return panel;
   }


   /**
    * Method should be called before the layer is visible.  It allows the
    * layer to initialize data from the outside application.
    */
   public void displayLayer() {

      //------------------------
      // Load all the tag collections into the data list

      Vector v = new Vector();
      for (int i = 0;i < TagCollectionManager.getTagCollectionCount();i++) {
         v.addElement(TagCollectionManager.getTagCollection(i));
      }
      // Replacing the data clears the list selection, which runs valueChanged with nothing
      // selected. That path leaves the manager's selected collection unchanged, so it can still be
      // restored below.
      list.setListData(v);

      //-----------------------------
      // Restore any previous selected data

      if (TagCollectionManager.getSelectedTagCollection() != null) {
         // Matches by equals() and scrolls the restored row into view.
         list.setSelectedValue(TagCollectionManager.getSelectedTagCollection(),true);
      }

      //-----------------------------
      // Layout the tree

      Utilities.layoutTree(list);
   }


   /**
    * Event handler for the list.  When a new tag collection is selected, make
    * it the selected tag collection of the manager.
    */
   public void valueChanged(ListSelectionEvent e) {
      // Skips intermediate events while the selection is still changing, so resources are unloaded
      // once per final selection.
      if (e.getValueIsAdjusting()) return;

      //-----------------------------
      // Enable/Disable the buttons based on the item selected

      deleteButton.setEnabled(!list.isSelectionEmpty());
      if (list.isSelectionEmpty()) {
         // There is no next layer while nothing is selected.
         setNextLayerClassName(null);
      } else {
         setNextLayerClassName("com.pribezo.enterpriseGateway.tagCollections.TagCollectionEditLayer"); //$NON-NLS-1$
      }

      //-----------------------------
      // Get the currently selected tag collection

      TagCollection tagCollection = (TagCollection)list.getSelectedValue();

      //-----------------------------
      // Clear all previously created tag collection resources

      TagCollectionManager.unloadResources();

      //-----------------------------
      // Select the tag collection in the manager

      if (tagCollection != null) {
         // The manager selects by name, taken from the collection's toString().
         TagCollectionManager.setSelectedTagCollectionName(tagCollection.toString());
      }
      fireActionEvent();
   }


   /**
    * Button event handler.
    */
   public void actionPerformed(ActionEvent e) {
      // The busy cursor covers both the button action and the list reload below.
      Utilities.setMouseBusy(this);
      if (e.getSource() == createButton) {
         createCollection();
      }

      if (e.getSource() == deleteButton) {
         deleteCollection();
      }
      // Reloads the list after either button so the new or removed collection is reflected and the
      // previous selection is restored.
      displayLayer();
      Utilities.setMouseNormal(this);
   }


   /**
    * Create a new tag collection file.
    */
   public void createCollection() {

      //-----------------------------
      // Get the name of the pathname we are going to use to create
      // the collection name.

      String pathname = Preferences.get("DataDirectory",TagCollectionWizardApplication.DEFAULT_DATA_DIRECTORY); //$NON-NLS-1$
      // list() gives null when the directory is missing or unreadable. Treating that as empty
      // makes the first number, 1, free.
      String[] contents = (new File(pathname)).list();
      if (contents == null) {
         contents = new String[0];
      }

      //-----------------------------
      // Create default filenames and names for the collection

      String filename = GatewayUtils.mt;
      String name = GatewayUtils.mt;
      // Tries numbers from 1 upward until the filename is free; e.g. with the default filename
      // plus 1 and 2 already present, it picks 3. found starts at 1 only to enter the loop. The
      // display name takes the same number but is not checked for clashes itself.
      for (int count = 0,found = 1;found > 0;count++) {
         filename = new StringBuffer(Messages.getString("TagCollectionListLayer.DefaultCollectionFilename")).append(count+1).append(".aln").toString(); //$NON-NLS-1$ //$NON-NLS-2$
         name = new StringBuffer(Messages.getString("TagCollectionListLayer.DefaultCollectionName")).append(count+1).toString(); //$NON-NLS-1$

         //-----------------------------
         // Make sure this file does not already exist

         found = 0;
         for (int j = 0;j < contents.length && found == 0;j++) {
            // Names differing only in case count as taken.
            if (contents[j].equalsIgnoreCase(filename)) {
               found = 1;
            }
         }
      }

      //-----------------------------
      // Create the tag collection

      try {
         TagCollection tagCollection = new TagCollection();
         tagCollection.put("NAME",name);                //$NON-NLS-1$
         tagCollection.put("FILENAME",filename);        //$NON-NLS-1$
         tagCollection.put("PATHNAME",pathname);        //$NON-NLS-1$

         TagCollectionWriter tagCollectionWriter = new TagCollectionWriter();
         tagCollectionWriter.writeTagCollection(tagCollection);
         Preferences.set("SelectedTagCollection",name); //$NON-NLS-1$
         TagCollectionWizardApplication.initTagCollectionData(this);

         StringBuffer message = new StringBuffer(Messages.getString("TagCollectionListLayer.Alert.NewCollectionCreated1")); //$NON-NLS-1$
         message.append(Messages.getString("TagCollectionListLayer.Alert.NewCollectionCreated2")); //$NON-NLS-1$
         GUIAlertBox.displayMessage(this,message.toString());
      } catch (Exception e) {
         GUIAlertBox.displayError(this,Messages.getString("TagCollectionListLayer.Alert.WriteTagCollection"),e); //$NON-NLS-1$
         return;
      }
   }


   /**
    * Delete a tag collection.  We really don't delete the file, but rename
    * it with an ".old" extension so the user can retrieve it later for a
    * future use.
    */
   public void deleteCollection() {

      //-----------------------------
      // Get the selected tag collection in the list

      TagCollection tagCollection = (TagCollection)list.getSelectedValue();

      //-----------------------------
      // Display window that lets the user know they are going to delete a tag

      GUIAlertBox alertBox = new GUIAlertBox(Utilities.getParentFrame(this),Messages.getString("TagCollectionListLayer.Alert.Delete.Title")); //$NON-NLS-1$
      alertBox.getOKButton().setText(Messages.getString("TagCollectionListLayer.Alert.Delete.Button")); //$NON-NLS-1$
      alertBox.getCancelButton().setVisible(true);

      // The delete button is enabled only while a row is selected, so a collection is expected
      // here.
      alertBox.addText(new StringBuffer(Messages.getString("TagCollectionListLayer.Alert.Delete.DeleteCollection")).append(tagCollection.toString()).toString()); //$NON-NLS-1$
      alertBox.addText(GatewayUtils.mt);
      alertBox.addText(Messages.getString("TagCollectionListLayer.Alert.Delete.Confirm")); //$NON-NLS-1$

      alertBox.displayWindow(this);
      // Any exit other than the delete button leaves the collection untouched.
      if (!alertBox.getExitButtonText().equals(Messages.getString("TagCollectionListLayer.Alert.Delete.Button"))) { //$NON-NLS-1$
         return;
      }

      //-----------------------------
      // Rename the collection file with an ".old" extension

      try {
         File original = new File((String)tagCollection.get("PATHNAME"),(String)tagCollection.get("FILENAME"));  //$NON-NLS-1$  //$NON-NLS-2$
         // The backup name appends ".old" to the full name, e.g. "/data/C1.aln" becomes
         // "/data/C1.aln.old".
         File dest = new File(new StringBuffer(original.toString()).append(".old").toString()); //$NON-NLS-1$
         // An earlier backup of the same file is removed first, so the newest one takes its place.
         if (dest.exists()) {
            dest.delete();
         }
         original.renameTo(dest);

         GUIAlertBox.displayMessage(this,Messages.getString("TagCollectionListLayer.Alert.TagCollectionDeleted")); //$NON-NLS-1$
         TagCollectionWizardApplication.initTagCollectionData(this);

      } catch (Exception e) {
         GUIAlertBox.displayError(this,Messages.getString("TagCollectionListLayer.Alert.DeleteTagCollection"),e); //$NON-NLS-1$
         return;
      }
   }
}
