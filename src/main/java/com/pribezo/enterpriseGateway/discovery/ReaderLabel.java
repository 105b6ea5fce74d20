/*
 * Shows one discovered reader as a row in the readers list. The constructor loads the reader
 * icons, sets green-on-black styling and fixes the row size. It also keeps the font metrics that
 * setDiscoveryItem later uses to shorten long names. setDiscoveryItem chooses the icon and text
 * colour from the item's discovery method and reader type. It then builds two lines of HTML text:
 * the name, and the address with the MAC address when there is one. setSelected switches between a
 * painted dark blue background and a transparent one.
 */
package com.pribezo.enterpriseGateway.discovery;

import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.GatewayWindow;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Label-contained of entry in "Readers Found" list
 */
public class ReaderLabel extends JLabel
{
	/**
	 * These icons are static and shared by every label, and each constructor call loads them
	 * again.
	 */
	private static ImageIcon class1Image;
	private static ImageIcon class2750Image;
	private static ImageIcon class9780Image;
	private static ImageIcon class8780Image;
	private static ImageIcon class9800Image;
	private static ImageIcon class9900Image;
	private static ImageIcon class9640Image;
	private static ImageIcon class9650Image;
	private static ImageIcon class9680Image;
	private static ImageIcon classF800Image;
	private static ImageIcon classBPTImage;
	private static ImageIcon classOEMImage;
	private static ImageIcon manualImage;
	private static ImageIcon class9001Image;

	private DiscoveryItem discoveryItem;
	private boolean isSelected;
	private FontMetrics fontMetrics;

	/**
	 * These margins set the empty border and are also subtracted in the size and name-width
	 * calculations, so all of them must stay in step.
	 */
	private int marginX = 5, marginY = 10;


	/**
	 * Constructor
	 */
	public ReaderLabel()
	{
		setBorder(BorderFactory.createEmptyBorder(marginY, marginX, marginY, marginX));

		String iconsStr = "icons";
		class1Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9800.gif"));
		class2750Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-2750.gif"));
		class9780Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9780.gif"));
		class8780Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-8780.gif"));
		class9800Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9800.gif"));
		class9900Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9900.gif"));
		class9640Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9640.gif"));
		class9650Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9650.gif"));
		class9680Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9680.gif"));
		classF800Image = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-F800.gif"));
		classBPTImage = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-2850.gif"));
		classOEMImage = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9930.gif"));
		manualImage = new ImageIcon(Utilities.getImage(this, iconsStr, "reader-9800.gif"));
		class9001Image	 = new ImageIcon(Utilities.getImage(this, iconsStr, "handheld-9001.gif"));

		setIcon(class1Image);
		setHorizontalAlignment(SwingConstants.LEFT);
		setText(Messages.getString("ReaderLabel.Reader"));
		setOpaque(false);
		setForeground(Color.green);
		setBackground(Color.black);

		fontMetrics = getFontMetrics(getFont());

		// The row height is the default icon's height plus the top and bottom margins. The
		// preferred width fills the list width less the two side margins.
		setMaximumSize(new Dimension(800, class1Image.getIconHeight() + 2*marginY));
		setPreferredSize(new Dimension(GatewayWindow.readerListWidth - 2*marginX,	class1Image.getIconHeight() + 2*marginY));
	}


	public DiscoveryItem getDiscoveryItem()
	{
		return discoveryItem;
	}


	public void setDiscoveryItem(DiscoveryItem discoveryItem)
	{
		this.discoveryItem = discoveryItem;

		// set defaults
		setIcon(class1Image);
		setForeground(Color.green);

		// A manual entry gets the manual icon and cyan text. The type tests below can still
		// replace that icon, and "Class BPT" also replaces the colour.
		if (discoveryItem.getDiscoveryMethod().equals("Manual"))
		{
			setIcon(manualImage);
			setForeground(Color.cyan);
		}

		// Only the first matching test applies, so the order matters. For example, "ALR-9800"
		// matches ".*ALR-.8.0.*" before the 9640/9650/9680 substring tests are reached. matches()
		// must cover the whole string, which is why each pattern is wrapped in ".*".
		if (discoveryItem.getReaderType().indexOf("Class BPT") >= 0)
		{
			setForeground(new Color(0xFF, 0xCC, 0x00));
			setIcon(classBPTImage);
		} else if (discoveryItem.getReaderType().indexOf("F800") >= 0)
		{
			setIcon(classF800Image);
		} else if (discoveryItem.getReaderType().matches(".*ALR-9900.*"))
		{
			setIcon(class9900Image);
		} else if (discoveryItem.getReaderType().matches(".*ALR-.8.0.*"))
		{
			setIcon(class9800Image);
		} else if (discoveryItem.getReaderType().indexOf("9640") >= 0)
		{
			setIcon(class9640Image);
		} else if (discoveryItem.getReaderType().indexOf("9650") >= 0)
		{
			setIcon(class9650Image);
		} else if (discoveryItem.getReaderType().indexOf("9680") >= 0)
		{
			setIcon(class9680Image);
		} else if (discoveryItem.getReaderType().indexOf("OEM") >= 0)
		{
			setIcon(classOEMImage);
		} else if (discoveryItem.getReaderType().matches(".*ALR-.780.*"))
		{
			setIcon(class9800Image);
		} else if (discoveryItem.getReaderType().indexOf("ALH-") >= 0)
		{
			setIcon(class9001Image);
		}

		// handle longer names by cutting them short with "..."
		String readername = discoveryItem.getReaderName();
		// The room left for the name is the list width less the chosen icon, the side margins, the
		// icon-text gap, the width of one ellipsis character and 10 more pixels.
		int maxReadernameWidth = GatewayWindow.readerListWidth
			- 	getIcon().getIconWidth() - 2*marginX - getIconTextGap()
			- 	fontMetrics.charWidth('\u2026') - 10;

		try
		{
			StringBuffer text = new StringBuffer("<HTML>");
			int totalWidth = SwingUtilities.computeStringWidth(fontMetrics, readername);
			// When the name is too wide, the loop adds up character widths and stops at the first
			// character that overflows, so that character and the rest are cut. For example, with
			// a limit of 100 and 12-pixel characters, the total reaches 108 at nChars = 8, so 8
			// characters (96 pixels) are kept before the ellipsis.
			if (totalWidth >= maxReadernameWidth)
			{
				totalWidth = 0;
				int nChars;
				for (nChars = 0; nChars < readername.length(); nChars++)
				{
					totalWidth += fontMetrics.charWidth(readername.charAt(nChars));
					if (totalWidth > maxReadernameWidth)
					{
						break;
					}
				}
				text.append(readername.substring(0, nChars) + Messages.getString("ReaderLabel.DotDotDot"));
			} else
			{
				text.append(readername);
			}

			// The second line shows the address in amber, then the MAC address in grey brackets,
			// but only when the MAC address is non-null.
			text.append("<BR><FONT COLOR=\"#FFCC00\">" + discoveryItem.getReaderAddress() + "</FONT>");
			
			if (discoveryItem.getReaderMACAddress() != null)
				text.append(" <FONT COLOR=\"#999999\">(" + discoveryItem.getReaderMACAddress() + ")</FONT>");
				
			text.append("</HTML>");
			setText(text.toString());
			setToolTipText(Messages.getString("ReaderLabel.VersionShortPrefix") + discoveryItem.getReaderVersion() + " - " + discoveryItem.getReaderType());

		} catch (Exception e)
		{
			// ignore
		}
	}


	public boolean isSelected()
	{
		return isSelected;
	}


	public void setSelected(boolean isSelected)
	{
		// Nothing changes when the state is already the same. Selecting makes the label opaque so
		// the dark blue background is painted; deselecting makes it transparent again.
		if (isSelected == this.isSelected)
		{
			return;
		}

		this.isSelected = isSelected;

		if (isSelected)
		{
			setBackground(new Color(0, 0, 100));
			setOpaque(true);
		} else
		{
			setBackground(Color.black);
			setOpaque(false);
		}
	}
}
