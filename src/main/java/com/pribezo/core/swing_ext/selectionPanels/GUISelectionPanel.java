/*
 * Makes the flowing button panel a selection area. Presses and drags on the inner main panel build
 * a rubber-band rectangle, and every visible AbstractSelectionButton child whose bounds meet it is
 * selected; shift toggles or extends the selection. Selection lives in each button's own flag, and
 * selectedList only caches the visible selected buttons, dropped by bulk select or deselect calls
 * and by invalidate. The rectangle is drawn through the paintMainPanel hook. A release fires
 * BUTTONS_SELECTED, and a double click on the lone selected button fires BUTTON_DOUBLE_CLICKED.
 */
package com.pribezo.core.swing_ext.selectionPanels;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPopupMenu;

/**
 * A Drag and drop region for collecting selectable panels.
 */
public class GUISelectionPanel extends GUILongPanel implements MouseListener, MouseMotionListener {
	/**
	 * These values become the ActionEvent id, so listeners tell the cases apart with getID(); the
	 * String form of fireActionEvent always sends MENU_COMMAND.
	 */
	public static final int BUTTONS_SELECTED = 0;
	public static final int BUTTON_DOUBLE_CLICKED = 1;
	public static final int MENU_COMMAND = 2;
	/**
	 * Press anchor in main panel coordinates after clamping; mouseDragged reads it, so a drag
	 * relies on a preceding press.
	 */
	private Point mousePressedPoint;
	private Rectangle highlightRectangle;
	/**
	 * Visible selected buttons in component order; null means getSelectedButtons must rebuild it.
	 */
	private AbstractSelectionButton[] selectedList;
	/**
	 * Selection snapshot taken at press time when shift is held or the press lands on a selected
	 * button; every rectangle update re-selects these, and release clears it.
	 */
	private AbstractSelectionButton[] oldSelectedList;
	private ActionListener actionListener;
	private JPopupMenu popUpMenu;
	private Color dragColor;

	public GUISelectionPanel() {
		// Listeners sit on the main panel, so event points share the coordinate space of the
		// buttons' bounds.
		getMainPanel().addMouseListener(this);
		getMainPanel().addMouseMotionListener(this);
		getMainPanel().setAutoscrolls(true);
		setAlignment(CENTER);
		setDragColor(Color.lightGray);
		// Replaces the 5 pixel default from GUILongPanel.
		vgap = 10;
	}

	/**
	 * Highlight Color
	 * @return Returns the dragColor.
	 */
	public Color getDragColor() {
		return dragColor;
	}
	/**
	 * @param dragColor The dragColor to set.
	 */
	public void setDragColor(Color dragColor) {
		this.dragColor = dragColor;
	}

	/**
	 * Mouse events (Selection Controller)
	 */
	public void mouseEntered(MouseEvent evt) {
	}
	public void mouseExited(MouseEvent evt) {
	}
	public void mouseClicked(MouseEvent evt) {
	}
	public void mousePressed(MouseEvent evt) {
		// A double click on the sole selected button is reported here and ends handling before any
		// selection change.
		if (mouseDoubleClicked(evt)) {
			return;
		}

		if (showPopUpMenu(evt)) {
			return;
		}

		// select nothing by default
		oldSelectedList = null;

		// grab the start x,y
		mousePressedPoint = getConstrainedPoint(evt.getPoint());

		// Shift, or pressing an already selected button, keeps the current selection so the press
		// adds to it instead of replacing it.
		boolean keepSelection = false;
		if (evt.isShiftDown()) {
			keepSelection = true;
		}
		AbstractSelectionButton button = getButton(mousePressedPoint);
		if (button != null) {
			if (button.isSelected()) {
				keepSelection = true;
			}
		}
		if (keepSelection) {
			oldSelectedList = getSelectedButtons();
		}

		// selectAll widens this zero-size rectangle to 1x1, so the button under the cursor gets
		// selected, or toggled with shift. The rectangle is then dropped so nothing is outlined
		// until a drag.
		setHighlightRectangle(mousePressedPoint,mousePressedPoint,evt.isShiftDown());
		highlightRectangle = null;
		getMainPanel().repaint();
	}
	public void mouseReleased(MouseEvent evt) {
		// get the popup menu if available
		if (showPopUpMenu(evt)) {
			return;
		}
		// clear the highlighted rectangle
		highlightRectangle = null;
		oldSelectedList = null;
		getMainPanel().repaint();
		// Fired on every release that is not a popup trigger, even if the selection did not
		// change.
		fireActionEvent(BUTTONS_SELECTED);
	}

	public void mouseMoved(MouseEvent evt) {
	}
	/**
	 * A drag that starts on a button is ignored unless shift is held, so only presses on empty
	 * space start a rubber band.
	 */
	public void mouseDragged(MouseEvent evt) {
		// if this click was on a button, then reject it...
		AbstractSelectionButton button = getButton(mousePressedPoint);
		// unless was isShiftDown
		if (button != null) {
			if (evt.isShiftDown()==false) {
				return;
			}
		}
		// Scrolls toward the cursor before the rectangle is recomputed.
		setVisiblePoint(evt.getPoint());

		Point point = getConstrainedPoint(evt.getPoint());
		// No toggling here: the press snapshot is restored and the buttons under the rectangle are
		// added to it.
		setHighlightRectangle(mousePressedPoint,point,false);
		getMainPanel().repaint();
	}

	/**
	 * Scroll to this point if it is not visible now...
	 * @param point
	 */
	public void setVisiblePoint(Point point) {
		// Shifts the visible rectangle just enough to include the point, clamped to the panel
		// size. With visible x 0..200, panel width 500 and point.x 250, newX = min(300, 50) = 50,
		// so the view shows 50..250.
		Rectangle visible = getMainPanel().getVisibleRect();
		Rectangle bounds = new Rectangle(0,0,getMainPanel().getSize().width, getMainPanel().getSize().height);
		if (visible.contains(point)) {
			return;
		}

		int newX = visible.x;
		int newY = visible.y;
		if (point.x < visible.x) {
			newX = Math.max(point.x,0);
		}
		if (point.y < visible.y) {
			newY = Math.max(point.y,0);
		}
		if (point.x > visible.x + visible.width) {
			newX = Math.min(bounds.width-visible.width,point.x - visible.width);
		}
		if (point.y > visible.y + visible.height) {
			newY = Math.min(bounds.height-visible.height,point.y - visible.height);
		}

		if (newX != visible.x || newY != visible.y) {
			getMainPanel().scrollRectToVisible(new Rectangle(newX,newY,visible.width,visible.height));
		}
	}

	/**
	 * Fill in the rectangle dimensions from anchorPoint to newPoint
	 */
	public void setHighlightRectangle(Point anchorPoint, Point newPoint, boolean isShiftDown) {
		if (anchorPoint == null || newPoint == null) {
			highlightRectangle = null;
		} else {
			if (highlightRectangle == null) {
				highlightRectangle = new Rectangle();
			}
			// Normalizes so width and height are never negative in any drag direction; anchor
			// (50,80) and point (20,100) give x 20, y 80, width 30, height 20.
			highlightRectangle.x = Math.min(anchorPoint.x,newPoint.x);
			highlightRectangle.y = Math.min(anchorPoint.y,newPoint.y);
			highlightRectangle.width = Math.abs(anchorPoint.x - newPoint.x);
			highlightRectangle.height = Math.abs(anchorPoint.y - newPoint.y);
		}

		// select the panels that are in this range
		deSelectAll();
		// but re-select any previous selected items...
		selectAll(oldSelectedList);
		// Applied last, after clearing everything and restoring the snapshot, so a shrinking
		// rectangle releases buttons it no longer covers while earlier picks stay.
		selectAll(highlightRectangle,isShiftDown);
	}
	public Rectangle getHighlightRectangle() {
		return highlightRectangle;
	}

	/**
	 * Clamps in place and returns the same Point, so the caller's point changes; a 300x400 main
	 * panel turns (-5,450) into (1,400).
	 */
	public Point getConstrainedPoint(Point pt) {
		if (pt == null) {
			return null;
		}
		if (pt.x < 1) {
			pt.x = 1;
		}
		if (pt.y < 1) {
			pt.y = 1;
		}
		if (pt.x > getMainPanel().getSize().width) {
			pt.x = getMainPanel().getSize().width;
		}
		if (pt.y > getMainPanel().getSize().height) {
			pt.y = getMainPanel().getSize().height;
		}

		return pt;
	}

	/**
	 * Hidden buttons are cleared too, and the cache is dropped.
	 */
	public void deSelectAll() {
		selectedList = null;
		AbstractSelectionButton button = null;
		Component component = null;
		for (int i=0; i< getMainPanel().getComponentCount(); i++) {
			component = getMainPanel().getComponent(i);
			if (component instanceof AbstractSelectionButton) {
				button = (AbstractSelectionButton)component;
				if (button.isSelected()) {
					button.setSelected(false);
				}
			}
		}
	}

	/**
	 * Select the components laying within this rectangle
	 * @param rectangle
	 */
	public void selectAll(Rectangle rectangle, boolean toggleSelections) {
		// Zero or negative sizes are widened to 1 on the caller's own rectangle, so a click-sized
		// rectangle still hits the button beneath it.
		if (rectangle == null) {
			return;
		}
		if (rectangle.width <= 0) {
			rectangle.width = 1;
		}
		if (rectangle.height <= 0) {
			rectangle.height = 1;
		}

		selectedList = null;
		AbstractSelectionButton button = null;
		Component component = null;
		for (int i=0; i< getMainPanel().getComponentCount(); i++) {
			component = getMainPanel().getComponent(i);
			if (component instanceof AbstractSelectionButton) {
				button = (AbstractSelectionButton)component;
				if (button.isVisible()) {
					if (button.intersects(rectangle)) {
						if (toggleSelections) {
							// A button already selected and hit in toggle mode becomes unselected.
							button.setSelected(button.isSelected()==false);
						} else {
							button.setSelected(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Entries must be non-null; only buttons not yet selected are changed.
	 */
	public void selectAll(AbstractSelectionButton[] list) {
		selectedList = null;
		if (list == null) {
			return;
		}
		for (int i=0; i < list.length; i++) {
			if (list[i].isSelected()==false) {
				list[i].setSelected(true);
			}
		}
	}
	/**
	 * Select all components on this panel
	 */
	public void selectAll() {
		// Hidden buttons are skipped, unlike in getButtons.
		selectedList = null;
		AbstractSelectionButton button = null;
		Component component = null;
		for (int i=0; i< getMainPanel().getComponentCount(); i++) {
			component = getMainPanel().getComponent(i);
			if (component instanceof AbstractSelectionButton) {
				button = (AbstractSelectionButton)component;
				if (button.isVisible() && button.isSelected() == false) {
					button.setSelected(true);
				}
			}
		}

	}

	/**
	 * Get a list of the current buttons on the panel
	 */
	public AbstractSelectionButton[] getButtons() {
		// Includes hidden buttons, in component order.
		Vector vector = new Vector();
		AbstractSelectionButton button = null;
		for (int i=0; i < getMainPanel().getComponentCount(); i++) {
			Component component = getMainPanel().getComponent(i);
			if (component instanceof AbstractSelectionButton) {
				button = (AbstractSelectionButton)component;
				vector.addElement(button);
			}
		}
		AbstractSelectionButton[] buttons = new AbstractSelectionButton[vector.size()];
		vector.copyInto(buttons);
		return buttons;
	}

	/**
	 * Get the button located at location index
	 */
	public AbstractSelectionButton getButton(int index) {
		// Out-of-range indexes, hidden components and non-button children all give null.
		if (index < 0) {
			return null;
		}
		if (index > getMainPanel().getComponentCount()-1) {
			return null;
		}
		Component component = getMainPanel().getComponent(index);
		if (component.isVisible() && component instanceof AbstractSelectionButton) {
			return (AbstractSelectionButton)component;
		}
		return null;
	}
	/**
	 * Get the first button that contains this point, returns null if
	 * no button contains this point...
	 */
	public AbstractSelectionButton getButton(Point point) {
		Component component = null;
		AbstractSelectionButton button = null;
		// When buttons overlap, the earliest in component order wins.
		for (int i=0; i < getMainPanel().getComponentCount(); i++) {
			component = getMainPanel().getComponent(i);
			if (component instanceof AbstractSelectionButton) {
				button = (AbstractSelectionButton)component;
				if (button.contains(point) && button.isVisible()) {
					return button;
				}
			}
		}
		return null;
	}
	/**
	 * The returned index counts non-button children too; -1 means no visible button contains the
	 * point.
	 */
	public int getButtonIndex(Point point) {
		Component component = null;
		AbstractSelectionButton button = null;
		for (int i=0; i < getMainPanel().getComponentCount(); i++) {
			component = getMainPanel().getComponent(i);
			if (component instanceof AbstractSelectionButton) {
				button = (AbstractSelectionButton)component;
				if (button.contains(point) && button.isVisible()) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns a flag indicating a button is selected
	 */
	public boolean isSelected() {
		if (getSelectedTotal() <= 0) {
			return false;
		}
		return true;
	}
	/**
	 * How many buttons are selected?
	 */
	public int getSelectedTotal() {
		return getSelectedButtons().length;
	}

	/**
	 * Get the first selected button, or null if none is selected
	 */
	public AbstractSelectionButton getSelectedButton() {
		// Called to fill selectedList.
		getSelectedButtons();
		if (selectedList == null) {
			return null;
		}
		if (selectedList.length < 1) {
			return null;
		}
		return selectedList[0];
	}
	/**
	 * Get the list of components that are selected
	 */
	public AbstractSelectionButton[] getSelectedButtons() {
		// Rebuilt only when null. A button changed directly through its own setSelected is not
		// reflected until a bulk method here or invalidate clears the cache.
		if (selectedList == null) {
			Vector vector = new Vector();
			AbstractSelectionButton button = null;
			for (int i=0; i < getMainPanel().getComponentCount(); i++) {
				Component component = getMainPanel().getComponent(i);
				if (component instanceof AbstractSelectionButton) {
					button = (AbstractSelectionButton)component;
					if (button.isSelected() && button.isVisible()) {
						vector.addElement(button);
					}
				}
			}
			selectedList = new AbstractSelectionButton[vector.size()];
			vector.copyInto(selectedList);
		}
		return selectedList;
	}

	public void invalidate() {
		super.invalidate();
		// Layout changes may add or remove buttons, so the cache is dropped.
		selectedList = null;
	}

	/**
	 * Draw the rectangle
	 */
	public void paintMainPanel(Graphics g, Component mainPanel) {
		Rectangle r = getHighlightRectangle();
		if (r == null) {
			return;
		}
		if (r.width == 0 || r.height == 0) {
			return;
		}
		g.setColor(getDragColor());
		// XOR mode combines the drag color with the colors already painted; paint mode is restored
		// so later drawing with this Graphics is unaffected.
		g.setXORMode(Color.white);
		g.drawRect(highlightRectangle.x, highlightRectangle.y, highlightRectangle.width, highlightRectangle.height);
		g.setPaintMode();
	}

	/**
	 * setter method for JPopupMenu property
	 */
	public void setPopUpMenu(JPopupMenu popUpMenu) {
		this.popUpMenu = popUpMenu;
	}

	/**
	 * getter method for JPopupMenu property
	 */
	public JPopupMenu getPopUpMenu() {
		return popUpMenu;
	}

	public boolean showPopUpMenu(MouseEvent evt) {
		// Any popup trigger returns true even without a menu, so the press and release handlers
		// stop there either way.
		if (!evt.isPopupTrigger()) {
			return false;
		}

		if (getPopUpMenu() != null) {
			// show the pop-up menu
			getPopUpMenu().show(getMainPanel(), evt.getX(), evt.getY());
		}
		return true;
	}

	/**
	 * Double clicked on a button or panel?
	 */
	public boolean mouseDoubleClicked(MouseEvent evt) {
		// Fires only if the second press lands on a button that is the one and only selection. A
		// double click on a button inside a larger selection falls through to normal press
		// handling.
		if (evt.getClickCount() < 2) {
			return false;
		}
		AbstractSelectionButton button = getButton(evt.getPoint());
		if (button != null) {
			if (button.isSelected()==false) {
				return false;
			}
			if (getSelectedTotal() != 1) {
				return false;
			}
			fireActionEvent(BUTTON_DOUBLE_CLICKED);
			return true;
		}
		return false;
	}



	/**
	 * Support adding action listeners for button selections
	 */
	public void addActionListener(ActionListener l) {
		// The field stays null while no listeners are registered, which fireActionEvent checks.
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}
	/**
	 * Support removing the action listener to button selections
	 */
	public void removeActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}
	/**
	 * Spawn an event
	 */
	public void fireActionEvent(int command) {
		if (actionListener == null) {
			return;
		}
		// The action command is the fixed text SelectionPanelEvent.
		actionListener.actionPerformed(
			new ActionEvent(this, command, "SelectionPanelEvent"));

	}
	public void fireActionEvent(String command) {
		if (actionListener == null) {
			return;
		}
		// The menu command text becomes the action command.
		actionListener.actionPerformed(
			new ActionEvent(this, MENU_COMMAND, command));

	}




}
