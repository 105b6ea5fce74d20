/*
 * Each model element is a GUILabel whose name is the image's full path, and that name is the key.
 * getImageFilenames() reads the paths back from it, and addImages() uses those paths to skip
 * duplicates. Add and Remove change the model and then clear the saved flag unless it is managed
 * externally. Save only forwards an event. The flag changes only through setSaved(), which also
 * enables Save while there are unsaved changes. The chooser's start directory is shared by every
 * ImageList.
 */
package com.pribezo.enterpriseGateway.tagCollections;

import com.pribezo.core.swing.GUILabel;
import com.pribezo.core.util.Preferences;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A list of image thumbnails (GUILabels named by their file path, newest on top) with Add, Remove and
 * Save buttons. Save sends the action listener an ActionEvent whose source is this list. Add and Remove
 * leave changes unsaved, unless the save button is managed externally (then only setSaved does).
 */
public class ImageList extends JPanel implements ActionListener {

   /**
    * Longest side of a thumbnail in pixels; larger images are scaled down to it, keeping their
    * proportions.
    */
   private int thumbSize;
   private DefaultListModel<GUILabel> model = new DefaultListModel<GUILabel>();
   private JList<GUILabel> list = new JList<GUILabel>(model);
   private JButton addButton = new JButton("Add...");
   private JButton removeButton = new JButton("Remove");
   private JButton saveButton = new JButton("Save");
   private ActionListener actionListener;
   private boolean isSaved = true;
   private boolean isSaveButtonManagedExternally;
   /**
    * Null until a first Add is approved; until then the chooser opens in the DataDirectory
    * preference.
    */
   private static String directory;  // where Add last chose images

   public ImageList(int thumbSize) {
      this.thumbSize = thumbSize;
      setLayout(new BorderLayout(5,5));
      list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
      // With HORIZONTAL_WRAP, -1 lets the list fit as many cells in a row as its width allows.
      list.setVisibleRowCount(-1);
      // The model's own label is the cell, only recoloured for selection, so its icon and text
      // come from addImages().
      list.setCellRenderer((l, label, index, selected, focus) -> {
         label.setOpaque(true);
         label.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
         label.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
         return label;
      });
      // Remove stays enabled exactly while something is selected.
      list.addListSelectionListener(e -> removeButton.setEnabled(!list.isSelectionEmpty()));
      add(new JScrollPane(list), BorderLayout.CENTER);

      JPanel buttons = new JPanel(new GridLayout(1,0,5,5));
      for (JButton b : new JButton[] {addButton, removeButton, saveButton}) {
         b.addActionListener(this);
         buttons.add(b);
      }
      add(buttons, BorderLayout.SOUTH);
      removeButton.setEnabled(false);
      saveButton.setEnabled(false);
   }

   public JList getList() {
      return list;
   }

   public void setActionListener(ActionListener listener) {
      actionListener = listener;
   }

   /** Empties the list (only the images, not the panel). */
   public void removeAll() {
      // Overrides JPanel.removeAll(): it empties the list but keeps the scroll pane and buttons,
      // and leaves the saved flag as it is.
      model.clear();
   }

   /** Puts each image (a file path) on top of the list; paths already there are skipped. */
   public void addImages(Vector filenames) {
      // Every element must be a String; any other element throws a ClassCastException.
      for (Object o : filenames) {
         String filename = (String)o;
         // The paths are read again for each file, so a path repeated within one call is also
         // skipped.
         if (Arrays.asList(getImageFilenames()).contains(filename)) continue;
         GUILabel label = new GUILabel(new File(filename).getName());
         label.setName(filename);
         label.setToolTipText(filename);
         label.setHorizontalTextPosition(JLabel.CENTER);
         label.setVerticalTextPosition(JLabel.BOTTOM);
         // When no image comes back, the label shows only its file name.
         Image image = TagCollectionManager.getImage(this, filename, true);
         if (image != null) {
            ImageIcon icon = new ImageIcon(image);
            int max = Math.max(icon.getIconWidth(), icon.getIconHeight());
            if (max > thumbSize) {
               // For example, a 400x200 image with thumbSize 100 gives max 400 and becomes 100x50.
               // Images no larger than thumbSize keep their size.
               icon = new ImageIcon(image.getScaledInstance(icon.getIconWidth()*thumbSize/max, icon.getIconHeight()*thumbSize/max, Image.SCALE_SMOOTH));
            }
            label.setIcon(icon);
         }
         // Each label is inserted at the top, so one batch ends up in reverse order.
         model.add(0, label);
      }
   }

   /** The file paths of the images, top first. */
   public String[] getImageFilenames() {
      String[] filenames = new String[model.size()];
      for (int i = 0;i < filenames.length;i++) {
         filenames[i] = model.get(i).getName();
      }
      return filenames;
   }

   public void setSaved(boolean isSaved) {
      this.isSaved = isSaved;
      saveButton.setEnabled(!isSaved);
   }

   public boolean isSaved() {
      return isSaved;
   }

   public void setSaveButtonManagedExternally(boolean isManaged) {
      isSaveButtonManagedExternally = isManaged;
   }

   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == addButton) {
         JFileChooser chooser = new JFileChooser(directory != null ? directory : Preferences.get("DataDirectory", TagCollectionWizardApplication.DEFAULT_DATA_DIRECTORY));
         chooser.setMultiSelectionEnabled(true);
         chooser.setFileFilter(new FileNameExtensionFilter("Images", "gif", "jpg", "jpeg", "png", "bmp"));
         if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
         Vector<String> filenames = new Vector<String>();
         for (File file : chooser.getSelectedFiles()) {
            // Directories and missing entries are dropped.
            if (file.isFile()) filenames.add(file.getAbsolutePath());
         }
         // Only an approved choice updates the directory; a cancel has already returned.
         directory = chooser.getCurrentDirectory().getPath();
         addImages(filenames);
      } else if (e.getSource() == removeButton) {
         for (GUILabel label : list.getSelectedValuesList()) {
            model.removeElement(label);
         }
      } else if (e.getSource() == saveButton) {
         if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Save"));
         // Returning here keeps Save itself from marking the list unsaved.
         return;
      }
      // Reached after an approved Add, even if every chosen path was already listed, and after
      // Remove.
      if (!isSaveButtonManagedExternally) setSaved(false);
   }
}
