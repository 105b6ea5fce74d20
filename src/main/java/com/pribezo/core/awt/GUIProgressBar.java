/*
 * Draws progress between a minimum and a maximum as one of three styles: a filled bar, a row of
 * single-colour LED boxes, or a row of boxes shaded across hues. setValue clamps and stores the
 * new value, and repaints at once only when the number of filled pixels or lit boxes changes. The
 * change checks and the painting methods share the same percent and geometry calculations. Action
 * listeners can also receive one "DisplayProgress" event when a run looks slow; it is re-armed
 * whenever the value returns to the minimum.
 */
package com.pribezo.core.awt;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class GUIProgressBar extends GUIPanel {

// bar types
	public final static int BAR = 0;
	public final static int LED = 1;
	public final static int RAINBOW_LED = 2;

	private static final int BACKGROUND_BORDER = 0;
	private static final int WHITE_BORDER = 2;

	/**
	 * Estimated total run time, in milliseconds, above which setAutoNotifyValue fires its action.
	 */
	private static final int TIME_THRESHOLD = 5000;

	// steps/increments to reach progress min/max
	private int minValue;
	private int maxValue;

	// current progress
	private int value;

	// type of progress bar to display
	private int barType;

	private Color barColor;
	private int ledBoxes;
	private int ledBorder;

	private ActionListener actionListener;

	/**
	 * zeroTime is when the value last went back to the minimum. hasNotified stays true from the
	 * first action until that happens again.
	 */
	private long zeroTime;
	private long estimatedCompletionTime;
	private boolean hasNotified;

	public GUIProgressBar() {
		super(new Dimension(-1, LookAndFeel.getProgressBarHeight()));

		setBorderType(WHITE_BORDER);
		setDoubleBuffered(true);

		setBarColor(Color.blue);
		setBarType(BAR);
		setMinValue(0);
		setMaxValue(100);

		setLedBoxes(10);
		setLedBorder(2);

		hasNotified = false;
		zeroTime = 0;

	}

	/**
	 * setMinValue moves the value to the new minimum, clamped by the maximum in force at that
	 * point (100 by default), before the new maximum is applied.
	 */
	public GUIProgressBar(int minValue, int maxValue) {
		this();
		setMinValue(minValue);
		setMaxValue(maxValue);
	}

	public GUIProgressBar(int barType) {
		this();
		setBarType(barType);
	}

	public GUIProgressBar(int barType, int minValue, int maxValue) {
		this(minValue, maxValue);
		setBarType(barType);
	}

	/**
	 * Also resets the value to the new minimum, which restarts the notify timer.
	 */
	public void setMinValue(int value) {
		minValue = value;
		invalidate();
		repaint();
		setValue(minValue);
	}

	public int getMinValue() {
		return minValue;
	}

	/**
	 * Leaves the current value alone; a value above a lowered maximum remains until the next
	 * setValue clamps it.
	 */
	public void setMaxValue(int value) {
		maxValue = value;
		invalidate();
		repaint();
	}

	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * Fraction of the range covered by the stored value; for example, 50 in 0..200 gives 0.25.
	 */
	public double getPercentComplete() {
		try {
			return ( (double) (getValue() - getMinValue())) / (getMaxValue() - getMinValue());
		}
		catch (Exception e) {
			return 0;
		}
	}

	public int getValue() {
		return value;
	}

	public boolean setValue() {
		return setValue(getValue() + 1);
	}

	/**
	 * Hands the raw value to the notify check before clamping and storing it, so that check sees
	 * the previously stored value through getPercentComplete. Returns true only when the visible
	 * amount changes. With a 200-pixel track and range 0..1000, going from 3 to 10 moves the
	 * percent from 0 to 1 and the bar from 0 to 2 pixels. Types other than BAR compare lit box
	 * counts instead.
	 */
	public boolean setValue(int newValue) {
		// used to create action events based on time
		setAutoNotifyValue(newValue);

		if (newValue < getMinValue()) {
            newValue = getMinValue();
        }
		if (newValue > getMaxValue()) {
            newValue = getMaxValue();
        }

		if (getBarType() == BAR) {
			int currentPixelWidth = getPixelBarWidth(value);
			int newPixelWidth = getPixelBarWidth(newValue);
			value = newValue;
			if (currentPixelWidth != newPixelWidth) {
				paint();
				return true;
			}
		}
		else {
			int currentBoxes = getLEDBoxTotal(value);
			int newBoxes = getLEDBoxTotal(newValue);
			value = newValue;
			if (currentBoxes != newBoxes) {
				paint();
				return true;
			}
		}

		return false;
	}

	// used to create an action event using time factors
	public void setAutoNotifyValue(int n) {
		// Any value at or below the minimum restarts the clock and re-arms notification.
		long nowTime;
		long sofar;
		int percent;

		if (n <= getMinValue()) {
			hasNotified = false;
			zeroTime = System.currentTimeMillis();
		}

		// don't fire more than once
		if (hasNotified) {
            return;
        }
		if (actionListener == null) {
            return;
        }

		nowTime = System.currentTimeMillis();
		sofar = (nowTime - zeroTime);

		percent = (int) (getPercentComplete() * 100);

		// not enough data points
		if (percent < 50) {
			// Below 50 percent the action fires on elapsed time alone, once more than 2000 ms have
			// passed.
			if (sofar > 2000) {
                fireActionEvent("DisplayProgress");
            }
			return;
		}

		// Extrapolates total duration from elapsed time. 60 percent after 4000 ms gives
		// 4000*100/60 = 6666 ms, over the threshold, so the action fires. 80 percent after 3000 ms
		// gives 3750 ms, and it does not.
		estimatedCompletionTime = ( (sofar * 100) / percent);

		if (estimatedCompletionTime > TIME_THRESHOLD) {
            fireActionEvent("DisplayProgress");
        }
	}

	public void increment() {
		setValue(getValue() + 1);
	}

	public void increment(int amount) {
		setValue(getValue() + amount);
	}

	public void increment(long amount) {
		// The long is narrowed to int, so amounts outside the int range wrap.
		increment( (int) amount);
	}

	/**
	 * BAR and LED reset the colour, so a custom colour has to be set after the type. RAINBOW_LED
	 * keeps the current colour, which its painting does not use.
	 */
	public void setBarType(int barType) {
		this.barType = barType;
		if (barType == BAR) {
            setBarColor(Color.blue);
        }
		if (barType == LED) {
            setBarColor(Color.green);
        }
		repaint();
	}

	public int getBarType() {
		return barType;
	}

	public void setBarColor(Color barColor) {
		this.barColor = barColor;
		repaint();
	}

	public Color getBarColor() {
		return barColor;
	}

	public void setLedBoxes(int total) {
		ledBoxes = total;
		repaint();
	}

	public void setLedBorder(int size) {
		ledBorder = size;
		repaint();
	}

// ---------------------------------------------------------------------------
// painting
// ---------------------------------------------------------------------------

	private int getValuePercent(int value) {
		// Whole percent truncated by integer division: 2 in 0..3 gives 66. Equal bounds divide by
		// zero, and the caught exception yields 0.
		int valuePercent;
		try {
			valuePercent = (100 * (value - getMinValue()) /
			          (getMaxValue() - getMinValue()));
		}
		catch (Exception e) {
			valuePercent = 0;
		}

		return valuePercent;
	}

	private int getPixelBarWidth(int value) {
		// Repeats paintBar's geometry (the grow by 0, then 2 pixels in on each side), so the
		// redraw decision in setValue matches what is drawn. The two must change together.
		int barWidth;
		Rectangle r = getDrawableRectangle();
		r.grow(BACKGROUND_BORDER, BACKGROUND_BORDER);
		r.grow( -2, -2);

		// set bar width
		barWidth = (r.width * getValuePercent(value)) / 100;

		return barWidth;
	}

	private int getLEDBoxTotal(int value) {
		// Example: 10 boxes at 66 percent gives 6 lit.
		int boxes = (ledBoxes * getValuePercent(value)) / 100;
		return boxes;
	}

	public void paint() {
		// Draws synchronously through getGraphics instead of queueing a repaint. getGraphics is
		// null while the component is not displayable, and then nothing is drawn.
		invalidate();

		// paint area background
		Graphics g = getGraphics();
		if (g != null) {
            paint(g);
        }
	}

	public void paintPanel(Graphics g) {

		super.paintPanel(g);

		// A type outside the three constants draws nothing beyond super.paintPanel.
		if (barType == BAR) {
            paintBar(g);
        }
		if (barType == LED) {
            paintLED(g);
        }
		if (barType == RAINBOW_LED) {
            paintRainbowLED(g);
        }

		return;
	}

	private void paintBar(Graphics g) {
		int barWidth;
		Rectangle r = getDrawableRectangle();

		r.grow(BACKGROUND_BORDER, BACKGROUND_BORDER);

		// draw a white background
		g.setColor(Color.white);
		g.fillRect(r.x, r.y, r.width, r.height);

		// draw a black border
		g.setColor(Color.black);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

		// The bar fills inside a 2-pixel margin within the outline. A 104-pixel area gives a
		// 100-pixel track, so 37 percent fills 37 pixels.
		r.grow( -2, -2);
		g.setColor(barColor);

		barWidth = (r.width * getValuePercent(value)) / 100;
		g.fillRect(r.x, r.y, barWidth, r.height);

		return;
	}

	private void paintLED(Graphics g) {
		int boxWidth;
		int boxHeight;
		int x;
		int y;

		Rectangle r = getDrawableRectangle();

		// paint area background
		r.grow(BACKGROUND_BORDER, BACKGROUND_BORDER);

		// Each box's left edge multiplies i by the width before dividing, so rounding does not
		// accumulate. With width 102, border 2 and 10 boxes, box i starts at x+2+10i with a
		// 6-pixel fill, leaving a border-sized gap. ledBoxes must be above zero or the division
		// throws.
		y = r.y + ledBorder;
		boxHeight = r.height - (2 * ledBorder);
		boxWidth = (r.width - ledBorder) / ledBoxes;

		r.x += ledBorder;

		Color offColor = barColor.darker().darker().darker();

		for (int i = 0; i < ledBoxes; i++) {
			x = (r.x + (i * (r.width - ledBorder) / ledBoxes));

			g.setColor(Color.black);
			g.drawRect(x, y, boxWidth - ledBorder - 1, boxHeight - 1);

			g.setColor(barColor);
			// Box i is lit when its index is below getLEDBoxTotal, so lit boxes fill from the
			// left.
			if (getLEDBoxTotal(value) <= i) {
                g.setColor(offColor);
            }
			g.fillRect(x + 1, y + 1, boxWidth - ledBorder - 2, boxHeight - 2);

		}

		return;
	}

	private void paintRainbowLED(Graphics g) {
		int boxWidth;
		int boxHeight;
		int x;
		int y;

		Rectangle r = getDrawableRectangle();

		// paint area background
		r.grow(BACKGROUND_BORDER, BACKGROUND_BORDER);

		y = r.y + ledBorder;
		boxHeight = r.height - (2 * ledBorder);
		boxWidth = (r.width - ledBorder) / ledBoxes;

		r.x += ledBorder;

		// Hue steps evenly from 0.25 at the left toward 0, which is red on the HSB wheel. With 10
		// boxes the last box gets 0.025.
		double hueLeft = .25;
		double hueRight = 0;

		double hueIncrement = (hueRight - hueLeft) / ledBoxes;

		double hue = hueLeft;
		for (int i = 0; i < ledBoxes; i++) {
			x = (r.x + (i * (r.width - ledBorder) / ledBoxes));

			g.setColor(Color.black);
			g.drawRect(x, y, boxWidth - ledBorder - 1, boxHeight - 1);

			Color onColor = Color.getHSBColor( (float) hue, 1f, 1f);
			// Unlit boxes keep their hue at 0.18 brightness.
			Color offColor = Color.getHSBColor( (float) hue, 1f, .18f);

			g.setColor(onColor);

			if (getLEDBoxTotal(value) <= i) {
                g.setColor(offColor);
            }

			g.fillRect(x + 1, y + 1, boxWidth - ledBorder - 2, boxHeight - 2);

			hue += hueIncrement;
		}

		return;
	}

// --------------------------------------------------------------------
// action events
// --------------------------------------------------------------------

	public void addActionListener(ActionListener l) {
		// actionListener stays null while no listener is registered, and that also disables
		// auto-notification.
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public void removeActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	public void fireActionEvent(String command) {
		// only generate if requested
		if (actionListener == null) {
            return;
        }
		// Set even when this is called directly, which blocks further automatic events until the
		// value returns to the minimum.
		hasNotified = true;
		actionListener.actionPerformed(new ActionEvent(this, 0, command));
	}

}
