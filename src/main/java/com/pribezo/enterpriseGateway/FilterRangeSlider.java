/*
 * A horizontal Swing widget for choosing a numeric interval: a low and a high handle sit inside a
 * visible range (softMin..softMax), which can move within fixed outer limits (hardMin..hardMax).
 * Setters clamp values, widen or shrink the visible range as needed, recompute tick marks with
 * makeTicks and repaint. toScreenX and toLocalX convert between values and pixels for painting and
 * for mouse handling. The mouse handlers pick a handle on press, move it while dragging with
 * isAdjusting set, and on release may zoom the visible range onto the selection. A double click
 * toggles an inverted mode, in which the selection is everything outside the interval, and a
 * single ActionListener is told of changes.
 */
package com.pribezo.enterpriseGateway;

import com.pribezo.enterpriseGateway.application.PropertyPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;

import javax.swing.JComponent;

/**

 A RangeSlider lets the user pick a range.
 */
public class FilterRangeSlider extends JComponent
                        implements MouseListener, MouseMotionListener {
  /**
   * The pick codes are bit flags that pickHandle ORs together, so 3 (PICK_MIN + PICK_MAX) means
   * both handles are in reach, as when they overlap.
   */
  final static int PICK_NONE = 0;
  final static int PICK_MIN = 1;
  final static int PICK_MAX = 2;
  final static int PICK_WIDTH = 6; // mouse tolerance when picking

  /**
   * Absolute limits; the setters clamp lowVal and softMin to hardMin, and highVal and softMax to
   * hardMax.
   */
  private double hardMin, hardMax;
  /**
   * The range drawn across the widget width, reported by getMinimum and getMaximum.
   */
  private double softMin, softMax;
  /**
   * The constructor stores these in ascending order and records a reversed selection in isInverted
   * instead.
   */
  private double lowVal, highVal;
  private boolean enabled = false;
  private int preferredNumTicks = 10;

  /**
   * Written only by makeTicks: the tick bounds are widened to multiples of a round step, and
   * numTicks is the number of steps between them.
   */
  private double tickMin, tickMax, numTicks;

  /**
   * Drag state: pick is the handle chosen on press, mouseX is the last pointer x, and isAdjusting
   * is true from press to release.
   */
  private int pick;
  private double pickOffset;
  private double mouseX;
  /**
   * arrowWidth also sets part of the left margin used by the coordinate mapping.
   */
  private int arrowWidth = 5, arrowHeight = 3;
  private boolean isInverted = false;
  private boolean isAdjusting;

  private ActionListener actionListener;


  /**
   * Tick labels show at most one decimal, e.g. 2.50 becomes "2.5" and 3.0 becomes "3".
   */
  DecimalFormat DF1 = new DecimalFormat("#.#");

  public FilterRangeSlider(double hardMin, double hardMax, double softMin, double softMax, 
		  double lowValue, double highValue) {
    // Soft bounds are clamped to the hard limits before the values are clamped to the soft bounds,
    // so a clamped value lands inside the visible range.
    if ( softMin < hardMin )
      softMin = hardMin;
    if ( lowValue < softMin )
      lowValue = softMin;
    if ( softMax > hardMax )
      softMax = hardMax;
    if ( highValue > softMax )
      highValue = softMax;
    this.hardMin = hardMin;
    this.hardMax = hardMax;
    this.softMin = softMin;
    this.softMax = softMax;
    // Reversed input means an inverted selection; e.g. (80, 20) stores lowVal 20 and highVal 80
    // with isInverted true.
    if (lowValue <= highValue) {
      isInverted = false;
      lowVal = lowValue;
      highVal = highValue;
    } else {
      isInverted = true;
      lowVal = highValue;
      highVal = lowValue;
    }
    setPreferredSize(new Dimension(200, 32));
    addMouseListener(this);
    addMouseMotionListener(this);
    // Ticks must exist before the first paint.
    makeTicks();
  }

  public ActionListener getActionListener() {
    return actionListener;
  }

  public void setActionListener(ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  public boolean isInverted() {
    return isInverted;
  }

  public void setInverted(boolean isInverted) {
    // Only repaints; the listener is not notified.
    this.isInverted = isInverted;
    repaint();
  }

  public int getNumTicks() {
    return preferredNumTicks;
  }

  public void setNumTicks(int numTicks) {
    // Takes effect at the next makeTicks call, made by setMinimum or setMaximum.
    this.preferredNumTicks = numTicks;
  }

  public double getLowValue(){
    return lowVal;
  }
  public double getLowValueNice(){
    // Rounds to one decimal, e.g. 12.345 becomes 12.3.
    return Math.round(lowVal * 10.0) / 10.0;
  }

  public double getHighValue() {
    return highVal;
  }
  public double getHighValueNice() {
    return Math.round(highVal * 10.0) / 10.0;
  }

  public double getMinimum() {
    return softMin;
  }

  public double getMaximum() {
    return softMax;
  }
  
  /*
   * return true if the supplied value is within the slider range
   */
  public boolean contains( double v )
  {
	  if ( v >= getLowValue() && v <= getHighValue() ) return true;
	  return false;
  }

  public void setLowValue(double lowValue) {
    // A value below the visible range widens softMin to it, so the handle stays on screen.
    // setMinimum then finds lowVal not below softMin and does not call back.
    if ( lowValue < hardMin ) 
      lowValue = hardMin;
    this.lowVal = lowValue;
    if (lowVal < softMin)
      setMinimum(lowVal);
    // During a drag no event is sent; mouseReleased sends one for the whole drag.
    if ( ! isAdjusting && actionListener != null ) 
      actionListener.actionPerformed(new ActionEvent(this, 0, ""));
    repaint();
  }

  public void setHighValue(double highValue) {
    if ( highValue > hardMax )
      highValue = hardMax;
    this.highVal = highValue;
    if (highVal > softMax)
      setMaximum(highVal);
    if ( ! isAdjusting && actionListener != null ) 
      actionListener.actionPerformed(new ActionEvent(this, 0, ""));
    repaint();
  }

  public void setMinimum(double min) {
    if ( min < hardMin ) min = hardMin;
    this.softMin = min;
    // Shrinking the visible range pulls lowVal up through setLowValue, which may notify the
    // listener.
    if (lowVal < softMin)
      setLowValue(softMin);
    makeTicks();
    repaint();
  }

  public void setMaximum(double max) {
    if ( max > hardMax ) max = hardMax;
    this.softMax = max;
    if (highVal > softMax)
      setHighValue(softMax);
    makeTicks();
    repaint();
  }


  public Rectangle getInBounds() {
    Dimension sz= getSize();
    Insets insets= getInsets();
    return new Rectangle(insets.left, insets.top,
                         sz.width-insets.left-insets.right,
                         sz.height-insets.top-insets.bottom);
  }
  

  protected void paintComponent(Graphics g) { 
    Rectangle rect = getInBounds();
    int minX = toScreenX(lowVal), maxX = toScreenX(highVal);
    int rectLeft = rect.x, rectRight = rect.x + rect.width;
    int rectWidth = rect.width, rectMidWidth = rect.x + rect.width / 2;
    // rectBottom is the vertical middle of the inner bounds, so the bar and axis use the upper
    // half, and tick labels go 15 px below the axis.
    int rectTop = rect.y, rectBottom = rect.y + rect.height / 2;
    int rectHeight = rectBottom - rectTop;
    int rectMidHeight = (rectTop + rectBottom) / 2;

    // Fill Selected Value Area
    g.setColor(enabled ? Color.red : Color.gray);
    // The inverted fill draws two blocks, from each inner arrow edge to the nearer handle, and
    // leaves the space between the handles empty.
    if (this.isInverted) {
      // Inner Edges
      int rangeLeft = rectLeft + arrowWidth;
      int rangeRight = rectRight - arrowWidth;
      // Fill Inverted Selection
      g.fill3DRect(rangeLeft, rectTop, minX - rangeLeft, rectHeight, true);
      g.fill3DRect(maxX, rectTop, rangeRight - maxX, rectHeight, true);
    } else {
      // Fill Selection
      g.fill3DRect(minX, rectTop, maxX - minX, rectHeight, true);
    }
    // Each handle is drawn as a line two pixels wide.
    g.setColor( enabled ? Color.yellow : Color.white );
    g.drawLine(minX, rectTop, minX, rectBottom - 2);
    g.drawLine(minX + 1, rectTop, minX + 1, rectBottom - 2);
    g.drawLine(maxX - 1, rectTop, maxX - 1, rectBottom - 2);
    g.drawLine(maxX, rectTop, maxX, rectBottom - 2);

    // Draw Axis With End Arrows
    g.setColor( enabled ? PropertyPanel.foregroundColor : Color.white) ;
    // Draw Horizontal Bar
    g.drawLine(rectLeft, rectMidHeight, rectRight, rectMidHeight);
    // Draw Left Arrow
    g.drawLine(rectLeft, rectMidHeight, rectLeft + arrowWidth, rectMidHeight - arrowHeight);
    g.drawLine(rectLeft, rectMidHeight, rectLeft + arrowWidth, rectMidHeight + arrowHeight);
    // Draw Right Arrow
    g.drawLine(rectRight, rectMidHeight, rectRight - arrowWidth, rectMidHeight - arrowHeight);
    g.drawLine(rectRight, rectMidHeight, rectRight - arrowWidth, rectMidHeight + arrowHeight);

    // set up for Ticks
    g.setFont(PropertyPanel.teenyFont);
    FontMetrics fm = g.getFontMetrics();

    // determine a scaler to de-noise tickMarks
    double labelScaler = Math.pow(10, -Math.floor(log10((tickMax-tickMin)/2)));
    // Add Horizontal Tick Mark on Line for every Tick
    double dTick = (tickMax-tickMin)/numTicks;
    for (double i = tickMin ; i <= tickMax ; i+= dTick) {
      int tickX = toScreenX(i);
      // Draw tick mark across the bar
      g.drawLine( tickX, rectMidHeight - 2, tickX, rectMidHeight + 2 );
      // show label
      double ii = Math.round(i * 1000.0) / 1000.0;
      if (ii * labelScaler == Math.floor(ii * labelScaler)) {
        String tickStr = DF1.format(ii);
        g.drawString( tickStr, tickX - fm.stringWidth(tickStr)/ 2, rectMidHeight + 15);
      }
    }

    // Draw Popup Label when adjusting
    if (isAdjusting) {
      String valStr = "";
      int valWidth, valHeight, valX, valY;
      // bound mouseX from left and right
      int boundedMouseX = (int) mouseX;
      if ( boundedMouseX < toScreenX(tickMin) )
    	  boundedMouseX = toScreenX(tickMin);
      if ( boundedMouseX > toScreenX(tickMax) )
    	  boundedMouseX = toScreenX(tickMax);
      
      // The low value's label goes right of the pointer and the high value's label left of it,
      // each in yellow on a black box.
      if (pick == PICK_MIN) {
        valStr = "" + getLowValueNice();
        valWidth = fm.stringWidth(valStr);
        valHeight= fm.getHeight();
        valX = boundedMouseX + 4;
        valY = rectMidHeight + valHeight / 2;
        g.setColor(Color.black);
        g.fillRect(valX, valY-valHeight+1, valWidth+4, valHeight-1);
        g.setColor(Color.yellow);
        g.drawString(valStr, valX+2, valY-2);
      } else if (pick == PICK_MAX){
        valStr = "" + getHighValueNice();
        valWidth = fm.stringWidth(valStr);
        valHeight= fm.getHeight();
        valX = boundedMouseX - 4;
        valY = rectMidHeight + valHeight / 2;
        g.setColor(Color.black);
        g.fillRect(valX-valWidth-4, valY-valHeight+1, valWidth+4, valHeight-1);
        g.setColor(Color.yellow);
        g.drawString(valStr, valX - valWidth, valY-2);
      } else {
        // Reached when the press hit no handle, or when both handles were picked and the drag has
        // not yet chosen one.
        System.out.println("What is pick?  " + pick);
      }
    }
  }

  /**
   * Inverse of toScreenX, going from pixel to value.
   */
  private double toLocalX(double x) {
    Dimension sz = getSize();
    double xScale = (sz.width - 2 * arrowWidth - 20.0)/(getMaximum() - getMinimum());
    return (x - arrowWidth - 10) / xScale + getMinimum();
  }

  /**
   * Example: with width 200 and range 0..100 there are 200-10-20 = 170 px and a scale of 1.7, so
   * value 50 maps to 85 + 15 = 100, and toLocalX(100) gives 50 back. The pixel is truncated to int
   * and depends on getSize.
   */
  private int toScreenX(double x) {
    Dimension sz = getSize();
    double xScale = (sz.width - 2 * arrowWidth - 20.0)/(getMaximum() - getMinimum());
    return ((int) ( (x - getMinimum()) * xScale)) + arrowWidth + 10;
  }

  /**
   * Returns the bitmask of the handles within PICK_WIDTH pixels of x.
   */
  private int pickHandle(double x) {
    int minX = toScreenX(lowVal), maxX = toScreenX(highVal);
    int pick = PICK_NONE;
    if (Math.abs(x - minX) < PICK_WIDTH) pick |= PICK_MIN;
    if (Math.abs(x - maxX) < PICK_WIDTH) pick |= PICK_MAX;
    return pick;
  }

/*
** MouseListener events......
*/
  public void mousePressed(MouseEvent e) {
    if ( ! enabled ) return;
    isAdjusting = true;
    pick = pickHandle(e.getX());
    pickOffset = e.getX() - toScreenX(getLowValue());
    // The press position is the reference used to tell drag direction when the handles overlap.
    mouseX = e.getX();
  }

  public void mouseClicked(MouseEvent e) { 
    if ( ! enabled ) return;
    if(e.getClickCount() == 2) {
      isInverted = !isInverted;
      repaint();
      if(actionListener != null) {
        actionListener.actionPerformed(new ActionEvent(this, 0, ""));
      }
    }
  }

  public void mouseReleased(MouseEvent e) {
	if ( ! enabled ) return;
    isAdjusting = false;
    
    // if slider is too narrow compared to widget
    if ( toScreenX(highVal)-toScreenX(lowVal) < getWidth()*0.8 ) {
    	// setMinimum and setMaximum each call makeTicks. The explicit call covers the final range,
    	// and the tick bounds, which enclose the values up to makeTicks' 3-decimal rounding, then
    	// widen the range around the selection.
    	setMinimum(lowVal);
    	setMaximum(highVal);
    	makeTicks();  	// go to nice even number   
        setMinimum( tickMin );
        setMaximum( tickMax );
    }

    // Sent on every release while enabled, even when nothing moved.
    if(actionListener != null) {
      actionListener.actionPerformed(new ActionEvent(this, 0, ""));
    }
  }

  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {
    setCurs(Cursor.DEFAULT_CURSOR);
  }

/*
** MouseMotionListener events......
*/

  private void setCurs(int c) {
    // Walks up to the containing Window and sets the cursor there; does nothing if the widget is
    // not yet in a window.
    Component frame = this;
    Cursor cursor = Cursor.getPredefinedCursor(c);
    while (frame != null && !(frame instanceof Window)) {
      frame = frame.getParent();
    }
    if (frame != null && frame.getCursor() != cursor) {
        frame.setCursor(cursor);
    }
  }

  public void mouseMoved(MouseEvent e) {
	if ( ! enabled ) return;
    // PICK_NONE has no case, so the cursor stays as it was until a handle is hovered or
    // mouseExited resets it.
    switch (pickHandle(e.getX())) {
      case PICK_MIN:
        setCurs(Cursor.W_RESIZE_CURSOR);
        break;
      case PICK_MAX:
        setCurs(Cursor.E_RESIZE_CURSOR);
        break;
      case PICK_MIN + PICK_MAX:
        setCurs(Cursor.W_RESIZE_CURSOR);
        break;
    }
  }

  public void mouseDragged(MouseEvent e) {
	if ( ! enabled ) return;
    double xpos = e.getX();
    double x = toLocalX(xpos);

    // With the handles overlapping, a move of more than 2 px from mouseX chooses the handle; e.g.
    // a press at 100 and a drag to 103 picks the max handle. Returning early leaves mouseX as it
    // was, so small moves add up.
    if (pick == (PICK_MIN + PICK_MAX)) {
      if (xpos - mouseX > 2)
        pick = PICK_MAX;
      else if (xpos - mouseX < -2)
        pick = PICK_MIN;
      else
        return;
    }
    mouseX = xpos;
    // The strict comparisons keep a handle from reaching or passing the other. Dragging past the
    // visible range widens it, up to the hard limits.
    if (pick == PICK_MIN && x < getHighValue()) {
      setLowValue(x);
    } else if (pick == PICK_MAX && x > getLowValue()) {
      setHighValue(x);
    }
  }

  /**
   * The press, click, release, move and drag handlers return early while this flag is false, and
   * painting uses gray and white.
   */
  public void setEnabled( boolean enabled )
  {
	  this.enabled = enabled;
	  repaint();
  }
  


  public void setFilterRange(String speedFilter) {
    double s1, s2;
    // "", "0" and "0 0" reset the selection to the full hard range, not inverted.
    if ("".equals(speedFilter) || "0".equals(speedFilter) || "0 0".equals(speedFilter)) {
      // Reset everything to NONE
      setLowValue(hardMin);
      setHighValue(hardMax);
      setInverted(false);
    } else {
      // Split the string up into the speed filters
      String[] parts = speedFilter.split("[, |]+", 2);
      if (parts != null && parts.length >= 2) {
        s1 = Double.parseDouble(parts[0]);
        s2 = Double.parseDouble(parts[1]);
        // When the first value is not below the second, equal values included, the selection is
        // inverted; e.g. "40 10" gives low 10 and high 40, inverted.
        if (s1 < s2) {
          setInverted(false);
          setLowValue(s1);
          setHighValue(s2);
        } else {
          setInverted(true);
          setLowValue(s2);
          setHighValue(s1);
        }
        // Zooms as mouseReleased does, but regardless of pixel width.
        if (lowVal < highVal) {
    	  setMinimum(lowVal);
        setMaximum(highVal);
        makeTicks();  	// go to nice even number   
            setMinimum( tickMin );
            setMaximum( tickMax );
        }
      }
    }
  }

  // base-10 logarithm
  private double log10(double x)
  {
      // log10(e) converts the natural log to base 10.
      final double log10e = 0.434294481;
      return (double)(Math.log(x) * log10e);
  }
  

  // compute nice tick bounds and tick count for the current range
  private void makeTicks()
  {
    double max, min, cell, diff;
    final double EPS = 0.0;
    long i_small, i_large;

    max = getMaximum();
    min = getMinimum();
    diff = max - min;

    // Both bounds are zero.
    if ((diff) == 0.0 && max == 0.0) 
    { /* Special case: all entries are 0.0. */
        cell = 1.0;
        i_small = 1;
    } else {
        double U;                             /* Upper bound on cell size */
        cell = Math.max(Math.abs(max), Math.abs(min)); 
        // The range counts as nearly equal when diff is below 10*max|value|/Integer.MAX_VALUE; the
        // step is then built from a quarter of the magnitude instead of from diff.
        U = 10. * cell / Integer.MAX_VALUE;
        i_small = diff < U ? 1 : 0;
    } 
  
    if (i_small != 0) {
        /* Special case: all entries (nearly) equal */
        cell *= .25;
    } else
        cell = diff;

    // Raw step: the range divided by the preferred tick count.
    cell /= preferredNumTicks;

    /* Find appropriate value for "cell",
            *  a multiple of a power of 10. */

    {
        // Snaps the step to the nearest of 1, 2, 4, 5 or 10 times a power of ten; e.g. 3.7 has
        // base 1 and becomes 4. Because the tests are strict, a tie keeps the earlier candidate.
        double base = Math.pow(10, Math.floor(log10(cell)));
        double unit = base;
        double U = 2 * base;

        if (Math.abs(U - cell) < Math.abs(unit - cell)) unit = U;
        U = 4 * base;
        if (Math.abs(U - cell) < Math.abs(unit - cell)) unit = U;
        U = 5 * base;
        if (Math.abs(U - cell) < Math.abs(unit - cell)) unit = U;
        U = 10 * base;
        if (Math.abs(U - cell) < Math.abs(unit - cell)) unit = U;

        cell = unit;

    }

    /* Now make  'min' and 'max'  be "nice" integer multiples of cell: */
    {
        // With EPS at 0.0 these loops only correct floating-point results, so tickMin <= min and
        // tickMax >= max. Example: range 3..40 with 10 ticks gives cell 4, ns 0 and nu 10, so
        // ticks run 0..40 with numTicks 10.
        int ns = (int) Math.floor(min / cell);

        while (ns * cell > min * (1 - EPS))
            ns--;

        int nu = (int) Math.ceil(max / cell);
        while (nu * cell < max * (1 + EPS))
            nu++;

        numTicks = nu - ns;

        tickMin = ns * cell;
        tickMax = nu * cell;
    }
    // Rounding to three decimals drops float noise such as 0.30000000000000004.
    tickMin = Math.round(tickMin * 1000.0) / 1000.0;
    tickMax = Math.round(tickMax * 1000.0) / 1000.0;


  }

}
