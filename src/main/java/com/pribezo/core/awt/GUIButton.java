/*
 * Draws a text button on a Canvas and turns raw mouse events into action events. A press arms the
 * button, leaving its area disarms it, and a release while armed fires an ActionEvent whose id is
 * the click count and whose command is the text. With MULTIPLE behaviour the release flips the
 * selected state before firing. Listeners are chained through AWTEventMulticaster.
 */
package com.pribezo.core.awt;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * A push button that can also be a selectable item (behaviour MULTIPLE toggles
 * its selection on each click). Its action events carry the click count as
 * their id (1 = single, 2 = double click) and the mouse modifiers.
 */
public class GUIButton extends Canvas {

	// behaviours
	public final static int PUSH = 0;
	public final static int MULTIPLE = 1;
	public final static int SINGLE = 2;

	private String text;
	private int behaviour = PUSH;
	private boolean selected;
	private boolean armed;
	private ActionListener actionListener;

	public GUIButton(String text) {
		this.text = text;
		setFont(LookAndFeel.getLabelFont());
		setBackground(LookAndFeel.getBackgroundColor());
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
		repaint();
	}

	public void setBehaviour(int behaviour) {
		this.behaviour = behaviour;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean state) {
		selected = state;
		repaint();
	}

	public boolean isArmed() {
		return armed;
	}

	public void setArmed(boolean state) {
		armed = state;
		repaint();
	}

	public Dimension getPreferredSize() {
		// Pads the text by 10 pixels on each side and 5 above and below, so a 60-pixel-wide string
		// of height 16 gives 80 by 26.
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(fm.stringWidth(text) + 20, fm.getHeight() + 10);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		g.setColor(selected ? getBackground().darker() : getBackground());
		g.fillRect(0, 0, d.width, d.height);
		// The bevel is drawn raised only while the button is neither armed nor selected, so
		// pressing or selecting shows it sunk.
		g.draw3DRect(0, 0, d.width - 1, d.height - 1, !(armed || selected));
		FontMetrics fm = g.getFontMetrics();
		g.setColor(isEnabled() ? getForeground() : getBackground().darker());
		// The baseline at (height + ascent - descent) / 2 centres the glyphs vertically: height
		// 26, ascent 13 and descent 3 give 18.
		g.drawString(text, (d.width - fm.stringWidth(text)) / 2, (d.height + fm.getAscent() - fm.getDescent()) / 2);
	}

	protected void processMouseEvent(MouseEvent event) {
		super.processMouseEvent(event);
		// A disabled button still hands the event to mouse listeners through super, but it never
		// arms or fires.
		if (!isEnabled()) {
            return;
        }
		if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            setArmed(true);
        }
		if (event.getID() == MouseEvent.MOUSE_EXITED) {
            setArmed(false);
        }
		// Requiring armed means a release after the pointer left and came back does nothing,
		// because entering never re-arms.
		if (event.getID() == MouseEvent.MOUSE_RELEASED && armed) {
			setArmed(false);
			if (behaviour == MULTIPLE) {
                setSelected(!selected);
            }
			fireActionEvent(event.getClickCount(), event.getModifiers());
		}
	}

	/**
	 * With no listener added this does nothing.
	 */
	public void fireActionEvent(int clickCount, int modifiers) {
		if (actionListener != null) {
            actionListener.actionPerformed(new ActionEvent(this, clickCount, text, modifiers));
        }
	}

	public void addActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public void removeActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}
}
