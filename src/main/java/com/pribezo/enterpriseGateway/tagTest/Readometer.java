package com.pribezo.enterpriseGateway.tagTest;

import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;

import javax.swing.JPanel;

/**
 * 
 * Implements a Graphical Readometer.  This is a chart showing a
 * speedometer-type dial and an odometer.  It can be reset and it can show
 * current speed, min speed, max speed, and average speed as well as the total
 * number of tags read.
 */
public class Readometer extends JPanel
{

    final static private int RATE_MINIMUM    = 0;
    /**
     * setCurrentRate clamps to 0 and a literal 500, so keep that limit in step with RATE_MAXIMUM.
     */
    final static private int RATE_MAXIMUM    = 500;
    
    final static private int MAJOR_TICK_SPACING = 100;
    final static private int MINOR_TICK_SPACING = 25;
    final static private int TICK_LENGTH        = 10;
    final static private int NEEDLE_WIDTH       = 8;
    final static private double MARKER_WIDTH    = 0.02;     // In radians
    final static private double MARKER_LENGTH   = 5;        // In pixels
    final static private double PI_OVER_4       = Math.PI / 4.0;

    private int dialDegreesOfSweep               = 180;              // 180 == half a circle
    private int dialSweepStartDegrees            = 180;             // 180 == starts at 9 o'clock.
    private int dialCenterX;
    private int dialCenterY;
    private int dialRadius;

    /**
     * Radians per rate unit, computed once when the object is built. It reads the sweep fields
     * above, so they must be declared first, and changing them later does not update it. With 180
     * degrees over 500 units this is π/500, about 0.00628.
     */
    private double rateDialFactor                = (Math.PI * dialDegreesOfSweep)    / 180.0 / (double)RATE_MAXIMUM;
    private double rateDialOffset                = (Math.PI * dialSweepStartDegrees) / 180.0;

    private Image  offscreen                     = null;
    
    private int    curRate;
    private int    avgRate; 
    private int    minRate;
    private int    maxRate;
    private int    totalReads;
    private int    numRecentRates                = 5;
    private int[]  recentRates;
    private boolean minIsSet, maxIsSet;

    //--------------------------------------------------------------------------

    /**
     * Initialize all field values. Nothing is drawn at this point. The
     * initial rate is 0 (the slowest). All settings are reset, minimums are
     * set to the max possible speed and vice versa.
     */
    public Readometer()
    {
        reset();
        
    }

    //--------------------------------------------------------------------------
    
    public void setCurrentRate(int rate) {
        if (rate < 0) 
            rate = 0;
        // Zero never counts as a minimum, so the green marker shows the slowest nonzero rate. This
        // check runs before the upper clamp. minRate starts at 500 and only falls, so rates above
        // 500 never change it.
        if (rate < minRate  &&  rate > 0) {
            minRate = rate;
            minIsSet = true;
        }
        // Clamped before the maximum check, so maxRate never passes the end of the dial.
        if (rate > 500) 
            rate = 500;
        if (rate > maxRate) {
            maxRate = rate;
            maxIsSet = true;
        }
        
        curRate = rate;
        
        // Calculate average rate by averaging recent rates (which remember the
        // last so many values)
        
        if (recentRates == null)
            recentRates = new int[numRecentRates];
        // Shift the window down one slot and drop the oldest rate; index 0 always holds the
        // newest.
        for (int i = numRecentRates-1; i >= 1; i--)
            recentRates[i] = recentRates[i-1];
        recentRates[0] = rate;
        
        // Average only rates that are non-zero
        
        avgRate = 0;
        // Zeros add nothing to the sum and are left out of the count. Example: {120, 0, 80, 0, 0}
        // gives 200 / 2 = 100. Integer division truncates, and an all-zero window leaves the
        // average at 0.
        int numStoredRates = 0;
        for (int i = 0; i < numRecentRates; i++) {
            avgRate += recentRates[i];
            if (recentRates[i] != 0)
                numStoredRates++;
        }
        if (numStoredRates > 0)
            avgRate /= numStoredRates;
    }
    
    //--------------------------------------------------------------------------
    
    public void incrementTotalReads(int numReads) {
        totalReads += numReads; 
    }
    
    //--------------------------------------------------------------------------
    
    public void reset() {
        curRate   = 0;
        avgRate   = 0;
        // Inverted start values, so the first real rate replaces both.
        minRate   = RATE_MAXIMUM;
        maxRate   = RATE_MINIMUM;
        
        // Must remember if they have been set yet.  Without this, setting them
        // initially to 0 & max would lead to painting the min/max arrows even if
        // no data has been received.
        
        minIsSet  = false;
        maxIsSet  = false;

        // Zero-out recent rates
        
        recentRates = new int[numRecentRates];
        
        totalReads = 0;
    }
    
    //--------------------------------------------------------------------------
    
    /**
     * The Readometer's paint() method.  This chart is drawn into an offscreen
     * image as follows:
     * 
     * 1. A black rectangle fills the area, erasing anything previously there.
     * 2. Tick marks are drawn along the dial.
     * 3. Labels are drawn at the major ticks.
     * 4. Indicators are drawn for the current, average, min, and max speed.
     * 5. An odometer is drawn below the dial center, showing the total number
     *    of tags read.
     * 
     * The offscreen image is then copied to the screen.
     */
    public void paint(Graphics target)
    {
        
        int width = this.getWidth();
        int height = this.getHeight();
        
        // Create the offscreen buffer on first use or when the size changes
        
        if (offscreen == null || offscreen.getWidth(null) != width || offscreen.getHeight(null) != height)
            offscreen = createImage(width, height);

        // Everything is drawn into the offscreen image and copied to the target in a single
        // drawImage, so a half-drawn chart never reaches the screen.
        Graphics g = offscreen.getGraphics();
        g.setColor(Color.black);                        // Erase the image
        g.fillRect(0, 0, width, height);
        g.setColor(PropertyPanel.foregroundColor);

        // Define the chart for this run
        
        dialCenterX = width/2;
        // The center sits 50 pixels above the bottom, leaving room for the odometer. Example: a
        // 400x300 panel gives min(200, 300) * 2 / 3 = 133 for the radius, with the center at (200,
        // 250).
        dialCenterY = height - 50;
        dialRadius  = (Math.min(width/2, height)) * 2 / 3;
        
        // Draw in all the marks and labels, then the indicators and odometer
     
       drawTicks(g);
       drawLabels(g);
       drawIndicators(g);
       drawOdometer(g);
       
       target.drawImage(offscreen, 0, 0, this);
        
    }
    
    //--------------------------------------------------------------------------
    
    private void drawTicks(Graphics g)
    {
        // Draw the ticks for all values, at every minor tick spacing.
        g.setColor(PropertyPanel.foregroundColor);
        
        // 0 to 500 inclusive in steps of 25 gives 21 ticks, each running TICK_LENGTH pixels inward
        // from the rim.
        for (int tick = RATE_MINIMUM; tick <= RATE_MAXIMUM; tick += MINOR_TICK_SPACING) { 
           
            double angle = rateToAngle(tick);

            double cosine = Math.cos(angle);
            double sine   = Math.sin(angle);
            int xpos_outer = dialCenterX + (int)(dialRadius*cosine);
            int ypos_outer = dialCenterY + (int)(dialRadius*sine);
            int xpos_inner = dialCenterX + (int)((dialRadius-TICK_LENGTH)*cosine);
            int ypos_inner = dialCenterY + (int)((dialRadius-TICK_LENGTH)*sine);
            g.drawLine(xpos_inner, ypos_inner, xpos_outer, ypos_outer);
        }
        
    }
    
    //--------------------------------------------------------------------------
    
    private void drawIndicators(Graphics g)
    {
        // Current speed indicator: gray line from the center to the edge of
        // the dial.
        double angle = rateToAngle(curRate);
            int xPos = dialCenterX + (int)(1.0*dialRadius * Math.cos(angle));
            int yPos = dialCenterY + (int)(1.0*dialRadius * Math.sin(angle));
        g.setColor(Color.gray);
        g.drawLine(dialCenterX, dialCenterY, xPos, yPos); 

        // Average indicator: needle-shaped polygon from the center reaching
        // 90% of the way to the edge, widened near the center.
        Polygon poly = new Polygon();
            angle = rateToAngle(avgRate);
            xPos = dialCenterX + (int)(0.9*dialRadius * Math.cos(angle));
            yPos = dialCenterY + (int)(0.9*dialRadius * Math.sin(angle));
        poly.addPoint (xPos, yPos);
            xPos = dialCenterX + (int)(NEEDLE_WIDTH * Math.cos(angle+PI_OVER_4));
            yPos = dialCenterY + (int)(NEEDLE_WIDTH * Math.sin(angle+PI_OVER_4));
        poly.addPoint(xPos, yPos);
        poly.addPoint(dialCenterX, dialCenterY);
            xPos = dialCenterX + (int)(NEEDLE_WIDTH * Math.cos(angle-PI_OVER_4));
            yPos = dialCenterY + (int)(NEEDLE_WIDTH * Math.sin(angle-PI_OVER_4));
        poly.addPoint(xPos, yPos);
        g.setColor(PropertyPanel.foregroundColor);
        g.fillPolygon(poly);
        
        // Min. indicator: green marker just outside the dial boundary. This is
        // not drawn until there has been a minimum set.
        if (minIsSet) {
            // A five-point marker: the tip on the rim, widening outward to MARKER_LENGTH and then
            // twice MARKER_LENGTH beyond it, MARKER_WIDTH radians either side. At radius 133 the
            // outer corners sit about 143 * 0.02 = 3 pixels off the needle line.
            poly = new Polygon();
        angle = rateToAngle(minRate);
        xPos = dialCenterX + (int)(dialRadius * Math.cos(angle));
        yPos = dialCenterY + (int)(dialRadius * Math.sin(angle));
        poly.addPoint (xPos, yPos);
        double offsetAngle = angle + MARKER_WIDTH;
        xPos = dialCenterX + (int)((dialRadius+MARKER_LENGTH) * Math.cos(offsetAngle));
        yPos = dialCenterY + (int)((dialRadius+MARKER_LENGTH) * Math.sin(offsetAngle));
        poly.addPoint(xPos, yPos);
        xPos = dialCenterX + (int)((dialRadius+MARKER_LENGTH+MARKER_LENGTH) * Math.cos(offsetAngle));
        yPos = dialCenterY + (int)((dialRadius+MARKER_LENGTH+MARKER_LENGTH) * Math.sin(offsetAngle));
        poly.addPoint(xPos, yPos);
        
        offsetAngle = angle - MARKER_WIDTH;
        xPos = dialCenterX + (int)((dialRadius+MARKER_LENGTH+MARKER_LENGTH) * Math.cos(offsetAngle));
        yPos = dialCenterY + (int)((dialRadius+MARKER_LENGTH+MARKER_LENGTH) * Math.sin(offsetAngle));
        poly.addPoint(xPos, yPos);
        xPos = dialCenterX + (int)((dialRadius+MARKER_LENGTH) * Math.cos(offsetAngle));
        yPos = dialCenterY + (int)((dialRadius+MARKER_LENGTH) * Math.sin(offsetAngle));
        poly.addPoint(xPos, yPos);
        g.setColor(Color.green);
        g.fillPolygon(poly);
        }
        
        // Max. indicator: similar to green one except in red.
        if (maxIsSet) {
            poly = new Polygon();
            angle = rateToAngle(maxRate);
            xPos = dialCenterX + (int)(dialRadius * Math.cos(angle));
            yPos = dialCenterY + (int)(dialRadius * Math.sin(angle));
            poly.addPoint (xPos, yPos);
            double offsetAngle = angle + MARKER_WIDTH;
            xPos = dialCenterX + (int)((dialRadius+MARKER_LENGTH) * Math.cos(offsetAngle));
            yPos = dialCenterY + (int)((dialRadius+MARKER_LENGTH) * Math.sin(offsetAngle));
            poly.addPoint(xPos, yPos);
            xPos = dialCenterX + (int)((dialRadius+MARKER_LENGTH+MARKER_LENGTH) * Math.cos(offsetAngle));
            yPos = dialCenterY + (int)((dialRadius+MARKER_LENGTH+MARKER_LENGTH) * Math.sin(offsetAngle));
            poly.addPoint(xPos, yPos);
        
            offsetAngle = angle - MARKER_WIDTH;
            xPos = dialCenterX + (int)((dialRadius+MARKER_LENGTH+MARKER_LENGTH) * Math.cos(offsetAngle));
            yPos = dialCenterY + (int)((dialRadius+MARKER_LENGTH+MARKER_LENGTH) * Math.sin(offsetAngle));
            poly.addPoint(xPos, yPos);
            xPos = dialCenterX + (int)((dialRadius+MARKER_LENGTH) * Math.cos(offsetAngle));
            yPos = dialCenterY + (int)((dialRadius+MARKER_LENGTH) * Math.sin(offsetAngle));
            poly.addPoint(xPos, yPos);
            g.setColor(Color.red);
            g.fillPolygon(poly);
        }
        
    }

    //--------------------------------------------------------------------------
    
    private void drawLabels(Graphics g)
    {
        // Subtracting a negative offset puts the labels 20 pixels outside the rim, clear of the
        // ticks.
        int label_offset = -20;             // How many pixels from the dial edge are labels placed? (negative == outwards)
        g.setColor(PropertyPanel.foregroundColor);
        g.setFont(PropertyPanel.mediumFont);
        
        for (int tick = RATE_MINIMUM; tick <= RATE_MAXIMUM; tick += MAJOR_TICK_SPACING) { 
            double angle = rateToAngle(tick);

            int xPos = dialCenterX + (int)((dialRadius-label_offset)*Math.cos(angle));
            int yPos = dialCenterY + (int)((dialRadius-label_offset)*Math.sin(angle));
            FontMetrics fm = g.getFontMetrics();
            int fwidth   = fm.stringWidth(new StringBuffer(String.valueOf(GatewayUtils.mt)).append(tick).toString());  // For centering text
            int fheight  = (fm.getHeight())/3;   // Approximately centers vertically
            g.drawString(new StringBuffer(String.valueOf(GatewayUtils.mt)).append(tick).toString(), xPos-(fwidth/2), yPos+fheight);
        }
        
    }

    //--------------------------------------------------------------------------
    
    private void drawOdometer(Graphics g)
    {
        g.setColor(PropertyPanel.foregroundColor);
        g.setFont(PropertyPanel.largeFont);
        FontMetrics fm = g.getFontMetrics();
        int      fwidth  = fm.stringWidth(new StringBuffer(String.valueOf(GatewayUtils.mt)).append(totalReads).toString());  // For centering text
        int      fheight = fm.getHeight();
        // The baseline sits one font height below the dial center, inside the 50-pixel margin left
        // by paint.
        g.drawString(new StringBuffer(String.valueOf(GatewayUtils.mt)).append(totalReads).toString(), dialCenterX-(fwidth/2), dialCenterY+fheight);
    }

    //--------------------------------------------------------------------------
    
    /**
     * Converts rate units to angle units. That is, given a rate value from 0
     * to RATE_MAXIMUM, this function returns the angle in radians, where 
     * straight right (i.e. positive X) is 0, straight down (positive Y) is PI/2,
     * -x is PI, and -y (straight up) is 3*PI/2.  dialSweepStartDegrees is the
     * starting angle of travel (180 degrees, which is 9 o'clock), and
     * dialDegreesOfSweep is how much of an arc is available for the
     * indicators (180 degrees, from 9 o'clock clockwise to 3 o'clock).
     */
    private double rateToAngle(int rate)
    {
        // Example: rate 250 gives 250 * π/500 + π = 3π/2, which is straight up on screen because y
        // grows downward. Rate 0 maps to π (left) and 500 to 2π (right), so the dial sweeps the
        // upper half. Every caller passes a value already held within 0..500.
        return (rate * rateDialFactor) + rateDialOffset;
        
    }
    
    //--------------------------------------------------------------------------

}

//--------------------------------------------------------------------------------
