/*
 * Shows one antenna as a JLabel with a dish icon and a caption. Callers toggle it with showAntenna
 * and hideAntenna, which swap between a coloured and a greyscale icon and update the tooltip. The
 * constructor picks the icon pair from the antenna number and starts in the hidden state.
 */
package com.pribezo.enterpriseGateway.tagTest;

import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.GatewayUtils;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

// Antenna indicator uses an icon and a label
public class AntennaIndicator
 extends JLabel
{
    private ImageIcon onIcon;
    private ImageIcon offIcon;
    private int antennaNumber;

    // Constructor
    public AntennaIndicator(int newAntennaNumber) {
        antennaNumber = newAntennaNumber;

        // get the icons to be used by this instance
        switch (newAntennaNumber) {
        // Passing -1 gives a blank dish with no number and no tooltip; it fills a slot in a
        // layout.
        case -1: // blank placeholder without an antenna number
            onIcon = new ImageIcon(Utilities.getImage(this, "icons", "large_blankdish.gif"));
            offIcon = new ImageIcon(Utilities.getImage(this, "icons", "large_blankdish.gif"));
            break;
        case 0:
        case 1:
            // Antennas 0 and 1 use the left-facing dish and 2 and 3 the right-facing one.
            onIcon = new ImageIcon(Utilities.getImage(this, "icons", "leftdish.gif"));
            offIcon = new ImageIcon(Utilities.getImage(this, "icons", "bw_leftdish.gif"));
            break;
        case 2:
        case 3:
            onIcon = new ImageIcon(Utilities.getImage(this, "icons", "rightdish.gif"));
            offIcon = new ImageIcon(Utilities.getImage(this, "icons", "bw_rightdish.gif"));
            break;
        default:
            onIcon = new ImageIcon(Utilities.getImage(this, "icons", "large_blankdish.gif"));
            // Other numbers share one icon for both states, so showing or hiding them changes only
            // the tooltip.
            offIcon = onIcon;
            break;
        }
        setIcon(offIcon);

        // Labels below the figure, centered on it
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(SwingConstants.CENTER);

        // ToolTip identify the purpose of the control
        if (antennaNumber == -1) {
            // The row of spaces still takes up caption space, so the placeholder's height matches
            // that of the labelled indicators.
            setText("          ");
            setToolTipText(null);
        } else {
            setText(Messages.getString("AntennaIndicator.Antenna") + GatewayUtils.spc + antennaNumber);
            setToolTipText(Messages.getString("AntennaIndicator.Antenna") + GatewayUtils.spc + antennaNumber);
        }
    }

    // Hide the antenna
    public void hideAntenna() {
        setIcon(offIcon);
        setToolTipText(Messages.getString("AntennaIndicator.Antenna") + GatewayUtils.spc + antennaNumber);
    }

    // Show the antenna
    public void showAntenna() {
        setIcon(onIcon);
        setToolTipText(Messages.getString("AntennaIndicator.Antenna") + GatewayUtils.spc + antennaNumber + Messages.getString("AntennaIndicator.ToolTip.Antenna.SeesTags"));
    }

}
