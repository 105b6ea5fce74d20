/*
 * A Swing strip-chart panel that plots a series of double readings. It has zoom toggle buttons, a
 * horizontal scroll bar, a status label and a large faded readout of the latest value. All
 * readings live in one array, where Double.MAX_VALUE marks an empty slot: reset sizes it,
 * setDataValue writes by index in history mode, and appendDataValue pushes values in live mode,
 * shifting left once the array is full. Unless the array is null or a paint is already running,
 * each paint cycle recomputes the vertical range from the array, then draws the readout, time
 * ticks, axis, clipped data line and vertical scale. The selected zoom factor both downsamples
 * appended values and stretches the x axis in history mode, and any button click resyncs the
 * scroll bar and repaints.
 */
package com.pribezo.enterpriseGateway.tagTest;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.GatewayUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;

public class TagChartRecorder extends JPanel
implements ActionListener {
    /**
     * Mode set by appendDataValue; in this mode the scroll bar is hidden and every stored reading
     * is drawn as a dot.
     */
    private static final int LIVE_DATA = 1;
    /**
     * Mode set by setDataValue; in this mode the scroll bar is shown, the x axis is zoomed and
     * elapsed-time ticks are drawn.
     */
    private static final int HISTORY_DATA = 2;
    /**
     * Starts at 0, which is neither mode, so until the first set or append the chart shows the
     * full array with no dots and no ticks.
     */
    private int mode; //uses const above

    /**
     * Sentinel for an empty slot, always tested with ==, so a real reading equal to
     * Double.MAX_VALUE is treated as missing.
     */
    private static final double NO_DATA = Double.MAX_VALUE;
    
    //GUI controls
    private JToggleButton x1Button, x2Button, x4Button, x8Button, x16Button, x32Button;
    private JScrollBar scrollBar;
    private JLabel statusLabel;

    //internal variables
    private Rectangle displayRectangle; //the space to draw values
    /**
     * Width of the column right of the plot that holds the vertical scale text; the control and
     * status panels are inset by the same amount.
     */
    private int scaleTextWidth = 100; //space allocated for vertical scale text
    private int scaleTextHeight = 30; //space allocated for for scales
    private double dataArray[]; //data model
    private int appendDataCounter; //used to downsample data when appending data
    /**
     * Advanced by one on each left shift in appendDataValue and wrapped to 0 after 15; paintData
     * copies it into its local marker counter.
     */
    private int markerStartCounter;
    /**
     * Together with minDataValue, this is rewritten by calculateScales on every paint and maps
     * readings to pixel rows in paintData.
     */
    private double maxDataValue;
    private double minDataValue;
    /**
     * Seconds between readings; feeds the elapsed-time tick labels and the acquisition interval
     * label.
     */
    private long timeInterval; //number of seconds between data points
    /**
     * paintData compares this with the loop index counted from the scroll position, so it is an
     * offset within the visible window.
     */
    private int highlightPoint; //array offset to highlight, -1 to disable
    /**
     * Set by appendDataValue; setDataValue and reset clear it to NO_DATA, which hides the big
     * readout.
     */
    private double displayValue; //value for huge font display
    /**
     * Makes paintComponent return early if it is entered again before the data has been drawn; it
     * is cleared before the vertical scale is painted.
     */
    private boolean isPainting; //are we currently in a paint cycle?
    private boolean scrollBarsUpdated;

    public TagChartRecorder() {
        setOpaque(false);
        setForeground(Color.green);
        setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 10));
        setLayout(new BorderLayout());

        JPanel controlPanel = new JPanel();
        controlPanel.setOpaque(false);
        controlPanel.setLayout(new BorderLayout());
        // The right inset keeps the scroll bar and buttons clear of the scale text column.
        controlPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, scaleTextWidth));
        controlPanel.add(createMenuPanel(), BorderLayout.EAST);
        controlPanel.add(createScrollBar(), BorderLayout.CENTER);

        add(controlPanel, BorderLayout.SOUTH);
        add(createStatusPanel(), BorderLayout.NORTH);

        displayRectangle = new Rectangle();
        // Must run after the status label and scroll bar exist, because reset writes the status
        // text and configures the scroll bar.
        reset(1, false);
        isPainting = false;
        scrollBarsUpdated = false;
    }

//GUI Setup

    private Component createMenuPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
        ButtonGroup buttonGroup = new ButtonGroup();

        buttonPanel.add(x1Button = createToggleButton("1x", buttonGroup));
        buttonPanel.add(x2Button = createToggleButton("2x", buttonGroup));
        buttonPanel.add(x4Button = createToggleButton("4x", buttonGroup));
        buttonPanel.add(x8Button = createToggleButton("8x", buttonGroup));
        buttonPanel.add(x16Button = createToggleButton("16x", buttonGroup));
        buttonPanel.add(x32Button = createToggleButton("32x", buttonGroup));
        // Starting at 1x makes getZoomFactor return 1, so no appended values are skipped and no
        // zoom is applied.
        x1Button.setSelected(true);

        return buttonPanel;
    }

    private JToggleButton createToggleButton(String name, ButtonGroup buttonGroup) {
        JToggleButton button = new JToggleButton(name);
        button.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 9));
        // Every zoom button routes its clicks to actionPerformed, which resizes the scroll bar
        // window and repaints.
        button.addActionListener(this);
        button.setBackground(Color.black);
        button.setForeground(Color.green);
        button.setMargin(new Insets(1, 3, 1, 3));
        // The tooltip is the localized prefix followed by the button's own label, such as "4x".
        button.setToolTipText(new StringBuffer(String.valueOf(Messages.getString("TagChartRecorder.ToolTip.ScaleDataBy"))).append(name).toString());                //$NON-NLS-1$
        buttonGroup.add(button);

        return button;
    }

    private Component createStatusPanel() {
        statusLabel = new JLabel(Messages.getString("TagChartRecorder.Status"), JLabel.RIGHT); //$NON-NLS-1$
        statusLabel.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 9));
        // The extra 5 pixels beyond the scale column right-align the status text near the plot
        // edge.
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, scaleTextWidth + 5));
        return statusLabel;
    }

    private Component createScrollBar() {
        scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
        // Stays hidden until setDataValue switches to history mode; appendDataValue hides it
        // again.
        scrollBar.setVisible(false);
        return scrollBar;
    }

//Data Model Access

    public void reset(int dataArraySize, boolean preserveData) {
        // Every slot starts as NO_DATA, so nothing is plotted until values arrive.
        double[] newDataArray = new double[dataArraySize];
        for (int i = 0; i < dataArraySize; i++) {
            newDataArray[i] = NO_DATA;
        } //for i

        if (preserveData && dataArray != null) {
            // Only the leading slots are kept: going from 5 slots to 3 keeps indices 0 to 2, and
            // going from 3 to 5 leaves indices 3 and 4 empty.
            int maxLength = Math.min(dataArray.length, newDataArray.length);
            for (int i = 0; i < maxLength; i++) {
                newDataArray[i] = dataArray[i];
            }
        }
        dataArray = newDataArray;

        displayValue = NO_DATA;
        setHighlightPoint(-1);
        setStatusText(GatewayUtils.spc);
        appendDataCounter = 0;
        markerStartCounter = 0;

        // Resyncs the scroll bar to the new length; the current mode is kept because reset never
        // changes it.
        setScrollBarValues();

        invalidate();
        repaint();
    }

    public int getDataWidth() {
        try {
            // If the array is null, the NullPointerException is caught and 0 is returned.
            return dataArray.length;
        }
        catch (Exception e) {
            return 0;
        }
    }

    public double getDataValue(int index) {
        try {
            // An out-of-range index yields 0, while an empty slot yields NO_DATA, so callers must
            // tell these two cases apart.
            return dataArray[index];
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Switches to history mode on every call but neither repaints nor calls setScrollBarValues; an
     * out-of-range index is silently ignored.
     */
    public void setDataValue(int index, double dataValue) {
        mode = HISTORY_DATA;
        scrollBar.setVisible(true);
        try {
            dataArray[index] = dataValue;
            displayValue = NO_DATA;
        }
        catch (Exception e) {
        }
    }
    
    public void appendDataValue(double dataValue) {
    	mode = LIVE_DATA;
    	scrollBar.setVisible(false);
    	appendDataCounter++;
    	// With zoom 4, only every fourth call stores its value; the other calls only advance the
    	// counter.
    	if (appendDataCounter < getZoomFactor()) {
    		return;
    	}
    	
    	appendDataCounter = 0;
    	
    	// Scans from the end toward the start and stops at the first filled slot, leaving
    	// emptyIndex at the lowest index of the trailing empty run, e.g. [3, 7, NO_DATA, NO_DATA]
    	// gives 2.
    	int emptyIndex = -1;
    	for (int i = dataArray.length - 1; i >= 0; i--) {
    		if (dataArray[i] == NO_DATA) {
    			emptyIndex = i;
    		} else {
    			// Setting i to -1 ends the loop once the decrement runs, because the trailing
    			// empty run is over.
    			i = -1;
    		}
    	}
    	if (emptyIndex == -1) {
    		// When the last slot is filled, the oldest value at index 0 is dropped and all others
    		// move one slot left to free the end.
    		System.arraycopy(dataArray, 1, dataArray, 0, dataArray.length - 1);
    		dataArray[dataArray.length - 1] = dataValue;
    		markerStartCounter++;
    		if (markerStartCounter > 15) {
    			markerStartCounter = 0;
    		}
    	} else {
    		dataArray[emptyIndex] = dataValue;
    	}
    	displayValue = dataValue;
    }
    
    /**
     * Returns the factor of the first selected button in order, and 1 if none is selected.
     */
    public int getZoomFactor() {
    	if (x1Button.isSelected()) {
    		return 1;
    	} else if (x2Button.isSelected()) {
    		return 2;
    	} else if (x4Button.isSelected()) {
    		return 4;
    	} else if (x8Button.isSelected()) {
    		return 8;
    	} else if (x16Button.isSelected()) {
    		return 16;
    	} else if (x32Button.isSelected()) {
    		return 32;
    	} else {
    		return 1;
    	}
    }

    public int getHighlightPoint() {
        return highlightPoint;
    }

    public void setHighlightPoint(int highlightPoint) {
        this.highlightPoint = highlightPoint;
    }

    public void setStatusText(String statusText) {
        statusLabel.setText(statusText);
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

//Event Handling

    public void actionPerformed(ActionEvent event) {
        // A zoom change alters the visible window size in history mode, so the scroll bar must be
        // updated before repainting.
        setScrollBarValues();
        invalidate();
        repaint();
    }

    private void setScrollBarValues() {
        if (dataArray == null) {
            return;
        }

        scrollBar.setMaximum(dataArray.length);
        int visibleAmount = dataArray.length;
        if (mode == HISTORY_DATA) {
            // In history mode the window covers 1 + length/zoom slots: 100 slots at 4x gives 26.
            visibleAmount = 1 + visibleAmount / getZoomFactor();
        }
        // Pulls the scroll value back so the window ends inside the array, e.g. value 90 with 26
        // visible and maximum 100 becomes 74.
        if (scrollBar.getValue() + visibleAmount > scrollBar.getMaximum()) {
            scrollBar.setValue(scrollBar.getMaximum() - visibleAmount);
        }
        scrollBar.setVisibleAmount(visibleAmount);
        // An arrow click moves a tenth of the window, at least one slot, and a track click moves
        // one full window.
        scrollBar.setUnitIncrement(Math.max(1, visibleAmount / 10));
        scrollBar.setBlockIncrement(visibleAmount);
    }

//Painting

    public void calculateScales() {
        boolean anyReadings = false;

        // The seeds keep the top at or above 0 and the bottom at or below 1000 before rounding,
        // whatever the readings are.
        maxDataValue = 0;
        minDataValue = 1000;
        for (int i = 0; i < dataArray.length; i++) {
            if (dataArray[i] != NO_DATA) {
                double datum = dataArray[i];
                if (datum > maxDataValue) {
                    maxDataValue = datum;
                }
                if (datum < minDataValue) {
                    minDataValue = datum;
                }
                anyReadings = true;
            }
        } //for i

        if (!anyReadings) {
            maxDataValue = 100;
            minDataValue = 0;
        } else {
            // Rounds outward to multiples of 10 and adds 10 of padding: readings 23 to 57 give a
            // range of 10 to 70.
            maxDataValue = (Math.ceil(maxDataValue / 10) * 10) + 10.0;
            minDataValue = (Math.floor(minDataValue / 10) * 10) - 10.0;
        }
    }

    public void paintComponent(Graphics g) {
        /** @todo remove this nasty hack */
        if (dataArray == null) {
            return;
        }
        // Blocks a nested paint; the flag is cleared after paintData.
        if (isPainting) {
            return;
        }
        isPainting = true;
        //paint background
        super.paintComponent(g);

        // The range is recomputed on every paint, so the scale follows the data without any
        // separate update call.
        calculateScales();

        //remove area allocated for status panel and scrollbar
        displayRectangle = new Rectangle(getInsets().left,
            getInsets().top,
            getSize().width - getInsets().left - getInsets().right - scaleTextWidth,
            getSize().height - getInsets().top - getInsets().bottom - scaleTextHeight -
            30);

        //write pseudo-transparent display value (if any)
        paintValue(g);

        //draw scale lines
        paintHorizontalTicks(g);
        paintHorizontalLabels(g);

        //draw data
        Graphics gNew = g.create();
        // Draws on a clipped copy, so line segments past the window edge do not spill into the
        // scale column or the controls.
        gNew.setClip(displayRectangle);
        paintData(gNew);
        isPainting = false;

        //finally add scales for vertical axis
        paintVerticalScales(g);

    } //paintComponent

    private void paintData(Graphics g) {

        g.setColor(getForeground());
        try {
            ( (Graphics2D)g).setStroke(new BasicStroke(1));
        }
        catch (Exception e) {}

        // Pixels per slot across the whole array: width 500 with 101 slots gives 5; at 4x zoom in
        // history mode this becomes 20, so the 26 visible slots span the width.
        double xScale = ( (double)displayRectangle.width / (double) (dataArray.length - 1));
        if (mode == HISTORY_DATA) {
            xScale *= getZoomFactor();
        }
        // Larger readings map to smaller y, so maxDataValue sits at the top edge and minDataValue
        // at the bottom.
        double yScale = ( (double)displayRectangle.height / (double) (maxDataValue -
            minDataValue));
        int highlightX = -1, highlightY = -1;
        Polygon polygon = null;
        int markerCount = markerStartCounter;
        int offset = scrollBar.getValue();
        // Walks one slot past the visible amount, starting at the scroll value; an index past the
        // array end throws and is swallowed by the catch.
        for (int i = 0; i < scrollBar.getVisibleAmount() + 1; i++) {
            try {
                //calculate screen coordinates
                int x = (int) (xScale * (double) i) + displayRectangle.x;
                int y = (int) (yScale * (maxDataValue - dataArray[offset + i])) +
                        displayRectangle.y;
                
                //draw marker
                markerCount++;
                                
                // An empty slot ends the current polyline, so gaps in the data show as breaks
                // instead of lines dropping off the chart.
                if (dataArray[offset + i] == NO_DATA) {
                    if (polygon != null && polygon.npoints > 1) {
                        g.drawPolyline(polygon.xpoints, polygon.ypoints,
                                       polygon.npoints);
                    }
                    polygon = null;
                } else {
                    if (polygon == null) {
                        polygon = new Polygon();
                    }
                    polygon.addPoint(x, y);
                
                    // The white dot is placed only if the highlighted slot is visible and holds a
                    // value.
                    if (highlightPoint == i) {
                        highlightX = x;
                        highlightY = y;
                    }
                }
                
                if (mode == LIVE_DATA) {
                	markerCount = 0;
                	
                	if (dataArray[offset + i] != NO_DATA) {
            	    	//draw as a dot
            	    	g.fillOval(x - 2, y - 2, 5, 5);                		
                	}
                }
            }
            catch (Exception e) {
            }
        } //for i
        // Draws the final run, which no empty slot has closed.
        if (polygon != null && polygon.npoints > 1) {
            g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
        }

        //draw highlighit point (if any)
        if (highlightX != -1) {
            g.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 10));
            g.setColor(Color.white);
            g.fillOval(highlightX - 4, highlightY - 4, 8, 8);
        }
    } //paintData

    private void paintValue(Graphics g) {
        // Nothing is shown after reset or after any setDataValue, because both set the readout to
        // NO_DATA.
        if (displayValue == NO_DATA) {
            return;
        }

        //set text
        String displayText = new StringBuffer(String.valueOf(GatewayUtils.mt)).append(displayValue).toString();

        //set font
        g.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, getHeight() / 2));
        FontMetrics metrics = g.getFontMetrics();

        //calculate location
        int x1 = displayRectangle.x;
        int x2 = displayRectangle.width;
        // Places the text near the middle of the plot using half the width minus half the string
        // width; its font height is half the panel height.
        int x = (x2 - x1) / 2 - metrics.stringWidth(displayText) / 2;
        int y = displayRectangle.y + metrics.getAscent() + 20;

        //draw text
        g.setColor(new Color(100, 100, 100));
        g.drawString(displayText, x, y);
    } //paintValue

    private void paintVerticalScales(Graphics g) {
        //set 1-pixel stroke
        try {
            ( (Graphics2D)g).setStroke(new BasicStroke(1));
        }
        catch (Exception e) {}

        g.setColor(Color.lightGray);

        g.setFont(getFont());
        FontMetrics fontMetrics = g.getFontMetrics();
        int textHeight = fontMetrics.getAscent();

        // The scale line sits on the right edge of the plot, at the start of the scale text
        // column.
        int x = displayRectangle.x + displayRectangle.width; //choose x location of ticks
        g.drawLine(x, displayRectangle.y, x, displayRectangle.y + displayRectangle.height);
        try {
            //write scale values
            g.drawString(new StringBuffer(String.valueOf(GatewayUtils.mt)).append((int) maxDataValue).toString(), x + 3,
                displayRectangle.y + textHeight - 3);
            g.drawString(Messages.getString("TagChartRecorder.Reads"), x + 3, displayRectangle.y + displayRectangle.height / 2); //$NON-NLS-1$
            g.drawString(new StringBuffer(String.valueOf(GatewayUtils.mt)).append((int) minDataValue).toString(), x + 3,
                displayRectangle.y + displayRectangle.height);
        }
        catch (Exception e) {}
    } //paintVerticalScales

    private void paintHorizontalTicks(Graphics g) {
        // Time ticks only make sense for indexed history data; live and initial modes draw just
        // the axis line.
        if (mode != HISTORY_DATA) {
            return;
        }

        //set 1-pixel stroke
        try {
            ( (Graphics2D)g).setStroke(new BasicStroke(1));
        }
        catch (Exception e) {}

        g.setColor(Color.lightGray);

        g.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 10));
        FontMetrics fontMetrics = g.getFontMetrics();
        int textHeight = fontMetrics.getAscent();

        int yLocation = displayRectangle.y + displayRectangle.height; //choose y location of ticks
        double xScale = ( (double)displayRectangle.width / (double) (dataArray.length - 1));
        if (mode == HISTORY_DATA) {
            xScale *= getZoomFactor();
        }
        // Shifts the first tick left by the scrolled-away pixels, so each tick stays aligned with
        // its slot as the chart scrolls.
        int xOffset = (int) (xScale * (double)scrollBar.getValue());
        double xLocation = (double) displayRectangle.x - xOffset; //choose starting x location of ticks, get from scrollBar
        double lastXLocation = -100000;
        long interval = 0;
        // The counter starts at 60, is reset to 0, then incremented to 1, so the test passes on
        // every slot; spacing is limited only by the 100-pixel rule below.
        int intervalCounter = 60;
        for (int i = 0; i < dataArray.length; i++) {
            //calculate screen coordinates
            if (intervalCounter >= 1) {
                intervalCounter = 0;
                //suppress minor ticks that are close than 100 pixels
                if (xLocation - lastXLocation > 100 && xLocation < displayRectangle.x + displayRectangle.width && xLocation > 0) {
                    int height = displayRectangle.height / 50;
                    g.drawLine( (int) xLocation, yLocation, (int) xLocation, yLocation - height);
                    lastXLocation = xLocation;

                    String labelString = Messages.getString("TagChartRecorder.Tick"); //$NON-NLS-1$

                    // Splits the elapsed seconds: 3725 gives 1 hour, 2 minutes and 5 seconds;
                    // under an hour, 125 gives 2 minutes and 5 seconds.
                    long hours = interval / 3600;
                    long minutes = (interval - (hours * 60 * 60)) / 60;
                    long seconds = interval - (hours * 60 * 60) - (minutes * 60);
                    if (hours < 1) {
                        labelString = new StringBuffer(String.valueOf(GatewayUtils.mt)).append((hours * 60) + minutes)
                        .append(Messages.getString("TagChartRecorder.Minutes.abbreviated")).append(seconds)
                        .append(Messages.getString("TagChartRecorder.Seconds.abbreviated")).toString(); //$NON-NLS-1$  
                    }
                    else {
                        labelString = new StringBuffer(String.valueOf(GatewayUtils.mt)).append(hours)
                        .append(Messages.getString("TagChartRecorder.Hours.abbreviated")).append(minutes)
                                      .append(Messages.getString("TagChartRecorder.Minutes.abbreviated")).append(
                            seconds).append(Messages.getString("TagChartRecorder.Seconds.abbreviated")).toString(); //$NON-NLS-1$
                    }

                    // Centres the label on the tick, placed above the axis line.
                    g.drawString(labelString, (int) xLocation - fontMetrics.stringWidth(labelString) / 2, yLocation - textHeight);
                }
            } //ticks

            xLocation += xScale;
            interval += timeInterval;
            intervalCounter++;
        } //for

    }

    /**
     * draw horizontal axis line and acquisition time label
     * @param g Graphics
     */
    private void paintHorizontalLabels(Graphics g) {
        //set 1-pixel stroke
        try {
            ( (Graphics2D)g).setStroke(new BasicStroke(1));
        }
        catch (Exception e) {}

        g.setColor(Color.lightGray);

        g.setFont(getFont());
        FontMetrics fontMetrics = g.getFontMetrics();
        int textHeight = fontMetrics.getAscent();

        // Same baseline as the tick marks, at the bottom of the plot area.
        int yLocation = displayRectangle.y + displayRectangle.height; //choose y location of axis line
        g.drawLine(displayRectangle.x, yLocation,
                   displayRectangle.x + displayRectangle.width, yLocation);

        //acquisition label
        String label = Messages.getString("TagChartRecorder.AcquisitionTime"); //$NON-NLS-1$
        // The breakdown for the label: an interval of 90 seconds gives 0 hours, 1 minute and 30
        // seconds.
        long hours = timeInterval / 3600;
        long minutes = (timeInterval - (hours * 60 * 60)) / 60;
        long seconds = timeInterval - (hours * 60 * 60) - (minutes * 60);
        // Only history mode adds the interval to the label; other modes show the bare caption.
        if (mode == HISTORY_DATA) {
            label = new StringBuffer(String.valueOf(label)).append(Messages.getString("TagChartRecorder.IntervalEquals")).append(hours) //$NON-NLS-1$
                   .append(Messages.getString("TagChartRecorder.Hours.abbreviated")).append(minutes)
                .append(Messages.getString("TagChartRecorder.Minutes.abbreviated")).append(seconds)
                .append(Messages.getString("TagChartRecorder.Seconds.abbreviated.rightparenthesis")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }

        // Drawn just below the axis line, starting at the plot's left edge.
        g.drawString(label, displayRectangle.x, yLocation + textHeight);
    }

    public void dumpData() {
    }

} //class
