/*
 * Draws a read-rate gauge panel with three slanted stripes (current rate, average rate and a
 * min-to-max band) plus a total-reads counter. Callers push one rate per update through
 * setCurrentRate, which clamps it, widens the shared scale, tracks min/max and recomputes a moving
 * average over the last five rates. They add to the counter through incrementTotalReads. paint
 * reads that state and renders everything into a reused offscreen image before copying it to the
 * screen in one step. reset restores the initial scale and clears all statistics; the constructor
 * calls it so the arrays and flags start in a known state.
 */
package com.pribezo.enterpriseGateway.tagTest;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.PropertyPanel;
import com.pribezo.enterpriseGateway.common.GatewayUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.text.DecimalFormat;

import javax.swing.JPanel;

/**
 * Displays the current, average, minimum/maximum read rates and the total reads
 */
public class AlienReadometer extends JPanel
{
    // used for stripes borders length and tickPos (see below)
    private int RATE_MINIMUM = 0;// it is never changed, always zero!
    /**
     * Also the scale the gauge starts from before any rate has exceeded it.
     */
    private int INITIAL_RATE_MAXIMUM = 200;// initial value of RATE_MAXIMUM, restored by reset()
    /**
     * With the starting 200, a rate of 250 widens it to 300; it never shrinks except through
     * reset.
     */
    private int RATE_MAXIMUM = INITIAL_RATE_MAXIMUM;// grows to the next multiple of 100 above the current rate, see "setCurrentRate" method below. It determines the scale of the stripes

    private int MAJOR_TICK_SPACING = 100;// a labelled tick every 100 reads/s
    private int MINOR_TICK_SPACING = 20;// a small tick every 20 reads/s
    private int TICK_LENGTH = 3;

    private int STRIPE_WIDTH = 450;
    private int STRIPE_X_OFFSET = 30;
    private int STRIPE_Y_OFFSET = 50;
    /**
     * Pixel width of the yellow marker drawn at the end of each bar.
     */
    private int STRIPE_HILITE_WIDTH = 3;

    private Image offscreen = null;

    private Color guageBackgroundColor = new Color(102, 0, 0);
    private Color guageForegroundColor = Color.red;
    private Color guageBorderColor = Color.darkGray;
    private Color guageHiliteColor = Color.yellow;

    private int curRate;
    private int avgRate;

    private int minRate;
    private int maxRate;

    private int totalReads;

    /**
     * Length of the moving-average window; recentRates holds the newest rate at index 0.
     */
    private int numRecentRates = 5;
    private int recentRates[];

    /**
     * The flags let the first real sample set min and max, since zero is also their reset value.
     */
    private boolean minIsSet;
    private boolean maxIsSet;

    public AlienReadometer() {
        reset();
    }

    public void setCurrentRate(int rate) {
        // Negative input is clamped to zero, so every stored rate and statistic is non-negative.
        if (rate < RATE_MINIMUM)
            rate = RATE_MINIMUM;

        if (rate > RATE_MAXIMUM) {
            // The alien meter needs to expand.
            // Expand it to the next multiple of 100.
            RATE_MAXIMUM = (int) (100 * Math.ceil(rate / 100.0));
        }

        // A zero rate never becomes the minimum, so idle periods do not pin the min marker to the
        // left edge.
        if (rate > 0 && (rate < minRate || !minIsSet)) {
            minRate = rate;
            minIsSet = true;
        }
        if (rate > maxRate || !maxIsSet) {
            maxRate = rate;
            maxIsSet = true;
        }

        curRate = rate;

        if (recentRates == null)
            recentRates = new int[numRecentRates];

        // Shifts the window one slot toward older entries, dropping the oldest, before storing the
        // new rate at index 0.
        for (int i = numRecentRates - 1; i >= 1; i--) {
            recentRates[i] = recentRates[i - 1];
        }
        recentRates[0] = rate;

        // Zero entries add nothing to the sum and are not counted in the divisor. With [120, 80,
        // 0, 0, 0] the sum is 200 over 2 entries, giving 100. Real zero rates are skipped the same
        // way as empty slots.
        int rateAverage = 0;
        int numStoredRates = 0;
        for (int i = 0; i < numRecentRates; i++) {
            rateAverage += recentRates[i];
            if (recentRates[i] != 0)
                numStoredRates++;
        }
        // Forcing the divisor to 1 when every slot is zero avoids division by zero and yields an
        // average of 0.
        if (numStoredRates == 0)
            numStoredRates = 1;
        // Integer division truncates, so 250 over 3 entries gives 83.
        avgRate = rateAverage / numStoredRates;
    }

    public void incrementTotalReads(int numReads) {
        totalReads += numReads;
    }

    public void reset() {
        curRate = 0;
        avgRate = 0;
        // Restores the scale so a past burst no longer compresses the bars.
        RATE_MAXIMUM = INITIAL_RATE_MAXIMUM;
        minRate = 0;
        maxRate = 0;
        minIsSet = false;
        maxIsSet = false;
        recentRates = new int[numRecentRates];
        totalReads = 0;
    }

    public void paint(Graphics screenGraphics) {
        int width = getWidth();
        int height = getHeight();

        // Need to do very fast updates in here so use an offscreen
        // canvas to do all the drawing and then call a route to
        // put everything on the screen at the end. Do it this way
        // for good performance.
        if (offscreen == null || offscreen.getWidth(null) != width || offscreen.getHeight(null) != height) {
            // The image is rebuilt only when the panel size changes; otherwise the same buffer is
            // repainted each time.
            offscreen = createImage(width, height);
        }

        Graphics g = offscreen.getGraphics();

        // Fill the offscreen.
        g.setColor(Color.black);
        g.fillRect(0, 0, width, height);

        // Set color for the letters.
        g.setColor(PropertyPanel.foregroundColor);

        // Centres the first stripe, then shifts it 30 px left. Each later stripe moves 30 px right
        // and 50 px down. With a width of 800 the stripes start at x=145, 175 and 205, and at
        // y=30, 80 and 130.
        int startX = (width / 2) - (STRIPE_WIDTH / 2) - STRIPE_X_OFFSET;
        int startY = 30;
        drawCurrentRate(g, startX, startY);

        startX += STRIPE_X_OFFSET;
        startY += STRIPE_Y_OFFSET;
        drawAverageRate(g, startX, startY);

        startX += STRIPE_X_OFFSET;
        startY += STRIPE_Y_OFFSET;
        drawMinMaxRate(g, startX, startY);

        // The total-reads text sits 20 px below the top of the min/max stripe and is centred on
        // the whole panel width.
        startY += 20;
        drawTotalReads(g, width, startY);

        // Okay, we can now move the offscreen's data to the screen.
        screenGraphics.drawImage(offscreen, 0, 0, this);
    }

    private void drawCurrentRate(Graphics g, int x, int y) {
        Polygon poly = generateAlienStripe(x, y);
        // Scales the rate to stripe pixels: 150 reads/s on a 200 scale gives 150*450/200 = 337
        // after truncation.
        int valueX = curRate * STRIPE_WIDTH / RATE_MAXIMUM;

        // The background.
        g.setColor(guageBackgroundColor);
        g.fillPolygon(poly);

        // The clip limits the tall 1000 px rectangles to the slanted stripe, so the bar takes the
        // polygon's shape.
        g.setClip(poly);

        // For the strip.
        g.setColor(guageForegroundColor);
        g.fillRect(x, y, valueX, 1000);

        // The hilight.
        g.setColor(guageHiliteColor);
        g.fillRect(x + valueX - STRIPE_HILITE_WIDTH, 0, STRIPE_HILITE_WIDTH, 1000);

        // Clearing the clip lets the border, tick labels and text draw outside the stripe.
        g.setClip(null);

        // The border.		
        g.setColor(guageBorderColor);
        g.drawPolygon(poly);

        drawTicks(g, poly);

        g.setColor(PropertyPanel.foregroundColor);
        g.setFont(PropertyPanel.largeFont);
        FontMetrics fm = g.getFontMetrics();
        int fwidth = fm.stringWidth(Messages.getString("AlienReadometer.Current"));
        int fheight = fm.getHeight();

        int textX = x - fwidth - 5;
        // Vertically centres the label on the stripe. The stripe is 22 px tall, so this is y + 11
        // + fheight/3.
        int textY = (int) (y + fheight / 3 + poly.getBounds().getHeight() / 2);

        g.drawString(Messages.getString("AlienReadometer.Current"), textX, textY);

        g.setFont(PropertyPanel.hugeFont);
        fm = g.getFontMetrics();
        fwidth = fm.stringWidth(GatewayUtils.mt + curRate);
        // The value is placed 15 px right of the stripe, and the units label follows it after the
        // value's width plus 5 px.
        textX = x + STRIPE_WIDTH + 15;
        g.setColor(guageHiliteColor);
        g.drawString(GatewayUtils.mt + curRate, textX, textY);

        g.setFont(PropertyPanel.mediumFont);
        g.setColor(PropertyPanel.foregroundColor);
        g.drawString(Messages.getString("AlienReadometer.ReadsPerSecondLabel"), textX + fwidth + 5, textY);
    }

    private void drawAverageRate(Graphics g, int x, int y) {
        Polygon poly = generateAlienStripe(x, y);
        int valueX = avgRate * STRIPE_WIDTH / RATE_MAXIMUM;

        // The background.
        g.setColor(guageBackgroundColor);
        g.fillPolygon(poly);

        g.setClip(poly);

        // Draw the stripe.
        g.setColor(guageForegroundColor);
        g.fillRect(x, y, valueX, 1000);

        // The hilight.
        g.setColor(guageHiliteColor);
        g.fillRect(x + valueX - STRIPE_HILITE_WIDTH, y, STRIPE_HILITE_WIDTH, 1000);

        g.setClip(null);

        // The border.		
        g.setColor(guageBorderColor);
        g.drawPolygon(poly);

        drawTicks(g, poly);

        // print label "Average:"
        g.setColor(PropertyPanel.foregroundColor);
        g.setFont(PropertyPanel.largeFont);
        FontMetrics fm = g.getFontMetrics();
        int fwidth = fm.stringWidth(Messages.getString("AlienReadometer.Average"));
        int fheight = fm.getHeight();

        int textX = x - fwidth - 5;
        int textY = (int) (y + fheight / 3 + poly.getBounds().getHeight() / 2);

        g.drawString(Messages.getString("AlienReadometer.Average"), textX, textY);

        // print average number of reads
        g.setColor(guageHiliteColor);
        g.setFont(PropertyPanel.hugeFont);
        fm = g.getFontMetrics();
        fwidth = fm.stringWidth(GatewayUtils.mt + avgRate);
        textX = x + STRIPE_WIDTH + 15;
        g.drawString(GatewayUtils.mt + avgRate, textX, textY);

        // print "Reads/s"
        g.setFont(PropertyPanel.mediumFont);
        g.setColor(PropertyPanel.foregroundColor);
        g.drawString(Messages.getString("AlienReadometer.ReadsPerSecondLabel"), textX + fwidth + 5, textY);
    }

    private void drawMinMaxRate(Graphics g, int x, int y) {
        Polygon poly = generateAlienStripe(x, y);
        int valueX1 = minRate * STRIPE_WIDTH / RATE_MAXIMUM;
        int valueX2 = maxRate * STRIPE_WIDTH / RATE_MAXIMUM;

        // The background.
        g.setColor(guageBackgroundColor);
        g.fillPolygon(poly);

        g.setClip(poly);

        // Draw the stripe.
        g.setColor(guageForegroundColor);
        // Fills only the band from the min position to the max position, so the bar shows the
        // spread of observed rates.
        g.fillRect(x + valueX1, y, valueX2 - valueX1, 1000);

        // The hilight.
        g.setColor(guageHiliteColor);
        g.fillRect(x + valueX1, y, STRIPE_HILITE_WIDTH, 1000);
        g.fillRect(x + valueX2 - STRIPE_HILITE_WIDTH, 0, STRIPE_HILITE_WIDTH, 1000);

        g.setClip(null);

        // The border.		
        g.setColor(guageBorderColor);
        g.drawPolygon(poly);

        drawTicks(g, poly);

        // print label "Min/Max:"
        g.setColor(PropertyPanel.foregroundColor);
        g.setFont(PropertyPanel.largeFont);
        FontMetrics fm = g.getFontMetrics();
        int fwidth = fm.stringWidth(Messages.getString("AlienReadometer.MinMax"));
        int fheight = fm.getHeight();

        int textX = x - fwidth - 5;
        int textY = (int) (y + fheight / 3 + poly.getBounds().getHeight() / 2);

        g.drawString(Messages.getString("AlienReadometer.MinMax"), textX, textY);
    }

    private void drawTotalReads(Graphics g, int width, int startY) {
        g.setColor(PropertyPanel.foregroundColor);
        g.setFont(PropertyPanel.largeFont);
        FontMetrics fm = g.getFontMetrics();
        int fwidth = fm.stringWidth(Messages.getString("AlienReadometer.TotalReads"));
        int fheight = fm.getHeight();
        // The label ends at the horizontal centre and the number starts there, so the pair
        // straddles the middle.
        int textX = width / 2 - fwidth;
        int textY = startY + fheight;

        g.drawString(Messages.getString("AlienReadometer.TotalReads"), textX, textY);

        // print total number of reads
        g.setColor(guageHiliteColor);
        g.setFont(PropertyPanel.hugeFont);
        fm = g.getFontMetrics();
        fwidth = fm.stringWidth(GatewayUtils.mt + totalReads);
        textX = width / 2;

        // Adds grouping separators from the default locale, for example 1234567 shown as 1,234,567
        // in an English locale.
        DecimalFormat decimalFormat = new DecimalFormat("#,###");
        g.drawString(decimalFormat.format(totalReads), textX, textY);
    }

    /**
     * Ticks sit just above the stripe's top edge, which is at the top of the polygon's bounding
     * box.
     */
    private void drawTicks(Graphics g, Polygon poly) {
        int polyX = (int) poly.getBounds().getX();
        int polyY = (int) poly.getBounds().getY();
        int xPos;
        int yPos;

        g.setClip(null);
        g.setColor(PropertyPanel.foregroundColor);

        g.setFont(PropertyPanel.mediumFont);
        // Do minor ticks.		
        yPos = polyY;
        // Minor ticks come every 20 reads/s from zero to the current maximum: 11 ticks on a 200
        // scale and 16 on a 300 scale.
        for (int tick = RATE_MINIMUM; tick <= RATE_MAXIMUM; tick += MINOR_TICK_SPACING) {
            xPos = polyX + (int) ((1.0 * tick / RATE_MAXIMUM) * STRIPE_WIDTH);
            g.drawLine(xPos, yPos - TICK_LENGTH, xPos, yPos);
        }

        // Do major ticks.
        yPos = polyY - TICK_LENGTH + 3;
        // Major ticks are text labels centred on their position. Tick 100 on a 200 scale lands at
        // polyX + 225 minus half the label width.
        for (int tick = RATE_MINIMUM; tick <= RATE_MAXIMUM; tick += MAJOR_TICK_SPACING) {
            FontMetrics fm = g.getFontMetrics();
            int fwidth = fm.stringWidth(GatewayUtils.mt + tick);
            int fheight = fm.getHeight() / 3;
            xPos = polyX + (int) ((1.0 * tick / RATE_MAXIMUM) * STRIPE_WIDTH) - (fwidth / 2);
            g.drawString(GatewayUtils.mt + tick, xPos, yPos - fheight);
        }
    }

    /**
     * Builds a parallelogram slanted to the right. With a width of 450 its corners are (0,0),
     * (450,0), (480,22) and (30,22), because 450/15 is 30 and 450/20 truncates to 22.
     */
    private Polygon generateAlienStripe(int x, int y) {
        Polygon poly = new Polygon();
        poly.addPoint(0, 0);
        poly.addPoint(STRIPE_WIDTH, 0);
        poly.addPoint(STRIPE_WIDTH + STRIPE_WIDTH / 15, STRIPE_WIDTH / 20);
        poly.addPoint(STRIPE_WIDTH / 15, STRIPE_WIDTH / 20);

        // Shifts the shape from the origin to the requested top-left corner.
        poly.translate(x, y);

        return poly;
    }
}
