package com.pribezo.enterpriseGateway.programming;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class ProgrammingApplication extends ApplicationPanel implements ActionListener, PropertyListener, MouseListener {

    /* Omni Demo panel  */

    private JButton omniWordButton;
    private JButton omniBlockButton;
    private JButton omniBlastButton;

    private JLabel omniWordDataLabel;
    private JLabel omniBlockDataLabel;
    private JLabel omniBlastDataLabel;

    private JLabel omniWordResultsLabel; /* displays the results of the operation */
    private JLabel omniBlockResultsLabel;
    private JLabel omniBlastResultsLabel;

    private JTextArea omniTaglistTextArea;
    private JButton omniTaglistButton;

    /* Tag Ops Demo panel  */
    private JLabel opsRateLabel;
    private JLabel opsResultsTagsLabel;
    private JLabel opsResultsTimeLabel;
    private TagOpsTagTable opsTagTable;

    private JButton opsButton;

    private TagopsControl[] tagopsControls = new TagopsControl[8];

   /*******************************************************************/
   private AlienClass1Reader reader;
   private int epcDisplayMode;
   private Font coolFont;
   private DecimalFormat bigNumFormatter = new DecimalFormat("#,###");
   

   private static class opsPopupListener extends MouseAdapter {

	   final ProgrammingApplication owner;
	   
	    private opsPopupListener(ProgrammingApplication application) {
			super();
			owner = application;
	    }
	    
	    public void mousePressed(MouseEvent e) {
	        owner.showOpsPopup(e);
	    }

	    public void mouseReleased(MouseEvent e) {
	        owner.showOpsPopup(e);
	    }
   }
   
	   /**************************************************
     * Builds the omni write demo panel: a title on top, the
     * blast/block/word buttons with their result labels in a
     * gridbag in the center, and a refreshable tag list on the right.
     ***************************************************/
    public JComponent createOmniDemoPanel() {
    	
        final Dimension btnMinSize = new Dimension(209, 130);
        final Dimension btnPrefSize = new Dimension(252, 164);
        
        JPanel omniPanel = new JPanel(new BorderLayout(0, 0));

        JLabel omniWriteLabel = new JLabel(Messages.getString("ProgrammingApplication.OmniWriteLabelHTML"));
        omniWriteLabel.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 72));
        omniWriteLabel.setForeground(PropertyPanel.foregroundColor);
        omniWriteLabel.setHorizontalAlignment(SwingConstants.CENTER);
        omniPanel.add(omniWriteLabel, BorderLayout.NORTH);

       /**************************************************
        * Gridbag panel to control buttons & labels
        ***************************************************/
       JPanel omniTestPanel = new JPanel();
       omniPanel.add(omniTestPanel, BorderLayout.CENTER);
       omniTestPanel.setLayout(new GridBagLayout());
       final Insets normalInset = new Insets(5,5,5,5);
       final Insets leftIndentInset = new Insets(5,25,5,5);
       GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,
    		   GridBagConstraints.NONE,normalInset,0,0); 

       // sizing weights and fill modes for the button and label columns
       final double weightButton = 0.5;
       final double weightLabel = 0.5;
       final int fillButton = GridBagConstraints.NONE;
       final int fillLabel = GridBagConstraints.BOTH;

       /* first row, button column */
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.weightx = weightButton;
       gbc.fill = fillButton;
       gbc.insets = normalInset;

       /*****************************
        * OMNI BLAST button & labels
        *****************************/
       omniBlastButton = new JButton(Messages.getString("ProgrammingApplication.Button.Omni.BlastH4"));
       omniBlastButton.addActionListener(this);
       omniBlastButton.setFont(PropertyPanel.hugeFont);
       omniBlastButton.setForeground(Color.yellow);
       omniBlastButton.setMinimumSize(btnMinSize);
       omniBlastButton.setPreferredSize(btnPrefSize);
       omniBlastButton.setSize(btnPrefSize);
       try {
           ImageIcon icn1 = new ImageIcon(ImageIO.read(getClass().getResource("icons/blast1.jpg")));
           ImageIcon icn2 = new ImageIcon(ImageIO.read(getClass().getResource("icons/blast2.jpg")));
           omniBlastButton.setIcon(icn1);
           omniBlastButton.setPressedIcon(icn2);
           omniBlastButton.setIconTextGap(0);
           omniBlastButton.setHorizontalTextPosition(SwingConstants.CENTER);
       }
       catch(Exception e) {
           System.err.println(e.getMessage());
       }
       omniTestPanel.add(omniBlastButton, gbc);

       omniBlastDataLabel = new JLabel(formatOmniData(0, 0));
       omniBlastDataLabel.setFont(PropertyPanel.largeFont);
       omniBlastDataLabel.setForeground(PropertyPanel.foregroundColor);

       omniBlastResultsLabel = new JLabel(formatOmniResults(0, 0));
       omniBlastResultsLabel.setFont(PropertyPanel.hugeFont);
       omniBlastResultsLabel.setForeground(Color.green);
       omniBlastResultsLabel.setVisible(true);

       JPanel omniBlastResultsPanel = new JPanel();
       omniBlastResultsPanel.setLayout(new BoxLayout(omniBlastResultsPanel, BoxLayout.PAGE_AXIS));
       omniBlastResultsPanel.add(omniBlastDataLabel);
       omniBlastResultsPanel.add(omniBlastResultsLabel);

       gbc.gridx++;
       gbc.weightx = weightLabel;
       gbc.fill = fillLabel;
       gbc.insets = leftIndentInset;
       omniTestPanel.add(omniBlastResultsPanel, gbc);

       /*****************************
        * OMNI BLOCK button & labels
        *****************************/
       gbc.gridx = 0;
       gbc.gridy++;
       gbc.weightx = weightButton;
       gbc.fill = fillButton;
       gbc.insets = normalInset;

       omniBlockButton = new JButton(Messages.getString("ProgrammingApplication.Button.Omni.Block"));
       omniBlockButton.addActionListener(this);
       omniBlockButton.setFont(PropertyPanel.hugeFont);
       omniBlockButton.setForeground(Color.yellow);
       omniBlockButton.setMinimumSize(btnMinSize);
       omniBlockButton.setPreferredSize(btnPrefSize);
       omniBlockButton.setSize(btnPrefSize);
       try {
           ImageIcon icn1 = new ImageIcon(ImageIO.read(getClass().getResource("icons/bricks_block.jpg")));
           ImageIcon icn2 = new ImageIcon(ImageIO.read(getClass().getResource("icons/bricks_block_gray.jpg")));
           omniBlockButton.setIcon(icn1);
           omniBlockButton.setPressedIcon(icn2);
           omniBlockButton.setIconTextGap(0);
           omniBlockButton.setHorizontalTextPosition(SwingConstants.CENTER);
           omniBlockButton.setVerticalTextPosition(SwingConstants.BOTTOM);
       }
       catch(Exception e) {
           System.err.println(e.getMessage());
       }
       omniTestPanel.add(omniBlockButton, gbc);

       omniBlockDataLabel = new JLabel(formatOmniData(0, 0));
       omniBlockDataLabel.setFont(PropertyPanel.largeFont);
       omniBlockDataLabel.setForeground(PropertyPanel.foregroundColor);

       omniBlockResultsLabel = new JLabel(formatOmniResults(0, 0));
       omniBlockResultsLabel.setFont(PropertyPanel.hugeFont);
       omniBlockResultsLabel.setForeground(Color.green);

       JPanel omniBlockResultsPanel = new JPanel();
       omniBlockResultsPanel.setLayout(new BoxLayout(omniBlockResultsPanel, BoxLayout.PAGE_AXIS));
       omniBlockResultsPanel.add(omniBlockDataLabel);
       omniBlockResultsPanel.add(omniBlockResultsLabel);

       gbc.gridx++;
       gbc.weightx = weightLabel;
       gbc.fill = fillLabel;
       gbc.insets = leftIndentInset;
       omniTestPanel.add(omniBlockResultsPanel, gbc);
       
      /********************************
       * OMNI WORD button & labels
       ********************************/
       gbc.gridx = 0;
       gbc.gridy++;
       gbc.weightx = weightButton;
       gbc.fill = fillButton;
       gbc.insets = normalInset;

       omniWordButton = new JButton(Messages.getString("ProgrammingApplication.Button.Omni.Word"));
       omniWordButton.addActionListener(this);
       omniWordButton.setFont(PropertyPanel.hugeFont);
       omniWordButton.setForeground(Color.yellow);
       omniWordButton.setMinimumSize(btnMinSize);
       omniWordButton.setSize(btnPrefSize);
       omniWordButton.setPreferredSize(btnPrefSize);
       try {
           ImageIcon icn1 = new ImageIcon(ImageIO.read(getClass().getResource("icons/bricks_word.jpg")));
           ImageIcon icn2 = new ImageIcon(ImageIO.read(getClass().getResource("icons/bricks_word_gray.jpg")));
           omniWordButton.setIcon(icn1);
           omniWordButton.setPressedIcon(icn2);
           omniWordButton.setIconTextGap(0);
           omniWordButton.setHorizontalTextPosition(SwingConstants.CENTER);
           omniWordButton.setVerticalTextPosition(SwingConstants.BOTTOM);
       }
       catch(Exception e) {
           System.err.println(e.getMessage());
       }
       omniTestPanel.add(omniWordButton, gbc);

       omniWordDataLabel = new JLabel(formatOmniData(0, 0));
       omniWordDataLabel.setFont(PropertyPanel.largeFont);
       omniWordDataLabel.setForeground(PropertyPanel.foregroundColor);

       omniWordResultsLabel = new JLabel(formatOmniResults(0, 0));
       omniWordResultsLabel.setFont(PropertyPanel.hugeFont);
       omniWordResultsLabel.setForeground(Color.green);

       JPanel omniWordResultsPanel = new JPanel();
       omniWordResultsPanel.setLayout(new BoxLayout(omniWordResultsPanel, BoxLayout.PAGE_AXIS));
       omniWordResultsPanel.add(omniWordDataLabel);
       omniWordResultsPanel.add(omniWordResultsLabel);

       gbc.gridx++;
       gbc.weightx = weightLabel;
       gbc.fill = fillLabel;
       gbc.insets = leftIndentInset;
       omniTestPanel.add(omniWordResultsPanel, gbc);

       /*
        * Create a refresh button and a textarea for the omni panel
        */
       JPanel taglistPanel = new JPanel();
       taglistPanel.setLayout(new BoxLayout(taglistPanel, BoxLayout.PAGE_AXIS));
       taglistPanel.add(Box.createGlue());

       omniTaglistButton = new JButton(Messages.getString("ProgrammingApplication.Button.Omni.RefreshTaglist"));
       omniTaglistButton.addActionListener(this);
       omniTaglistButton.setFont(PropertyPanel.largeFont);
       omniTaglistButton.setAlignmentX(Component.CENTER_ALIGNMENT);
       omniTaglistButton.setMaximumSize(new Dimension(999, 999));
       taglistPanel.add(omniTaglistButton);

       omniTaglistTextArea = new JTextArea();
       omniTaglistTextArea.setFont(PropertyPanel.smallMonoFont);

       JScrollPane omniTaglistScroller =
    	   new JScrollPane(omniTaglistTextArea,
    			   ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
    			   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
       omniTaglistScroller.setAlignmentX(Component.CENTER_ALIGNMENT);
       omniTaglistScroller.setPreferredSize(new Dimension(300, 700));
       taglistPanel.add(omniTaglistScroller);
       taglistPanel.add(Box.createGlue());
       omniPanel.add(taglistPanel, BorderLayout.EAST);

       return omniPanel;
    }

    private void displayOpsResults(long time, int numTags) {
    	opsRateLabel.setText(time > 0 ? bigNumFormatter.format(numTags * 60000 / time) : "--");
    	opsResultsTagsLabel.setText(numTags > 0 ? bigNumFormatter.format(numTags) : "--");
		opsResultsTimeLabel.setText(time > 0 ? bigNumFormatter.format(time) : "---");
    }
    
    private void displayOpsResults(String message) {
    	displayOpsResults(0, 0);
		opsResultsTagsLabel.setText(message);
    }

    private JPanel createOpsDemoPanel() {

    	JPanel opsDemoPanel = new JPanel(new BorderLayout(0, 0));
    	
        Box topBox = Box.createHorizontalBox();
        opsDemoPanel.add(topBox, BorderLayout.NORTH);

    	Box opsResultsBox = Box.createVerticalBox();
    	topBox.add(opsResultsBox);
    	opsResultsBox.add(Box.createVerticalGlue());

    	opsButton = new JButton(Messages.getString("ProgrammingApplication.Button.TagOpsGo"));
    	opsButton.addActionListener(this);
    	opsButton.setFont(PropertyPanel.largeFont);
    	opsButton.setForeground(Color.black);
    	opsButton.setBackground(Color.green);
    	opsButton.setHorizontalAlignment(SwingConstants.CENTER);
    	opsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
    	opsButton.setPreferredSize(new Dimension(120, 60));
    	opsButton.setMaximumSize(new Dimension(120, 60));
    	opsResultsBox.add(opsButton);
    	opsResultsBox.add(Box.createVerticalGlue());

    	opsResultsTagsLabel = new JLabel("--");
    	opsResultsTagsLabel.setFont(PropertyPanel.largeFont);
    	opsResultsTagsLabel.setForeground(new Color(104, 153, 255));
    	opsResultsTagsLabel.setAlignmentY(1.0f);
    	JLabel opsResultsTagsUnitsLabel = new JLabel(Messages.getString("ProgrammingApplication.OpsResultsTags"));
    	opsResultsTagsUnitsLabel.setFont(PropertyPanel.mediumFont);
    	opsResultsTagsUnitsLabel.setForeground(PropertyPanel.foregroundColor);
    	opsResultsTagsUnitsLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
    	opsResultsTagsUnitsLabel.setAlignmentY(1.0f);
    	Box opsTagsBox = Box.createHorizontalBox();
    	opsTagsBox.add(Box.createHorizontalStrut(10));
    	opsTagsBox.add(opsResultsTagsLabel);
    	opsTagsBox.add(opsResultsTagsUnitsLabel);
    	opsTagsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    	opsTagsBox.setMaximumSize(new Dimension(200, 20));
    	opsResultsBox.add(opsTagsBox);

    	opsResultsTimeLabel = new JLabel("--");
    	opsResultsTimeLabel.setFont(PropertyPanel.largeFont);
    	opsResultsTimeLabel.setForeground(new Color(0xcc0000));
    	opsResultsTimeLabel.setAlignmentY(1.0f);
    	JLabel opsResultsEndUnitsLabel = new JLabel(Messages.getString("ProgrammingApplication.OpsResults.msec"));
    	opsResultsEndUnitsLabel.setFont(PropertyPanel.mediumFont);
    	opsResultsEndUnitsLabel.setForeground(PropertyPanel.foregroundColor);
    	opsResultsEndUnitsLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
    	opsResultsEndUnitsLabel.setAlignmentY(1.0f);
    	Box opsResultsTimeBox = Box.createHorizontalBox();
    	opsResultsTimeBox.add(Box.createHorizontalStrut(10));
    	opsResultsTimeBox.add(opsResultsTimeLabel);
    	opsResultsTimeBox.add(opsResultsEndUnitsLabel);
    	opsResultsTimeBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    	opsResultsTimeBox.setMaximumSize(new Dimension(200, 20));
    	opsResultsBox.add(opsResultsTimeBox);

    	opsRateLabel = new JLabel("--");
    	opsRateLabel.setFont(coolFont);
    	opsRateLabel.setForeground(Color.green);
    	opsRateLabel.setAlignmentY(1.0f);
    	opsRateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    	JLabel opsRateUnitsLabel = new JLabel(Messages.getString("ProgrammingApplication.OpsResults.tpm"));
    	opsRateUnitsLabel.setFont(PropertyPanel.mediumFont);
    	opsRateUnitsLabel.setForeground(PropertyPanel.foregroundColor);
    	opsRateUnitsLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 3, 0));
    	opsRateUnitsLabel.setAlignmentY(1.0f);
    	opsRateUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
    	Box opsRateBox = Box.createHorizontalBox();
    	opsRateBox.add(Box.createHorizontalStrut(10));
    	opsRateBox.add(opsRateLabel);
    	opsRateBox.add(opsRateUnitsLabel);
    	opsRateBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    	opsRateBox.setMaximumSize(new Dimension(200, 20));
    	opsResultsBox.add(opsRateBox);

    	displayOpsResults(0, 0);

    	/*
    	 * Actual Tagops
    	 */
    	opsResultsBox.add(Box.createVerticalGlue());

    	Box tagopsBox = Box.createVerticalBox();
    	topBox.add(tagopsBox);

    	// small gap above the tagops controls
    	tagopsBox.add(Box.createVerticalStrut(3));

    	for (int i = 0; i < tagopsControls.length; ++i) {
    		tagopsControls[i] = new TagopsControl(i + 1, "G2Read");
    		tagopsControls[i].setEnabled(false);
    		tagopsBox.add(tagopsControls[i]);
    	}

    	topBox.add(Box.createHorizontalGlue());
    	topBox.add(Box.createHorizontalGlue());
    	
    	opsTagTable = new TagOpsTagTable();
    	opsTagTable.setBorder(PropertyPanel.createTitledBorder(Messages.getString("ProgrammingApplication.TagOpsResults")));
    	opsTagTable.setEPCDisplayMode(epcDisplayMode);
    	opsTagTable.setDetailsEnabled(false);
    	opsTagTable.setGraphicPersistEnabled(false);
    	opsTagTable.table.addMouseListener(new opsPopupListener(this));
    	opsDemoPanel.add(opsTagTable, BorderLayout.CENTER);

    	return opsDemoPanel;
    }
    
    private void configureTagOpsControls() {
        for (int i = 0; i < tagopsControls.length; ++i) {
            try {
                String ops = reader.getAcquireG2Ops(i + 1);
                tagopsControls[i].configureControlForReaderOps(ops);
            } catch (AlienReaderException e) {
                e.printStackTrace();
            }
        }
    }
    
}
