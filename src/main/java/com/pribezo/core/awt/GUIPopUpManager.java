/*
 * Shows up to two stacked pop-up panels inside a host container and redirects mouse input to the
 * panels' contents. Panel 0 is this manager itself and panel 1 is a plain sub-panel. displayPopUp
 * places a child beside its trigger and fills the next free panel, while closeWindow hides panels
 * from an index upward and unlocks once none remain. panelIndex, isLocked and base are shared by
 * these calls, so a first pop-up must be open before a sub-panel can show. Mouse events reaching
 * this panel are mapped to the topmost open child that contains them and re-dispatched, with IDs
 * rewritten for drag or click-click use.
 */
package com.pribezo.core.awt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class GUIPopUpManager extends GUIPanel {

	// icon display types
	public final static int SAME_AS_TRIGGER = 0;
	/**
	 * Values for the xPosition and yPosition arguments of the four-argument getPopUpLocation: 0
	 * lines the child up with the trigger's edge, and 1 moves it past the trigger's width or
	 * height.
	 */
	public final static int NEXT_TO_TRIGGER = 1;


	// GLASS panel mouse mode
	public final static int UNDECIDED_MODE = 0;
	public final static int DRAG_MODE = 1;
	public final static int MOVE_MODE = 2;

	/**
	 * Panel indices: 0 is the first pop-up and -1 stands for the base component below all pop-ups.
	 * -2 is what getChildIndex returns for a component it cannot find, and closeWindow(int)
	 * ignores it.
	 */
	public static final int FIRST_PANEL_INDEX = 0;
	public static final int BASE_PANEL_INDEX = -1;
	public static final int UNKNOWN_PANEL_INDEX = -2;

	// the container holding this manager
	private Container container;

	private static final int TOTAL_PANELS = 2;
	/**
	 * Index of the topmost open panel, or -1 while none is open.
	 */
	private int panelIndex;
	/**
	 * panelList[0] is this manager and panelList[1] a separate GUIPanel; both are children of
	 * container.
	 */
	private GUIPanel panelList[];

	// main base window (lowest level) and possible parent
	// to all child windows above this
	private Component base;

	// mouse event translation for GLASS panel
	private int mouseMode;
	/**
	 * Set when a pop-up is shown and cleared when all are closed; displayWindow accepts panel 0
	 * only while it is false and higher panels only while it is true.
	 */
	private boolean isLocked;
	/**
	 * Events seen by getTranslatedID since the last pop-up opened; the mouse mode stays undecided
	 * until more than four have arrived.
	 */
	private int eventCount;
	/**
	 * When false, getTranslatedID returns IDs unchanged and skips mode detection.
	 */
	private boolean translateEvents;

	public GUIPopUpManager(Container container) {
		this.container = container;

		container.setLayout(new FlowLayout());

		panelList = new GUIPanel[TOTAL_PANELS];

		//create all the GLASS panels
		for (int i = TOTAL_PANELS - 1; i >= 0; i--) {

			// Counting down adds panel 1 to the container before panel 0, and a lower child index
			// is higher in AWT's z-order, so the sub-panel sits above the first pop-up.
			panelList[i] = new GUIPanel();
			// The GUIPanel just made for index 0 is dropped in favour of this manager, which
			// serves as the first pop-up panel.
			if (i == 0) {
                panelList[i] = this;
            }
			panelList[i].setBorderType(3);
			panelList[i].setBackground(LookAndFeel.getBackgroundColor());
			panelList[i].setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			container.add(panelList[i]);
		}

		// Both panels were added under FlowLayout, so the new BorderLayout holds no constraints
		// for them and positions neither; their bounds come from displayWindow.
		container.setLayout(new BorderLayout());

		// initial state is not active
		isLocked = false;
		panelIndex = BASE_PANEL_INDEX;
	}

	public Container getPopupContainer() {
		return container;
	}

	/**
	 * base is recorded only for the first pop-up, so a sub-panel keeps the original base. The
	 * child goes into the panel just above the current top.
	 */
	public void displayPopUp(Component base, Component trigger, Component child) {
		if (panelIndex == BASE_PANEL_INDEX) {
            this.base = base;
        }

		Point pxy = getPopUpLocation(base, trigger, child);
		displayWindow(panelIndex + 1, pxy, child);

		setTranslateMouseEvents(true);
	}

	/**
	 * A request for panel 0 is refused while a pop-up is already open, a request for a higher
	 * panel is refused while nothing is open, and any index past the last panel is refused.
	 */
	private void displayWindow(int panelIndex, Point panelLocation,
	                           Component child) {

		if (panelIndex == 0 && isLocked) {
            return;
        }
		if (panelIndex > 0 && !isLocked) {
            return;
        }

		if (panelIndex >= TOTAL_PANELS) {
			System.out.println("Maximum Sub-Menu panels is exceeded= " + TOTAL_PANELS);
			return;
		}

		this.panelIndex = panelIndex;

		// remove previous child
		panelList[panelIndex].removeAll();

		// set child location to top left with no border
		child.setVisible(true);
		panelList[panelIndex].add(child);
		child.setLocation(0, 0);

		panelList[panelIndex].doLayout();

		panelList[panelIndex].setLocation(panelLocation);
		// A 120x80 child gives a 123x83 panel.
		Dimension size = new Dimension(child.getSize().width + 3,
		                               child.getSize().height + 3);
		panelList[panelIndex].setSize(size);  //border = 3
		panelList[panelIndex].setVisible(true);
		panelList[panelIndex].doLayout();

		// used by translate mouse routines
		isLocked = true;
		// Each newly shown pop-up restarts mouse-mode detection in getTranslatedID.
		eventCount = 0;
		mouseMode = UNDECIDED_MODE;
	}

	public void closeWindow() {
		closeWindow(FIRST_PANEL_INDEX);  // close all
		isLocked = false;
		base = null;
	}

	/**
	 * Hides the panel at panelIndex and every panel above it, and makes the panel below it the new
	 * top. With both panels open, closeWindow(1) leaves panel 0 showing with panelIndex 0.
	 * closeWindow(0), or any negative index other than -2, hides everything and resets the lock,
	 * base and mouse mode.
	 */
	public void closeWindow(int panelIndex) {

		if (panelIndex == UNKNOWN_PANEL_INDEX) {
            return;
        }

		if (panelIndex < 0) {
            panelIndex = FIRST_PANEL_INDEX;
        }

		int index;
		Component child;
		for (index = panelIndex; index < TOTAL_PANELS; index++) {
			panelList[index].setVisible(false);

			// close better hide contents
			child = getChild(index);
			// Children are hidden along with their panels, so getChild reports them as null
			// afterwards.
			if (child != null) {
                child.setVisible(false);
            }
		}

		panelIndex--;
		if (panelIndex < BASE_PANEL_INDEX) {
            panelIndex = BASE_PANEL_INDEX;
        }
		this.panelIndex = panelIndex;

		// close when no panels left
		if (this.panelIndex == BASE_PANEL_INDEX) {
			isLocked = false;
			base = null;
			mouseMode = UNDECIDED_MODE;
		}
	}

	/**
	 * Returns base for -1; otherwise returns the panel's first component if it is visible, or null
	 * if it is not. An empty panel makes getComponent(0) throw, and so does an index outside
	 * panelList such as -2; both cases end in null.
	 */
	public Component getChild(int panelIndex) {
		Component component;

		try {
			if (panelIndex == BASE_PANEL_INDEX) {
                return base;
            }

			component = panelList[panelIndex].getComponent(0);

			if (component.isVisible()) {
                return component;
            } else {
                return null;
            }
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Searches from the base up to the current top panel and returns the first index whose visible
	 * child is the same object as child. Returns -2 when nothing matches.
	 */
	public int getChildIndex(Component child) {
		Component aChild;
		for (int index = BASE_PANEL_INDEX; index <= panelIndex; index++) {
			aChild = getChild(index);
			if (aChild != null) {
                if (aChild == child) {
                    return index;
                }
            }
		}

		return UNKNOWN_PANEL_INDEX;
	}

	/**
	 * GUIToolTipPanel checks this so that it shows no tip while another pop-up is open.
	 */
	public boolean isPopUpManagerInControl() {
		if (isLocked && base != null) {
            return true;
        }
		return false;
	}

// ----------------------------------------------------------------------
// play mouse events with the different panels
// ----------------------------------------------------------------------

	public void setTranslateMouseEvents(boolean state) {
		translateEvents = state;
	}

	/**
	 * Chooses an alignment before placement. A GUIButton base with any name other than Menu aligns
	 * the child with the trigger's top-left corner on both axes.
	 */
	private Point getPopUpLocation(Component base, Component trigger,
	                               Component child) {
		// assumed to be a menu button
		int xPosition = 0;  // left = 0, right = 1
		int yPosition = 1;  // top = 0, bottom = 1

		// base assumed to be button
		if (base instanceof GUIButton) {
            if (!base.getName().equals("Menu")) {
                xPosition = 0;
                yPosition = 0;
            }
		}

		// icons should always display bottom, left
		if (child instanceof GUIIcon) {
			xPosition = 0;
			yPosition = 1;
		}

		return getPopUpLocation(trigger, child, xPosition, yPosition);
	}

	/**
	 * Computes the child's top-left corner in container coordinates. If the child overflows on the
	 * right, it is right-aligned with the trigger, and NEXT_TO_TRIGGER moves it a further trigger
	 * width left so it sits beside the trigger. If the position is still negative, the child is
	 * placed 5 pixels in from the container's right edge. The vertical axis follows the same
	 * steps.
	 */
	private Point getPopUpLocation(Component trigger, Component child,
	                               int xPosition, int yPosition) {

		Dimension childSize = child.getSize();
		Dimension containerSize = getPopupContainer().getSize();
		Point triggerXY = getLocationOnWindow(trigger);
		Point location = new Point(triggerXY);

		if (xPosition == NEXT_TO_TRIGGER) {
            location.x += trigger.getSize().width;
        }

		// Example in a 400x300 container: a trigger at (350,20) sized 40x20 and a 100x60 child,
		// with x SAME and y NEXT. x becomes 350+40-100=290 and y becomes 20+20=40, which fits, so
		// the result is (290,40).
		if ((location.x + childSize.width) > (containerSize.width)) {
			location.x = triggerXY.x + trigger.getSize().width - childSize.width;
			if (xPosition == NEXT_TO_TRIGGER) {
                location.x -= trigger.getSize().width;
            }
		}
		if (location.x < 0) {
            location.x = containerSize.width - childSize.width - 5;
        }

		if (yPosition == NEXT_TO_TRIGGER) {
            location.y += trigger.getSize().height;
        }

		// Example: a 20-pixel trigger at y=260 and a 60-pixel child placed below it would end at
		// 340, past a 300-pixel container. y becomes 260+20-60=220 and then 200, so the child's
		// bottom meets the trigger's top.
		if ((location.y + childSize.height) > (containerSize.height)) {
			location.y = triggerXY.y + trigger.getSize().height -
			             childSize.height;
			if (yPosition == NEXT_TO_TRIGGER) {
                location.y -= trigger.getSize().height;
            }
		}
		if (location.y < 0) {
            location.y = containerSize.height - childSize.height - 5;
        }

		return location;
	}

	/**
	 * Adds the component's location to those of its ancestors up to and including the pop-up
	 * container, then subtracts the container's own location. The result is relative to the
	 * container's origin.
	 */
	private Point getLocationOnWindow(Component component) {
		Point point = component.getLocation();

		Container parent = component.getParent();
		if (parent != null) {
			do {
				Point location = parent.getLocation();
				point.x += location.x;
				point.y += location.y;
				if (!parent.equals(getPopupContainer())) {
					parent = parent.getParent();
				}
				else {
                    parent = null;
                }
			}
			while (parent != null);
		}
		point.x -= getPopupContainer().getLocation().x;
		point.y -= getPopupContainer().getLocation().y;
		return point;
	}

	/**
	 * Maps the event into the local coordinates of the child at panelIndex by way of container
	 * coordinates. Example: point (5,5) on a component at container position (100,40) becomes
	 * (105,45), and a child at (90,30) receives (15,15). Pop-up children must contain the point,
	 * but the base accepts any point.
	 */
	private Point getTranslatedPoint(int panelIndex, MouseEvent event) {
		Component child = null;
		Point p;

		Point cp = getLocationOnWindow(event.getComponent());
		p = event.getPoint();
		p.x += cp.x;
		p.y += cp.y;

		child = getChild(panelIndex);
		if (child == null) {
            return null;
        }
		Point childLocation = getLocationOnWindow(child);
		p.x -= childLocation.x;
		p.y -= childLocation.y;

		if (panelIndex == BASE_PANEL_INDEX) {
            return p;
        }

		if (!child.contains(p)) {
            return null;
        }

		return p;
	}

	/**
	 * From the fifth event after a pop-up opens, the first MOUSE_MOVED fixes move mode and the
	 * first MOUSE_DRAGGED fixes drag mode. Until one of them arrives, -1 is returned and the event
	 * is dropped.
	 */
	private int getTranslatedID(int inputID, int panelIndex) {
		if (!translateEvents) {
            return inputID;
        }

		eventCount++;
		if (eventCount > 4 && mouseMode == UNDECIDED_MODE) {
			if (inputID == MouseEvent.MOUSE_MOVED) {
                mouseMode = MOVE_MODE;
            }
			if (inputID == MouseEvent.MOUSE_DRAGGED) {
                mouseMode = DRAG_MODE;
            }
		}

		if (mouseMode == UNDECIDED_MODE) {
            return -1;
        }

		// classic drag mode
		if (mouseMode == DRAG_MODE) {
			// In drag mode, a drag over a pop-up child reaches it as a press, and a move or press
			// reaches it as a release. Drags over the base keep their ID.
			if (inputID == MouseEvent.MOUSE_MOVED) {
                return MouseEvent.MOUSE_RELEASED;
            }
			if (inputID == MouseEvent.MOUSE_PRESSED) {
                return MouseEvent.MOUSE_RELEASED;
            }
			if (inputID == MouseEvent.MOUSE_DRAGGED) {
                if (panelIndex != BASE_PANEL_INDEX) {
                    return MouseEvent.MOUSE_PRESSED;
                }
            }
		}

		// classic move mode (click click)
		if (mouseMode == MOVE_MODE) {
			// In move mode, hovering over a pop-up child reaches it as a press and a real press
			// arrives as a release. Real releases are dropped, so each click yields one release.
			if (inputID == MouseEvent.MOUSE_PRESSED) {
                return MouseEvent.MOUSE_RELEASED;
            }
			if (inputID == MouseEvent.MOUSE_RELEASED) {
                return -1;
            }
			if (inputID == MouseEvent.MOUSE_MOVED) {
                if (panelIndex != BASE_PANEL_INDEX) {
                    return MouseEvent.MOUSE_PRESSED;
                }
            }
		}

		// Other IDs, such as MOUSE_CLICKED or MOUSE_ENTERED, pass through unchanged.
		return inputID;
	}

	// process as usual
	public void processMouseMotionEvent(MouseEvent event) {
		// Motion events take the same route as button events, so moves and drags also feed mode
		// detection.
		processMouseEvent(event);
		return;
	}

	// virtualized the whole events
	public void processMouseEvent(MouseEvent event) {
		Point p = null;
		// Starts at the topmost open panel and steps down until a child contains the point, with
		// the base accepting any point. If base is null as well, index -2 makes getChild return
		// null, and the step to -3 ends handling.
		int eventPanelIndex = panelIndex;

		do {
			p = getTranslatedPoint(eventPanelIndex, event);
			if (p == null) {
                eventPanelIndex--;
            }
			if (eventPanelIndex < UNKNOWN_PANEL_INDEX) {
                return;
            }
		}
		while (p == null);

		// close icon if outside
		if (getChild(FIRST_PANEL_INDEX) instanceof GUIIcon) {
			// GUIToolTipPanel treats this MOUSE_EXITED as a request to stop its tip.
			if (!getChild(BASE_PANEL_INDEX).contains(p)) {
				fireMouseEvent(event, new Point( -1, -1),
				               MouseEvent.MOUSE_EXITED, getChild(BASE_PANEL_INDEX));
				return;
			}
		}

		// create the most likely id match for target
		int translatedID = getTranslatedID(event.getID(), eventPanelIndex);
		// MouseEvent IDs are positive, so zero or less means getTranslatedID dropped the event.
		if (translatedID <= 0) {
            return;
        }

		// handle the event
		fireMouseEvent(event, p, translatedID, getChild(eventPanelIndex));

		return;
	}


	public void fireMouseEvent(MouseEvent oldEvent,
	                           Point newPoint, int newID, Component child) {
		// Builds a copy of the event with this manager as its source and the translated point and
		// ID, then dispatches it directly to child on the calling thread.
		MouseEvent newEvent;

		// need to do this to destroy mouse enter/leave
		if (oldEvent.getSource() == this) {
            // Events built below carry this manager as their source, so one that arrives back here
            // is not forwarded again.
            return;
        }

		// sanity check, get caught elsewhere
		// target has no business receiving me
		if (child == null) {
            return;
        }
		if (newPoint == null) {
            return;
        }

		newEvent = new MouseEvent(this, newID, oldEvent.getWhen(),
		                          oldEvent.getModifiers(),
		                          (int) newPoint.x, (int) newPoint.y,
		                          oldEvent.getClickCount(),
		                          oldEvent.isPopupTrigger());

		child.dispatchEvent(newEvent);

		return;
	}


}
