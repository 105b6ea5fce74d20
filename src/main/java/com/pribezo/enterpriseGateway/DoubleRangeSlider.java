package com.pribezo.enterpriseGateway;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

/**

 A DoubleRangeSlider lets the user pick two cut-offs in a range of whole numbers,
 the low one always below the high one: red up to the low cut-off, yellow up to
 the high one, green above it. The int twin of FilterRangeSlider.
 */
public class DoubleRangeSlider extends JComponent
                        implements MouseListener, MouseMotionListener {
  final static int PICK_NONE = 0;
  final static int PICK_LOW = 1;
  final static int PICK_HIGH = 2;
  final static int PICK_WIDTH = 6; // mouse tolerance when picking

  private int min, max;
  private int lowVal, highVal;
  private int preferredNumTicks = 10;

  private int pick;
  private int mouseX;
  private int pressedLow, pressedHigh; // values when the mouse went down
  private int arrowWidth = 5, arrowHeight = 3;
  private boolean isAdjusting;

  private DoubleRangeSliderListener sliderListener;

  public DoubleRangeSlider(int min, int max, int lowValue, int highValue) {
    if ( max <= min )
      max = min + 1;
    this.min = min;
    this.max = max;
    highVal = bound(highValue, min + 1, max);
    lowVal = bound(lowValue, min, highVal - 1);
    setPreferredSize(new Dimension(200, 32));
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  public void setSliderListener(DoubleRangeSliderListener sliderListener) {
    this.sliderListener = sliderListener;
  }

  /*
   * Sets the low cut-off; a value at or above the high one pushes the high one up
   */
  public void setLowValue(int lowValue) {
    lowValue = bound(lowValue, min, max - 1);
    if ( lowValue >= highVal )
      changeHighValue(lowValue + 1);
    changeLowValue(lowValue);
    repaint();
  }

  /*
   * Sets the high cut-off; a value at or below the low one pushes the low one down
   */
  public void setHighValue(int highValue) {
    highValue = bound(highValue, min + 1, max);
    if ( highValue <= lowVal )
      changeLowValue(highValue - 1);
    changeHighValue(highValue);
    repaint();
  }

  // the listener hears every change, except while the mouse drags (it hears those on release)
  private void changeLowValue(int lowValue) {
    if ( lowValue == lowVal )
      return;
    lowVal = lowValue;
    if ( ! isAdjusting && sliderListener != null )
      sliderListener.lowValueChanged(lowVal);
  }

  private void changeHighValue(int highValue) {
    if ( highValue == highVal )
      return;
    highVal = highValue;
    if ( ! isAdjusting && sliderListener != null )
      sliderListener.highValueChanged(highVal);
  }

  private int bound(int value, int lower, int upper) {
    if ( value < lower )
      return lower;
    if ( value > upper )
      return upper;
    return value;
  }

  private Rectangle getInBounds() {
    Dimension sz= getSize();
    Insets insets= getInsets();
    return new Rectangle(insets.left, insets.top,
                         sz.width-insets.left-insets.right,
                         sz.height-insets.top-insets.bottom);
  }


  protected void paintComponent(Graphics g) {
    Rectangle rect = getInBounds();
    boolean enabled = isEnabled();
    int lowX = toScreenX(lowVal), highX = toScreenX(highVal);
    int minX = toScreenX(min), maxX = toScreenX(max);
    int rectLeft = rect.x, rectRight = rect.x + rect.width;
    int rectTop = rect.y, rectBottom = rect.y + rect.height / 2;
    int rectHeight = rectBottom - rectTop;
    int rectMidHeight = (rectTop + rectBottom) / 2;

    // Fill the three zones
    g.setColor(enabled ? Color.red : Color.gray);
    g.fill3DRect(minX, rectTop, lowX - minX, rectHeight, true);
    g.setColor(enabled ? Color.yellow : Color.lightGray);
    g.fill3DRect(lowX, rectTop, highX - lowX, rectHeight, true);
    g.setColor(enabled ? Color.green : Color.gray);
    g.fill3DRect(highX, rectTop, maxX - highX, rectHeight, true);

    // Draw the two handles
    g.setColor(enabled ? Color.black : Color.white);
    g.drawLine(lowX, rectTop, lowX, rectBottom - 2);
    g.drawLine(lowX + 1, rectTop, lowX + 1, rectBottom - 2);
    g.drawLine(highX - 1, rectTop, highX - 1, rectBottom - 2);
    g.drawLine(highX, rectTop, highX, rectBottom - 2);

    // Draw Axis With End Arrows
    g.setColor(enabled ? getForeground() : Color.white);
    // Draw Horizontal Bar
    g.drawLine(rectLeft, rectMidHeight, rectRight, rectMidHeight);
    // Draw Left Arrow
    g.drawLine(rectLeft, rectMidHeight, rectLeft + arrowWidth, rectMidHeight - arrowHeight);
    g.drawLine(rectLeft, rectMidHeight, rectLeft + arrowWidth, rectMidHeight + arrowHeight);
    // Draw Right Arrow
    g.drawLine(rectRight, rectMidHeight, rectRight - arrowWidth, rectMidHeight - arrowHeight);
    g.drawLine(rectRight, rectMidHeight, rectRight - arrowWidth, rectMidHeight + arrowHeight);

    // set up for Ticks
    g.setFont(getFont().deriveFont(Font.BOLD, 9f));
    FontMetrics fm = g.getFontMetrics();

    // a tick mark at every multiple of a nice step, its label under the bar
    int step = tickStep();
    int labelY = rectBottom + fm.getAscent() + 1;
    int first = (int) Math.ceil((double) min / step) * step;
    for (int i = first ; i <= max ; i += step) {
      int tickX = toScreenX(i);
      g.drawLine( tickX, rectMidHeight - 2, tickX, rectMidHeight + 2 );
      String tickStr = "" + i;
      g.drawString( tickStr, tickX - fm.stringWidth(tickStr)/ 2, labelY);
    }

    // Draw Popup Label when adjusting
    if (isAdjusting) {
      String valStr;
      int valWidth, valHeight, valX, valY;
      valHeight= fm.getHeight();
      valY = rectMidHeight + valHeight / 2;
      if (pick == PICK_LOW) {
        valStr = "" + lowVal;
        valWidth = fm.stringWidth(valStr);
        valX = lowX + 4;
        g.setColor(Color.black);
        g.fillRect(valX, valY-valHeight+1, valWidth+4, valHeight-1);
        g.setColor(Color.yellow);
        g.drawString(valStr, valX+2, valY-2);
      } else if (pick == PICK_HIGH) {
        valStr = "" + highVal;
        valWidth = fm.stringWidth(valStr);
        valX = highX - 4;
        g.setColor(Color.black);
        g.fillRect(valX-valWidth-4, valY-valHeight+1, valWidth+4, valHeight-1);
        g.setColor(Color.yellow);
        g.drawString(valStr, valX - valWidth - 2, valY-2);
      }
    }
  }

  // a step of 1, 2 or 5 times a power of ten, near the preferred number of ticks
  private int tickStep() {
    double cell = (double) (max - min) / preferredNumTicks;
    int step = 1;
    while (step * 10 <= cell)
      step *= 10;
    if (step * 5 <= cell)
      step *= 5;
    else if (step * 2 <= cell)
      step *= 2;
    return step;
  }

  private int toLocalX(int x) {
    Dimension sz = getSize();
    double xScale = (sz.width - 2 * arrowWidth - 20.0)/(max - min);
    return (int) Math.round((x - arrowWidth - 10) / xScale) + min;
  }

  private int toScreenX(int x) {
    Dimension sz = getSize();
    double xScale = (sz.width - 2 * arrowWidth - 20.0)/(max - min);
    return ((int) ( (x - min) * xScale)) + arrowWidth + 10;
  }

  private int pickHandle(int x) {
    int lowX = toScreenX(lowVal), highX = toScreenX(highVal);
    int pick = PICK_NONE;
    if (Math.abs(x - lowX) < PICK_WIDTH) pick |= PICK_LOW;
    if (Math.abs(x - highX) < PICK_WIDTH) pick |= PICK_HIGH;
    return pick;
  }

/*
** MouseListener events......
*/
  public void mousePressed(MouseEvent e) {
    if ( ! isEnabled() ) return;
    pick = pickHandle(e.getX());
    if ( pick == PICK_NONE ) return;
    isAdjusting = true;
    pressedLow = lowVal;
    pressedHigh = highVal;
    mouseX = e.getX();
  }

  public void mouseClicked(MouseEvent e) {}

  public void mouseReleased(MouseEvent e) {
    if ( ! isAdjusting ) return;
    isAdjusting = false;
    repaint();

    if ( sliderListener != null ) {
      if ( lowVal != pressedLow )
        sliderListener.lowValueChanged(lowVal);
      if ( highVal != pressedHigh )
        sliderListener.highValueChanged(highVal);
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
    if ( ! isEnabled() ) return;
    switch (pickHandle(e.getX())) {
      case PICK_LOW:
        setCurs(Cursor.W_RESIZE_CURSOR);
        break;
      case PICK_HIGH:
        setCurs(Cursor.E_RESIZE_CURSOR);
        break;
      case PICK_LOW + PICK_HIGH:
        setCurs(Cursor.W_RESIZE_CURSOR);
        break;
    }
  }

  public void mouseDragged(MouseEvent e) {
    if ( ! isAdjusting ) return;
    int xpos = e.getX();
    int x = toLocalX(xpos);

    // both handles under the mouse: the direction of the drag picks one
    if (pick == (PICK_LOW + PICK_HIGH)) {
      if (xpos - mouseX > 2)
        pick = PICK_HIGH;
      else if (xpos - mouseX < -2)
        pick = PICK_LOW;
      else
        return;
    }
    mouseX = xpos;
    if (pick == PICK_LOW) {
      changeLowValue(bound(x, min, highVal - 1));
    } else if (pick == PICK_HIGH) {
      changeHighValue(bound(x, lowVal + 1, max));
    }
    repaint();
  }

}
