package com.pribezo.enterpriseGateway.programming;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseRFID.util.Converters;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class ProgrammingApplication extends ApplicationPanel
			implements ActionListener, PropertyListener, MouseListener {

	PropertyPanel propertyPanel;

	private JTabbedPane mainPanel;

	private List queuedCommands = Collections.synchronizedList(new ArrayList());


	private JTextArea programEPCField;
    private JComboBox  programEPCDataIncComboBox;
	private JCheckBox incEachByteCheckBox;
	private JCheckBox incSkipLettersCheckBox;


	private JTextArea programUserField;
    private JComboBox  programUserDataIncComboBox;


	private JTextArea programAccessField;

	private JTextArea programKillField;




	private JPopupMenu maskPopupMenu;

	private JMenuItem  maskMenuItem;

	private JMenuItem  useThisDataMenuItem;
	private JMenuItem  hideBlockMenuItem;
	private JMenuItem  permalockBlockMenuItem;


	private JTextArea tagEPCLabel;

	private JLabel accessPwdLabel;

	private JLabel killPwdLabel;

	private JLabel userDataLabel;

    private JLabel  selectedTagsLabel;

	private JList   tagGridList;


	private Timer blurTimer;

	private long randomTimerStartTime;

    private String OPS_CUSTOM_FORMAT = GatewayUtils.mt;





	private JLabel    opsRateLabel;
	private JLabel    opsResultsTagsLabel;
	private JLabel    opsResultsTimeLabel;
	private TagOpsTagTable opsTagTable;
	private JButton   opsButton;
	private TagopsControl[] tagopsControls = new TagopsControl[8];
	private JPopupMenu  opsPopupMenu;
	private JMenuItem   opsMaskSelectedTagItem;
	private JMenuItem   opsClearMaskItem;




	public static final Font smallMonoFont= new Font(GatewayUtils.monosp,Font.BOLD, 12);



	private AlienClass1Reader reader;
	private boolean readerSupportsUserBlockLocks;
	private int epcDisplayMode;
	private boolean isPaused;
	private long lastKeepAliveTime;

	private boolean isEPCValid = false;
	private boolean isUserValid = false;
	private boolean isAccessValid = false;
	private boolean isKillValid   = false;
	private int numBlocks = 0;
	private int numBlocksPerRow = 2;

	private int clickedUserBlock = -1;
	private int permalocks = -1;
	private int readlocks = -1;


	private ApplicationPanel thisPanel;



	private DecimalFormat bigNumFormatter = new DecimalFormat("#,###");



	private void doOpsTagAction(int thisAction) {
		long startTime = 0;
		long stopTime = 0;
		long elapsedTime = 0;
		int numTags  = 0;
		String readerReply = GatewayUtils.mt;

		try {

			switch (thisAction) {
			case 14:

				opsButton.setBackground(new Color(0,102,0));
				opsButton.setEnabled(false);

				for (int i = 0; i < tagopsControls.length; i++) {
					reader.setAcquireG2Ops(tagopsControls[i].toString());
				}

                updateOpsCustomFormat();
                reader.setTagListFormat("Custom");
                reader.setTagListCustomFormat(OPS_CUSTOM_FORMAT);

				Color oldRateColor    = opsRateLabel.getForeground();
				Color oldNumTagsColor = opsResultsTagsLabel.getForeground();
				Color oldTimeColor    = opsResultsTimeLabel.getForeground();
				opsRateLabel.setForeground(oldRateColor.darker().darker());
				opsResultsTagsLabel.setForeground(oldNumTagsColor.darker().darker());
				opsResultsTimeLabel.setForeground(oldTimeColor.darker().darker());
				displayOpsResults(0,0);

				// Shows changing placeholder figures while the reader performs the operations
				randomTimerStartTime = System.currentTimeMillis();
				blurTimer = new Timer(50, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							double rnd = Math.random() * 3000 + 1000;
							String rndStr = bigNumFormatter.format(rnd).replace('1','8');
				            opsRateLabel.setText(rndStr);
							long dt = System.currentTimeMillis() - ProgrammingApplication.this.randomTimerStartTime;
							opsResultsTimeLabel.setText(bigNumFormatter.format(dt));
				        }
					});
				blurTimer.setInitialDelay(0);
				blurTimer.start();



				startTime = System.currentTimeMillis();
				readerReply = reader.doReaderCommand("to");
				stopTime = System.currentTimeMillis();
				elapsedTime = stopTime - startTime;

				Tag[] taglist = TagUtil.decodeCustomTagList(readerReply, OPS_CUSTOM_FORMAT);
				numTags = numSuccessesFromOpsTaglist(taglist);

				opsRateLabel.setForeground(oldRateColor);
				opsResultsTagsLabel.setForeground(oldNumTagsColor);
				opsResultsTimeLabel.setForeground(oldTimeColor);

				blurTimer.stop();
				displayOpsResults(elapsedTime, numTags);

				displayOpsTaglist(taglist);
				break;
			}

		} catch (Exception ex) {
			if (blurTimer != null) {
				blurTimer.stop();
			}
			ex.printStackTrace();
            GUIAlertBox.displayError(thisPanel,Messages.getString("ProgrammingApplication.Alert.PerformTagOp"),ex);
		}
		finally{
            opsButton.setEnabled(true);
            opsButton.setBackground(Color.green);
		}
		configureTagOpsControls();
	}





    public void incrementEPCData(boolean progResult) {
		incrementData(progResult, programEPCField, programEPCDataIncComboBox.getSelectedItem().toString());
	}

    public void incrementUserData(boolean progResult) {
		incrementData(progResult, programUserField, programUserDataIncComboBox.getSelectedItem().toString());
	}

	public void incrementData(boolean progResult, JTextComponent dataField,
			String incCondition) {
		boolean skipLetters = incSkipLettersCheckBox.isVisible() && incSkipLettersCheckBox.isEnabled()
		                      && incSkipLettersCheckBox.isSelected();
		if ((progResult && (incCondition.equalsIgnoreCase(Messages.getString("ProgrammingApplication.Increment.Success")) ||
				            incCondition.equalsIgnoreCase(Messages.getString("ProgrammingApplication.Increment.Always"))))
			|| (!progResult && (incCondition.equalsIgnoreCase(Messages.getString("ProgrammingApplication.Increment.Fail")) ||
					            incCondition.equalsIgnoreCase(Messages.getString("ProgrammingApplication.Increment.Always"))))) {
			byte[] byteArray;
			if (epcDisplayMode == 2)
				byteArray = dataField.getText().getBytes();
			else
				byteArray = Converters.fromHexString(dataField.getText());

			if (incEachByteCheckBox.isVisible() && incEachByteCheckBox.isEnabled() && incEachByteCheckBox.isSelected()) {
				for (int i = (byteArray.length-1); i >= 0; i--) {
					if (!skipLetters) {
						byteArray[i]++;
					} else {
						// Decimal increment of each nibble, skipping hex digits A-F
						int nib1 = (byteArray[i] & 0x0F) + 1;
						int nib2 = (byteArray[i] & 0xF0) >> 4;
						if (nib1 > 9) {
							nib1 = 0;
							nib2++;
						}
						if (nib2 > 9) {
							nib2 = 0;
						}
						byteArray[i] = (byte) ((nib1) + (nib2 << 4));
					}
				}
			} else {
				int carry = 1;
				for (int i = (byteArray.length-1); i >= 0; i--) {
					if (!skipLetters) {
						int value = (byteArray[i] & 0x00FF) + carry;
						if (value > 0xFF) {
							value = 0;
							carry = 1;
						} else {
							carry = 0;
						}
						byteArray[i] = (byte) (value & 0xFF);
					} else {
						int nib1 = (byteArray[i] & 0x0F) + carry;
						int nib2 = (byteArray[i] & 0xF0) >> 4;
						if (nib1 > 9) {
							nib1 = 0;
							nib2++;
						}
						if (nib2 > 9) {
							nib2 = 0;
							carry = 1;
						} else {
							carry = 0;
						}
						byteArray[i] = (byte) (nib1 + (nib2 << 4));
					}
				}
			}

			if (epcDisplayMode == 2)
				dataField.setText(new String(byteArray));
			else
				dataField.setText(Converters.toHexString(byteArray, GatewayUtils.spc, true));
		}
	}




	private boolean populationModeIsSingle() {
		if (mainPanel.getSelectedIndex() == 0) {
			return true;
		}
		return false;
	}

	private boolean panelNeedsButtons() {
	      if (mainPanel.getSelectedIndex() < 2) {
		      return true;
		  }
		  return false;
	}

    public void resume() {
		isPaused = false;
	}

	public void pause() {
		isPaused = true;
		lastKeepAliveTime = System.currentTimeMillis();
	}







	class TagUTID {
		public String utid = GatewayUtils.mt;
		public int bptr = 0;
		public int blen = 0;
		TagUTID() {
		}
		TagUTID(String utid, int bptr, int blen) {
			this.utid = utid;
			this.bptr = bptr;
			this.blen = blen;
		}
	}


	class TagGridElement implements Comparable {
		public TagGridElement(String tagID) {
			this.tagID = tagID;
			this.isProgrammed = false;
			this.isError     = false;
		}
		public TagGridElement(Tag tag) {
               this(GatewayUtils.mt);
               if (tag != null) {
                   this.tagID = tag.getTagID();
                   String g2Data = tag.getG2Data(0);
                   if (g2Data != null && !g2Data.equals(GatewayUtils.mt)) {
                       if (utid == null) {
                           utid = new TagUTID();
                       }
                       utid.utid = Converters.reformatTagID(g2Data);
                   }
            }
        }

		public boolean isProgrammed = false;
		public boolean isError = false;
		public String  tagID;
		public TagUTID utid;
		public boolean equals(Object object) {
			if (!(object instanceof TagGridElement) || object == null) {
				return false;
			}
			TagGridElement otherTagGridElement = (TagGridElement) object;
			if (otherTagGridElement.tagID == null) {
				return false;
			}
			return otherTagGridElement.tagID.equals(this.tagID);
		}
        public String toString() {
             return PreferencesEffects.reformatEPC(tagID, epcDisplayMode);
        }

		public int compareTo(Object object) {
			if (!(object instanceof TagGridElement) || object == null) {
				return -1;
			}
			TagGridElement otherTagGridElement = (TagGridElement) object;
			return this.tagID.compareTo(otherTagGridElement.tagID);
		}
	}


	static class TagGridCellRenderer extends DefaultListCellRenderer {
		final ProgrammingApplication application;
		TagGridCellRenderer(ProgrammingApplication application) {
			this.application = application;
		}

		public Component getListCellRendererComponent(
		                                              JList list,
		                                              Object value,
		                                              int index,
		                                              boolean isSelected,
		                                              boolean hasFocus)
		{
			super.getListCellRendererComponent(list, value, index, false, hasFocus);
			setFont(smallMonoFont);
			setForeground(Color.yellow);
			if (isSelected) {
				setBorder(
				          BorderFactory.createCompoundBorder(
				                                             BorderFactory.createLineBorder(Color.yellow),
				                                             BorderFactory.createEmptyBorder(0,8,0,8))
				);
        	} else {
				setBorder(
				          BorderFactory.createCompoundBorder(
				                                             BorderFactory.createLineBorder(Color.black),
				                                             BorderFactory.createEmptyBorder(0,8,0,8))
				);
			}

			if (value instanceof TagGridElement) {
				TagGridElement element = (TagGridElement) value;
				if (element.isError) {
					setForeground(Color.red);
				} else if (element.isProgrammed) {
					setForeground(Color.green);
				}
			}
			return this;
		}
	}


	class MyListSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}
			int[] selectedIndices = tagGridList.getSelectedIndices();
			if (selectedIndices == null) {
				selectedTagsLabel.setText("0");
			} else {
				selectedTagsLabel.setText(GatewayUtils.mt+selectedIndices.length);
			}
		}
	}



	private void highlightStuff(MouseEvent event) {
		Component comp = event.getComponent();
		clickedUserBlock = -1;
	    if (comp == userDataLabel) {
			int deadY = 20;
			int clickX = event.getX();
			int clickY = event.getY() - deadY;
			int compWidth  = comp.getWidth();
			int compHeight = comp.getHeight() - deadY;
			if (clickY > 0) {
				int nx = numBlocksPerRow;
			    int ny = numBlocks / numBlocksPerRow + ((numBlocks % numBlocksPerRow)==0 ? 0 : 1);
				int blockNum = ((clickY * ny) / compHeight) * nx;
				blockNum += (clickX * nx) / compWidth;
				clickedUserBlock = blockNum;
			}
	    }
	}

	private void showPopup(MouseEvent event) {
		Component comp = event.getComponent();

		maskMenuItem.setVisible(comp == tagEPCLabel && isEPCValid);

		hideBlockMenuItem.setVisible(false);
		hideBlockMenuItem.setEnabled(false);
		hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.HideRevealUserBlock"));
		permalockBlockMenuItem.setVisible(false);
		permalockBlockMenuItem.setEnabled(false);
		permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.PermalockUserBlock"));
		if (comp == tagEPCLabel) {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisEPC"));
		  useThisDataMenuItem.setActionCommand("EPC");
		  useThisDataMenuItem.setEnabled(isEPCValid);
		} else if (comp == accessPwdLabel) {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisAccessPwd"));
		  useThisDataMenuItem.setActionCommand("Access");
		  useThisDataMenuItem.setEnabled(isAccessValid);
		} else if (comp == killPwdLabel) {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisKillPwd"));
		  useThisDataMenuItem.setActionCommand("Kill");
		  useThisDataMenuItem.setEnabled(isKillValid);
		} else if (comp == userDataLabel) {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisUser"));
		  useThisDataMenuItem.setActionCommand("User");
		  useThisDataMenuItem.setEnabled(isUserValid);
		  hideBlockMenuItem.setVisible(true);
		  permalockBlockMenuItem.setVisible(true);
		  if (isUserValid) {
			  if (!readerSupportsUserBlockLocks) {
					permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.BlockPermalockNotSupported"));
					hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.HidingNotSupported"));
			  } else {
					if (epcDisplayMode == 2) {
						clickedUserBlock = -1;
						permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.PermalockNotAllowedInASCIIMode"));
						hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.HidingNotAllowedInASCIIMode"));
					} else {
						int deadY = 20;
						int clickX = event.getX();
						int clickY = event.getY() - deadY;
						int compWidth  = comp.getWidth();
						int compHeight = comp.getHeight() - deadY;
						if (clickY > 0) {
							int nx = numBlocksPerRow;
							int ny = numBlocks / numBlocksPerRow + ((numBlocks % numBlocksPerRow)==0 ? 0 : 1);
							int blockNum = ((clickY * ny) / compHeight) * nx;
							blockNum += (clickX * nx) / compWidth;
							clickedUserBlock = blockNum;
							hideBlockMenuItem.setEnabled(true);
						    if ((readlocks & (0x01 << (7 - clickedUserBlock))) > 0) {
								hideBlockMenuItem.setActionCommand("RevealBlock");
								hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.RevealUserBlockNumber")+clickedUserBlock);
						    } else {
								hideBlockMenuItem.setActionCommand("HideBlock");
								hideBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.HideUserBlock")+clickedUserBlock);
						    }
						    if ((permalocks & (0x01 << (7 - clickedUserBlock))) > 0) {
								permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.UserBlockNumberAlreadyPermalocked1")+clickedUserBlock+Messages.getString("ProgrammingApplication.PopupItem.UserBlockNumberAlreadyPermalocked2"));
								permalockBlockMenuItem.setEnabled(false);
						    } else {
								permalockBlockMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.PermalockUserBlockNumber")+clickedUserBlock);
								permalockBlockMenuItem.setEnabled(true);
						    }
						} else {
							clickedUserBlock = -1;
						}
					}
			  }
		  }
		} else {
          useThisDataMenuItem.setText(Messages.getString("ProgrammingApplication.PopupItem.CopyThisData"));
		  useThisDataMenuItem.setActionCommand("???");
		  useThisDataMenuItem.setEnabled(false);
		}
		maskPopupMenu.show(event.getComponent(), event.getX(), event.getY());
	}


	public void mouseEntered(MouseEvent event) { }
	public void mouseExited(MouseEvent event) { }
	public void mouseClicked(MouseEvent event) {
		highlightStuff(event);
	}
	public void mousePressed(MouseEvent event) { }
	public void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger()) showPopup(event);
    }










	final void reformatField(JTextComponent comp) {
           if (comp == programAccessField || comp == programKillField || epcDisplayMode != 2) {
               comp.setText(PreferencesEffects.reformatEPC(comp.getText(), 1));
		   }
	}

	public synchronized void queueReaderCommand(Object command) {
		if (isPaused)  {
			if (command instanceof String) {
				String commandStr = (String) command;
				try {
					reader.doReaderCommand(commandStr);
				} catch (Exception ex) {
                   if (commandStr.indexOf("AcqG2Mask")>=0) {
                       propertyPanel.setG2MaskValid(false,ex.getMessage());
                   } else {
					      System.out.println("Error sending command \""+
					    		                command+GatewayUtils.nl+ex.getMessage());
				   }
				}
			} else {
				JTextField commandTextField = (JTextField) command;
				commandTextField.setText(reader.getReaderReply());
				commandTextField.selectAll();
			}
		} else {
			queuedCommands.add(command);
		}
	}




	private void showOpsPopup(MouseEvent event) {
		if (!event.isPopupTrigger()) {
			return;
		}
		if (opsPopupMenu == null) {
			opsPopupMenu = new JPopupMenu(Messages.getString("ProgrammingApplication.Popup.TagOpsOptions"));
			opsMaskSelectedTagItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.MaskSelectedTag"));
			opsMaskSelectedTagItem.addActionListener(this);
			opsMaskSelectedTagItem.setEnabled(true);
			opsMaskSelectedTagItem.setActionCommand("Mask Tag");
			opsPopupMenu.add(opsMaskSelectedTagItem);
			opsClearMaskItem = new JMenuItem(Messages.getString("ProgrammingApplication.PopupItem.ClearMask"));
			opsClearMaskItem.addActionListener(this);
			opsClearMaskItem.setActionCommand("Clear Mask");
			opsPopupMenu.add(opsClearMaskItem);
		}
		opsMaskSelectedTagItem.setEnabled(propertyPanel.isG2MaskEnabled() && opsTagTable.getSelectedTag() != null);
	    opsPopupMenu.show(opsTagTable.table, event.getX(), event.getY());
	}


	private static class opsPopupListener extends MouseAdapter {
		final ProgrammingApplication application;
		private opsPopupListener(ProgrammingApplication application) {
			this.application = application;
		}
		public void mousePressed(MouseEvent event) {
			application.showOpsPopup(event);
		}
		public void mouseReleased(MouseEvent event) {
			application.showOpsPopup(event);
		}
	}



}
