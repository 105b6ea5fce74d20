package com.pribezo.enterpriseGateway.tagCollections;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.AbstractWizardLayer;
import com.pribezo.enterpriseTags.tags.TagCollection;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;
import com.pribezo.enterpriseTags.tags.TagCollectionWriter;
import com.pribezo.enterpriseTags.tags.TagInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This layer will display all the images for all the tags in the tag
 * collection.
 */
public class TagCollectionAllImagesLayer extends AbstractWizardLayer
                                         implements ActionListener {

   //====================
   // Instance Variables

   private ImageList imageList;

   //=============
   // Constructor

   public TagCollectionAllImagesLayer() {
      //--------------------
      // Initialize window

      setTitle(Messages.getString("TagCollectionAllImagesLayer.Title")); //$NON-NLS-1$
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(20,50,20,50));

      // The "<html>" prefix makes the JLabel render the instruction text as HTML, which lets the
      // long text wrap instead of running on one line.
      StringBuffer tmp = new StringBuffer("<html>"); //$NON-NLS-1$
      tmp.append(Messages.getString("TagCollectionAllImagesLayer.Instructions1")); //$NON-NLS-1$
      tmp.append(Messages.getString("TagCollectionAllImagesLayer.Instructions2")); //$NON-NLS-1$
      tmp.append(Messages.getString("TagCollectionAllImagesLayer.Instructions3")); //$NON-NLS-1$
      JLabel label = new JLabel(tmp.toString(), JLabel.CENTER);
      add(label, BorderLayout.NORTH);
      add(createOptions(), BorderLayout.CENTER);


      //--------------------------
      // Initialize wizard buttons

      setPreviousLayerClassName(Messages.getString("TagCollectionAllImagesLayer.Instructions4")); //$NON-NLS-1$
      setNextButtonText(Messages.getString("TagCollectionAllImagesLayer.Button.Finish")); //$NON-NLS-1$
   }


   /**
    * Create the options that are displayed in the center of the screen.
    */
   private Component createOptions() {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(20,100,20,100));

      imageList = new ImageList(120);
      imageList.setActionListener(this);
      panel.add(imageList, BorderLayout.CENTER);

      return panel;
   }


   /**
    * Method should be called before the layer is visible.  It allows the
    * layer to initialize data from the outside application.  For this layer,
    * we are going to populate the image list with all the images for all
    * the tags in the current tag collection.
    */
   public void displayLayer() {
      //-----------------------------
      // Get all the tags from the tag collection

      Utilities.setMouseBusy(this);
      // Cleared first so that calling displayLayer again does not add the same images twice.
      imageList.removeAll();
      TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();

      Vector imageFilenameList = new Vector();

      // Walks from the last entry to the first, so the image list shows the collection's entries
      // in reverse order.
      for (int tagIndex = tagCollection.getTagInfoCount()-1;tagIndex >= 0;tagIndex--) {
         TagInfo tagInfo = tagCollection.getTagInfo(tagIndex);
         // Only entries without a TAGID are collection-wide images; entries tied to a tag are left
         // out.
         if (tagInfo.get("TAGID") == null) {        //$NON-NLS-1$

            String imageFilename = (String)tagInfo.get("IMAGE");   //$NON-NLS-1$
            File file = new File(imageFilename);
            String fullFilename = file.toString();
            // Relative IMAGE names are resolved against the collection's PATHNAME, e.g. "a.png"
            // with PATHNAME "/data" becomes "/data/a.png". Absolute names are kept as they are.
            if (!file.isAbsolute()) {
               String pathname = (String)tagCollection.get("PATHNAME"); //$NON-NLS-1$
               fullFilename = (new File(pathname,imageFilename)).toString();
            }

            //------------------------------
            // Add the filename to the image list

            imageFilenameList.addElement(fullFilename);
         }
      }

      //-----------------------------
      // Add the images to the image list

      imageList.addImages(imageFilenameList);

      //---------------------
      // Mark the image list as having no unsaved changes

      imageList.setSaved(true);
      Utilities.setMouseNormal(this);
   }


   /**
    * Event handler for the image list.
    */
   public void actionPerformed(ActionEvent e) {
      // Every action from the image list is written to disk at once, so edits are saved as they
      // happen rather than on Finish.
      if (e.getSource() == imageList) {
         saveChanges();
      }
   }


   /**
    * Save any changes made to the list to the tag collection.
    */
   public void saveChanges() {
      //----------------------
      // Get the current list of files

      String[] filenames = imageList.getImageFilenames();

      //-----------------------------
      // Remove all the images for this tag collection

      TagCollection tagCollection = TagCollectionManager.getSelectedTagCollection();
      // Goes backwards so that removing an entry does not shift the indices still to be visited.
      // Entries with a TAGID are kept, and only image-only entries are replaced.
      for (int tagIndex = tagCollection.getTagInfoCount()-1;tagIndex >= 0;tagIndex--) {
         TagInfo tagInfo = tagCollection.getTagInfo(tagIndex);
         if (tagInfo.get("TAGID") == null) {        //$NON-NLS-1$
            tagCollection.removeTagInfo(tagInfo);
         }
      }

      //-----------------------------
      // Add all the new image filenames to the tag collection

      String pathname = (String)tagCollection.get("PATHNAME"); //$NON-NLS-1$
      // A trailing separator makes the prefix test below match whole directories only, so
      // "/data2/x.png" is not trimmed by "/data". The stripped name also has no leading separator.
      if (!pathname.endsWith(File.separator)) {
         pathname = new StringBuffer(pathname).append(File.separator).toString();
      }

      for (int i = 0;i < filenames.length;i++) {
         String filename = filenames[i];

         //-----------------------------
         // Take out the pathname from the front of the filename

         if (filename.startsWith(pathname)) {
            // Images inside the collection's directory are stored relative to it, e.g.
            // "/data/x.png" becomes "x.png". Images elsewhere keep their full path, and
            // displayLayer resolves both forms back.
            filename = filename.substring(pathname.length());
         }

         //-----------------------------
         // Create another tag in the tag collection

         TagInfo tagInfo = new TagInfo();
         // Only IMAGE is set and there is no TAGID, so the next load and save treat this as an
         // image-only entry.
         tagInfo.put("IMAGE",filename);         //$NON-NLS-1$
         tagCollection.addTagInfo(tagInfo);
      }

      //-----------------------------
      // Save the tag collection

      try {
         TagCollectionWriter tagCollectionWriter = new TagCollectionWriter();
         tagCollectionWriter.writeTagCollection(tagCollection);
         // The list is marked saved only after a successful write. On failure it stays unsaved,
         // and leaving the layer will ask before losing the changes.
         imageList.setSaved(true);
      } catch (Exception e) {
         GUIAlertBox.displayError(this,Messages.getString("TagCollectionAllImagesLayer.Alert.WriteTagCollection"),e); //$NON-NLS-1$
         return;
      }
   }


   /**
    * This method is called before the "finish" button is pressed.
    * This will warn the user if there are any unsaved changes in
    * the image list.
    *
    * @return  true if OK to continue on, false if should stay on this layer
    */
   public boolean exitButtonPressed(JButton button) {
      if (imageList.isSaved()) {
         return true;
      } else {
         GUIAlertBox alertBox = new GUIAlertBox(Utilities.getParentFrame(this),Messages.getString("TagCollectionAllImagesLayer.Alert.LoseChanges.Title")); //$NON-NLS-1$
         alertBox.addText(Messages.getString("TagCollectionAllImagesLayer.Alert.LoseChanges.Question")); //$NON-NLS-1$
         alertBox.getOKButton().setText(Messages.getString("TagCollectionAllImagesLayer.Alert.LoseChanges.Yes")); //$NON-NLS-1$
         alertBox.getCancelButton().setVisible(true);
         alertBox.getCancelButton().setText(Messages.getString("TagCollectionAllImagesLayer.Alert.LoseChanges.No")); //$NON-NLS-1$
         alertBox.displayWindow(this);

         // The choice is read back by button text, so this must use the same message key as the OK
         // button label above.
         if (alertBox.getExitButtonText().equals(Messages.getString("TagCollectionAllImagesLayer.Alert.LoseChanges.Yes"))) { //$NON-NLS-1$
            //-------------------------------------------------------
            // Need to reload the tag collection to unmodify model

            TagCollectionWizardApplication.reloadTagCollectionData(this);
            return true;
         } else {
            return false;
         }
      }
   }
}
