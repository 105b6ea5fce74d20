package com.pribezo.enterpriseGateway.programming;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.ParamField;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseRFID.util.Converters;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class ProgrammingApplication extends ApplicationPanel implements ActionListener, PropertyListener, MouseListener
{
	class TagUTID {
		public String utid = GatewayUtils.mt;
		public int bptr = 0;
		public int blen = 0;

		TagUTID() {}
		TagUTID(String utid, int bptr, int blen) {
			this.utid = utid;
			this.bptr = bptr;
			this.blen = blen;
		}
	}

	private JTabbedPane mainPanel;
	private JComponent singleTagPanel;
	private JComponent multiTagPanel;
	private JComponent omniDemoPanel;
	private JComponent opsDemoPanel;

	private ParamField g2AcqAccessPwd;
	private JButton programEPCButton;
	private JTextArea programEPCField;
	private JButton programUserButton;
	private JTextArea programUserField;
	private JComboBox programUserDataIncComboBox;
	private JButton programAccessButton;
	private JTextArea programAccessField;
	private JButton programKillButton;
	private JTextArea programKillField;
	private JButton killButton;
	private JButton lockButton;
	private JComboBox lockBankComboBox;
	private JComboBox lockTypeComboBox;
	private JTextArea tagEPCLabel;

	private JLabel totalTagsLabel;
	private DefaultListModel tagGridModel;
	private JCheckBox omniDemoCheckbox;
	private int omniDemoState = 0;
	private long omniDemoNextActionTime = 0;
	private int action;

	private AlienClass1Reader reader;
	private boolean readerSupportsAdvancedG2Programming;
	private boolean readerSupportsTagData;

	private long lastKeepAliveTime;

	private boolean isEPCValid = false;
	private boolean isUserValid = false;

	private void setupReaderForSingleTag()
	{
		try {
			reader.setTagListFormat("Text"); //$NON-NLS-1$
		}
		catch (AlienReaderException e) {
			System.err.println("Error setting up reader for single tag. " + e.getMessage()); //$NON-NLS-1$
		}
	}

	private void setupReaderForMultiTag()
	{
		try {
			reader.setTagListFormat("Text"); //$NON-NLS-1$

			if (readerSupportsTagData) {
				reader.setTagListFormat("Custom"); //$NON-NLS-1$
				reader.doReaderCommand("AcqG2TagData = 0"); //$NON-NLS-1$
				reader.setTagListCustomFormat("%i"); //$NON-NLS-1$
				TagUtil.setCustomFormatString("%i"); //$NON-NLS-1$
			} else
				reader.setTagListFormat("Text"); //$NON-NLS-1$
		}
		catch (AlienReaderException e) {
			System.err.println("Error setting up reader for multi tag. " + e.getMessage()); //$NON-NLS-1$
		}
	}

	private TagUTID fetchUTID(String manufID) {
		try {
			if (manufID.matches("E200341[24]")) { //$NON-NLS-1$
				byte[] data = reader.g2Read(2, 2, 4);
				return new TagUTID(Converters.toHexString(data, 0, 8, GatewayUtils.spc), 4, 8);
			} else if (manufID.matches("(?i)E2[08]03811")) { //$NON-NLS-1$
				byte[] data = reader.g2Read(2, 0, 11);

				// the low nibble of byte 21 selects the UTID layout
				switch (data[21] & 0x0f) {
				case 0xa:
					return new TagUTID(Converters.toHexString(data, 6, 10, GatewayUtils.spc), 6, 10);
				case 0xb:
					return new TagUTID(Converters.toHexString(data, 6, 8, GatewayUtils.spc), 6, 8);
				case 0xc:
					if (data[14] == 0x0 && data[15] == 0x0)
						return new TagUTID(Converters.toHexString(data, 6, 6, GatewayUtils.spc), 6, 6);
					else
						return new TagUTID(Converters.toHexString(data, 6, 8, GatewayUtils.spc), 6, 8);
				}
			} else if (manufID.matches("(?i)E2[08]03821") || manufID.matches("(?i)E2[08]03813")) { //$NON-NLS-1$ //$NON-NLS-2$
				byte[] data = reader.g2Read(2, 3, 3);
				return new TagUTID(Converters.toHexString(data, 0, 6, GatewayUtils.spc), 6, 6);
			}
		}
		catch (AlienReaderException e) {
			System.err.println("Error fetching tag UTID. " + e.getMessage()); //$NON-NLS-1$
		}

		return new TagUTID();
	}

	public void runTagRead() throws Exception {
		if (singleTagPanel == mainPanel.getSelectedComponent()) {
			Tag[] taglist = reader.getTagList();
			if (taglist != null) {
				if (taglist.length > 1) {
					setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.MoreThanOneTag")); //$NON-NLS-1$
					isUserValid = false;
					isEPCValid = false;
					enableProgramButtonsForNumTags(taglist.length);
				}
				else {
					enableProgramButtonsForNumTags(1);
					isEPCValid = true;
					Tag tag = taglist[0];
					setEPCLabelEPC(tag.getTagID());
				}
			}
			else {
				enableProgramButtonsForNumTags(0);
				setEPCLabelCenteredText(Messages.getString("ProgrammingApplication.EPCMessage.NoTag")); //$NON-NLS-1$
				isUserValid = false;
				isEPCValid = false;
			}
			tagEPCLabel.setForeground(Color.green);
		}

		else if (multiTagPanel == mainPanel.getSelectedComponent()) {
			Tag[] taglist = readerSupportsTagData ? reader.getCustomTagList() : reader.getTagList();
			if (taglist != null) {
				String oldG2Mask = reader.getAcqG2Mask();
				for (int i = 0; i < taglist.length; i++) {
					TagGridElement element = new TagGridElement(taglist[i]);
					if (!tagGridModel.contains(element)) {
						tagGridModel.addElement(element);
						totalTagsLabel.setText(GatewayUtils.mt + tagGridModel.size());
					}

					int indexOfElement = tagGridModel.indexOf(element);
					if (indexOfElement >= 0) {
						element = (TagGridElement) tagGridModel.getElementAt(indexOfElement);

						if (element.utid == null || element.utid.utid == null) {
							try {
								reader.setTagMask(element.tagID);

								String manufID = Converters.toHexString(reader.g2Read(2, 0, 2), GatewayUtils.mt);
								element.utid = fetchUTID(manufID);
							}
							catch (Exception e) {
								System.err.println(element.tagID + " Error reading tag TID. " + e.getMessage()); //$NON-NLS-1$
							}
						}
					}

				}
				reader.setAcqG2Mask(oldG2Mask);
			}
			enableProgramButtonsForNumTags(tagGridModel.getSize() > 0 ? 1 : 0);
		}

		else if (omniDemoPanel == mainPanel.getSelectedComponent()) {
			if (omniDemoCheckbox.isSelected()) {
				if (System.currentTimeMillis() > omniDemoNextActionTime) {
					// step through the demo states
					switch (++omniDemoState) {
					case 1:	    break;

					case 2:	    action = 9;
					return;

					case 3:	    action = 8;
					return;

					case 4:	    omniDemoState = 1;  break;
					default:   	return;
					}
					
					action = 10;
				}
			}

			else {
				if (reader.getAddress().startsWith("Network") && reader.isOpen()) { //$NON-NLS-1$
					long now = System.currentTimeMillis();
					if (now - lastKeepAliveTime > 10L * 1000) {
						try { reader.doReaderCommand(GatewayUtils.mt); } catch (AlienReaderException e) {}
						lastKeepAliveTime = now;
					}
				}
			}
		}

		else if (opsDemoPanel == mainPanel.getSelectedComponent()) {
			if (reader.getAddress().startsWith("Network") && reader.isOpen()) { //$NON-NLS-1$
				long now = System.currentTimeMillis();
				if (now - lastKeepAliveTime > 10L * 1000) {
					try { reader.doReaderCommand(GatewayUtils.mt); } catch (AlienReaderException e) {}
					lastKeepAliveTime = now;
				}
			}
		}
	}

	private void enableProgramButtonsForNumTags(int numTags) {
			programEPCButton.setEnabled(true);
			programEPCField.setEnabled(true);
			programUserButton.setEnabled(readerSupportsAdvancedG2Programming);
			programUserField.setEnabled(readerSupportsAdvancedG2Programming);
			programUserDataIncComboBox.setEnabled(readerSupportsAdvancedG2Programming);
			programAccessButton.setEnabled(readerSupportsAdvancedG2Programming);
			programAccessField.setEnabled(readerSupportsAdvancedG2Programming);
			programKillButton.setEnabled(readerSupportsAdvancedG2Programming);
			programKillField.setEnabled(readerSupportsAdvancedG2Programming);
			killButton.setEnabled(readerSupportsAdvancedG2Programming);
			lockButton.setEnabled(readerSupportsAdvancedG2Programming);
			lockButton.setText(Messages.getString("ProgrammingApplication.Button.LockUnlock")); //$NON-NLS-1$
			lockBankComboBox.setEnabled(readerSupportsAdvancedG2Programming);
			lockTypeComboBox.setEnabled(readerSupportsAdvancedG2Programming);
			g2AcqAccessPwd.setEnabled(readerSupportsAdvancedG2Programming);
	}
}
