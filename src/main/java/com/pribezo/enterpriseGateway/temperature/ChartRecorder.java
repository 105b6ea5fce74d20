/*
 * A Swing panel that plots a line chart of raw one-byte temperature readings held in a short
 * array, and shows them in Celsius or Fahrenheit. Data arrives in one of two modes. In live mode
 * appendDataValue fills the array and then scrolls it. In history mode setDataValue writes by
 * index, and a horizontal scroll bar with a zoom factor picks the window that is drawn.
 * paintComponent recomputes the vertical scale from the data and the two threshold bars, then
 * draws the current value, the time ticks, the clipped data line, the scales and the threshold
 * lines. Slots holding 9999 count as unfilled: they are skipped when scaling and they break the
 * line.
 */
package com.pribezo.enterpriseGateway.temperature;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.GatewayUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;

public class ChartRecorder extends JPanel implements ActionListener, AdjustmentListener {
    /**
     * Mode values. The last data call sets the mode: setDataValue selects history and
     * appendDataValue selects live. The mode decides zoom scaling, marker dots, ticks and scroll
     * bar visibility.
     */
    private static final int LIVE_DATA = 1;
    private static final int HISTORY_DATA = 2;
    private int mode;

    private JButton unitsButton;
    private JToggleButton x1Button;
    private JToggleButton x2Button;
    private JToggleButton x4Button;
    private JToggleButton x8Button;
    private JToggleButton x16Button;
    private JToggleButton x32Button;
    private JScrollBar scrollBar;
    private JScrollBar minThresholdScrollBar;
    private JScrollBar maxThresholdScrollBar;
    private JLabel statusLabel;

    private Rectangle displayRectangle;
    /**
     * Width kept free at the right for the vertical scale text. The control panel and status label
     * borders use the same width so they line up with the chart's right edge.
     */
    private int scaleTextWidth = 100;
    private int scaleTextHeight = 30;
    private short[] dataArray;
    /**
     * Counts appended values since the last one stored, so only one in every zoom-factor appends
     * lands in the array.
     */
    private int appendDataCounter;
    /**
     * Phase of the live-mode marker dots, 0..15. It advances by one each time the array shifts, so
     * the dots move left with the samples they mark.
     */
    private int markerStartCounter;
    private double maxDataValue;
    private double minDataValue;
    private long timeInterval;
    private int highlightPoint;
    /**
     * Raw reading shown in large text. 9999 hides it.
     */
    private short displayValue;
    private boolean isPainting;
    private boolean scrollBarsUpdated;
    /**
     * Raw threshold values. 9999 means no threshold line. Both start off, and a line appears only
     * after its bar is moved.
     */
    private short minThresholdValue;
    private short maxThresholdValue;

    /**
     * Constructs a JPanel.
     */
    public ChartRecorder() {
	setOpaque(false);
	setForeground(Color.green);
	setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 10));
	setLayout(new BorderLayout());

	JPanel controlPanel = new JPanel();
	controlPanel.setOpaque(false);
	controlPanel.setLayout(new BorderLayout());
	controlPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
		scaleTextWidth));
	controlPanel.add(createMenuPanel(), BorderLayout.EAST);
	controlPanel.add(createScrollBar(), BorderLayout.CENTER);

	add(controlPanel, BorderLayout.SOUTH);
	add(createStatusPanel(), BorderLayout.NORTH);

	displayRectangle = new Rectangle();
	// reset must run after the status label and scroll bar exist, because it calls setStatusText
	// and setScrollBarValues.
	reset(1, false);
	isPainting = false;
	scrollBarsUpdated = false;
	minThresholdValue = 9999;
	maxThresholdValue = 9999;
    }

//Create the menu panel.
    private Component createMenuPanel() {
	JPanel buttonPanel = new JPanel();
	buttonPanel.setOpaque(false);
	buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));

	ButtonGroup buttonGroup = new ButtonGroup();
	// The toggles share one ButtonGroup, so only one zoom factor is selected at a time. Each press
	// goes through actionPerformed, which recomputes the scroll bar window.
	buttonPanel.add(x1Button = createToggleButton("1x", buttonGroup));
	buttonPanel.add(x2Button = createToggleButton("2x", buttonGroup));
	buttonPanel.add(x4Button = createToggleButton("4x", buttonGroup));
	buttonPanel.add(x8Button = createToggleButton("8x", buttonGroup));
	buttonPanel.add(x16Button = createToggleButton("16x", buttonGroup));
	buttonPanel.add(x32Button = createToggleButton("32x", buttonGroup));
	x1Button.setSelected(true);

	unitsButton=
		new JButton(new StringBuffer().append(GatewayUtils.mt).append('\u00b0').append(Messages.getString(
			"ChartRecorder.Farenheit.abbreviated")).toString());
	unitsButton.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 9));
	unitsButton.addActionListener(this);
	unitsButton.setBackground(Color.black);
	unitsButton.setForeground(Color.yellow);
	unitsButton.setToolTipText(Messages.getString("ChartRecorder.ToolTip.ToggelBetweenCandF"));
	buttonPanel.add(unitsButton);

	// Tiny vertical scroll bars act as spin controls. adjustmentValueChanged maps value v to raw
	// threshold 125 - v. Here the initial value 125 would give 0 and the max bar's 95 would give
	// 30, but no event fires until the user moves a bar.
	minThresholdScrollBar = new JScrollBar(JScrollBar.VERTICAL, 125, 0, 0, 180);
	Dimension size = new Dimension(24, 22);
	minThresholdScrollBar.setPreferredSize(size);
	minThresholdScrollBar.addAdjustmentListener(this);
	minThresholdScrollBar.setToolTipText(Messages.getString("ChartRecorder.ToolTip.ControlLowerThresholdBar"));
	buttonPanel.add(minThresholdScrollBar);

	maxThresholdScrollBar =
		new JScrollBar(JScrollBar.VERTICAL, 95, 0, 0, 180);
	maxThresholdScrollBar.setPreferredSize(size);

	maxThresholdScrollBar.addAdjustmentListener(this);
	maxThresholdScrollBar.setToolTipText(Messages.getString("ChartRecorder.ToolTip.ControlUpperThresholdBar"));
	buttonPanel.add(maxThresholdScrollBar);

	return buttonPanel;
    }

//Create a toggle button, and add it to a button group.
    private JToggleButton createToggleButton(String name, ButtonGroup buttonGroup) {
	JToggleButton button = new JToggleButton(name);
	button.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 9));
	button.addActionListener(this);
	button.setBackground(Color.black);
	button.setForeground(Color.green);
	button.setMargin(new Insets(1, 3, 1, 3));
	button.setToolTipText(new StringBuffer().
		append(Messages.getString("ChartRecorder.ToolTip.ScaleDataBy")).
		append(name).toString());
	buttonGroup.add(button);
	return button;
    }

//Create the status panel.
    private Component createStatusPanel() {
	statusLabel = new JLabel(Messages.getString("ChartRecorder.Status"), JLabel.RIGHT);
	statusLabel.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 9));
	statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
		scaleTextWidth + 5));
	return statusLabel;
    }

//Create the scrollbar.
    private Component createScrollBar() {
	scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	scrollBar.setVisible(false);
	scrollBar.addAdjustmentListener(this);
	return scrollBar;
    }

    /**
     * Resets the data.
     * 
     * @param dataArraySize size of underlying data array collection.
     * @param preserveData dictates weather or not to preseve current data.
     */
    public void reset(int dataArraySize, boolean preserveData) {
	//Initialize the data array.
	short[] newDataArray = new short[dataArraySize];
	// Every slot starts unfilled, so appendDataValue fills from index 0 and calculateScales
	// ignores the rest.
	for (int i = 0; i < dataArraySize; i++) {
	    newDataArray[i] = 9999;
	}

	//If preserving data, and there is old data, copy it over.
	if (preserveData && dataArray != null) {
	    // Only the overlapping prefix is kept. For example, shrinking from 10 to 5 keeps indices
	    // 0..4, and growing keeps all old data and leaves the tail unfilled.
	    int maxLength = Math.min(dataArray.length, newDataArray.length);
	    for (int j = 0; j < maxLength; j++) {
		newDataArray[j] = dataArray[j];
	    }
	}

	dataArray = newDataArray;

	displayValue = 9999;
	setHighlightPoint(-1);
	setStatusText(GatewayUtils.spc);
	// Zeroing both counters restarts zoom decimation and the marker phase for the new array.
	appendDataCounter = 0;
	markerStartCounter = 0;
	setScrollBarValues();
	invalidate();
	repaint();
    }

    /**
     * Gets the width of the underlying data array collection.
     * 
     * @return width of the data collection. This can be single dimentional so height does not apply.
     */
    public int getDataWidth() {
	try {
	    // A null array makes the access throw, so the width reads as 0 instead.
	    return dataArray.length;
	} catch (Exception e) {
	    return 0;
	}
    }

    /**
     * Gets the value at the given index.
     *
     * @param index Index to query
     * @return value found at provided index, or 0 if no value is found.
     */
    public short getDataValue(int index) {
	try {
	    // A null array or an out-of-range index both fall to the catch and return 0.
	    return dataArray[index];
	} catch (Exception e) {
	    return 0;
	}
    }

    /** 
     * Sets the value at the given index; an index outside the data is ignored.
     * 
     * @param index Index to set
     * @param dataValue dataValue to assign
     */
    public void setDataValue(int index, short dataValue) {
	// Writing by index switches to history mode and shows the scroll bar. An index outside the
	// array throws and is ignored.
	mode = HISTORY_DATA;
	scrollBar.setVisible(true);
	try {
	    dataArray[index] = dataValue;
	    // Clearing displayValue hides the large current-value text, which only live appends set.
	    displayValue = 9999;
	} catch (Exception e) {
	}
    }

    /**
     * Appends the value, scrolling older data out once the data is full.
     *
     * @param dataValue value to append
     */
    public void appendDataValue(short dataValue) {
	mode = LIVE_DATA;
	scrollBar.setVisible(false);
	// With zoom 4, calls 1 to 3 return early and the 4th stores its value, so each stored point
	// stands for zoom-factor readings.
	appendDataCounter++;

	if (appendDataCounter < getZoomFactor()) {
	    return;
	}

	appendDataCounter = 0;
	int emptyIndex = -1;

	// Walks back over the trailing run of unfilled slots, ending on its first index. For
	// [12,15,9999,9999,9999], emptyIndex ends at 2. A filled last slot stops the scan at once and
	// leaves -1.
	for (int i = (dataArray.length - 1); i >= 0; i--) {
	    if (dataArray[i] == 9999) {
		emptyIndex = i;
	    } else {
		break;
	    }
	}

	if (emptyIndex == -1) {
	    // The array is full, so everything shifts left by one, the oldest sample drops off and the
	    // new one goes at the end.
	    System.arraycopy(dataArray, 1, dataArray, 0, (dataArray.length - 1));
	    dataArray[dataArray.length - 1] = dataValue;
	    markerStartCounter++;
	    // Keeps the phase in 0..15, matching paintData, which drops a dot every 16 samples.
	    if (markerStartCounter > 15) {
		markerStartCounter = 0;
	    }
	} else {
	    dataArray[emptyIndex] = dataValue;
	}

	displayValue = dataValue;
    }

    /** 
     * Gets the integer value of the current zoom factor.
     *
     * @return Zoom factor integer value.
     */
    public int getZoomFactor() {
	// Checked from smallest to largest. The fallback of 1 covers the case where no toggle is
	// selected.
	if (x1Button.isSelected()) return 1;
	if (x2Button.isSelected()) return 2;
	if (x4Button.isSelected()) return 4;
	if (x8Button.isSelected()) return 8;
	if (x16Button.isSelected()) return 16;
	if (x32Button.isSelected()) return 32;
	return 1;
    }

    /**
     * Gets the point to highlight by index.
     * @return index.
     */
    public int getHighlightPoint() {
	return highlightPoint;
    }

    /**
     * Sets the point to highlight by index.
     * @param highlightPoint Index to set.
     */
    public void setHighlightPoint(int highlightPoint) {
	this.highlightPoint = highlightPoint;
    }

    /**
     * Sets the status text.
     * @param statusText
     */
   public void setStatusText(String statusText) {
	statusLabel.setText(statusText);
    }

    /**
     * Sets the tiem interval
     * @param timeInterval
     */
    public void setTimeInterval(long timeInterval) {
	this.timeInterval = timeInterval;
    }

    /**
     * ActionListener for JButtons
     * @param event The event that has happened.
     */
    public void actionPerformed(ActionEvent event) {
	if (event.getSource() == unitsButton) {
	    // Reads the second character of the button text and switches to the other unit. Every
	    // toggle of it changes the result of toTemperature, and so every later scale and label.
	    if (unitsButton.getText().charAt(1) == 'C') {
		unitsButton.setText(
			new StringBuffer().append(GatewayUtils.mt).append('\u00b0').append(Messages.getString(
				"ChartRecorder.Farenheit.abbreviated")).toString());
	    } else {
		unitsButton.setText(new StringBuffer().append(GatewayUtils.mt).append('\u00b0').append(Messages.getString(
			"ChartRecorder.Centigrade.abbreviated")).toString());
	    }
	}
	// Reached for the units button and for every zoom toggle, because the zoom changes the visible
	// amount in history mode.
	setScrollBarValues();
	invalidate();
	repaint();
    }

    /**
     * AdjustmentListener for JScrollBars
     */
    public void adjustmentValueChanged(AdjustmentEvent event) {
	if (event.getSource() == maxThresholdScrollBar) {
	    // The thresholds move opposite to the bar value: value 95 gives raw 30 and value 100 gives
	    // raw 25. At the minimum, value 0, the max threshold turns off.
	    maxThresholdValue = (short) (125 - maxThresholdScrollBar.getValue());
	    if (maxThresholdScrollBar.getValue() == maxThresholdScrollBar.getMinimum()) {
		maxThresholdValue = 9999;
	    }

	}
	if (event.getSource() == minThresholdScrollBar) {
	    minThresholdValue = (short) (125 - minThresholdScrollBar.getValue());
	    // The min threshold turns off at the other end, the maximum value 180, instead of at 0.
	    if (minThresholdScrollBar.getValue() == minThresholdScrollBar.getMaximum()) {
		minThresholdValue = 9999;
	    }
	}
	invalidate();
	repaint();
    }

    /**
     * Sizes the history scroll bar so that one thumb is one screen of samples at the current zoom.
     */
    private void setScrollBarValues() {
	if (dataArray == null) {
	    return;
	}
	scrollBar.setMaximum(dataArray.length);
	int visibleAmount = dataArray.length;
	if (mode == HISTORY_DATA) {
	    // For example, 600 samples at zoom 4 give 600/4 + 1 = 151 visible slots. The +1 covers the
	    // extra point paintData draws.
	    visibleAmount = (visibleAmount / getZoomFactor()) + 1;
	}
	// Pulls the value back so the window never runs past the end of the array. In live mode the
	// window is the whole array, so the value goes to 0.
	if (scrollBar.getValue() + visibleAmount > scrollBar.getMaximum()) {
	    scrollBar.setValue(scrollBar.getMaximum() - visibleAmount);
	}
	scrollBar.setVisibleAmount(visibleAmount);
	// Arrow clicks step a tenth of a screen, at least 1, and page clicks step a whole screen. For
	// 151 visible slots that is 15 and 151.
	scrollBar.setUnitIncrement(Math.max(1, visibleAmount / 10));
	scrollBar.setBlockIncrement(visibleAmount);
    }

//Assign the maximum and minimum data values based on contents of data array, handling thresholds.
    public void calculateScales() {
	boolean anyReadings = false;
	maxDataValue = 0;
	minDataValue = 1000;

	for (int i = 0; i < dataArray.length; i++) {
	    if (dataArray[i] == 9999) {
		continue;
	    }
	    // Values are converted to the current display unit before comparing, so the scale limits
	    // are in the unit shown.
	    double temperature = toTemperature(dataArray[i]);
	    if (temperature > maxDataValue) {
		maxDataValue = temperature;
	    }
	    if (temperature < minDataValue) {
		minDataValue = temperature;
	    }
	    anyReadings = true;
	}

	//If there was no data in the array. Assign default values.
	if (!anyReadings) {
	    // With nothing to plot, a fixed 0..100 range keeps yScale finite.
	    maxDataValue = 100;
	    minDataValue = 0;
	    return;
	}

	//Take thresholds into account.
	if (maxThresholdValue != 9999) {
	    double temperature = toTemperature(maxThresholdValue);

	    if (temperature > maxDataValue) {
		maxDataValue = temperature;
	    }
	    if (temperature < minDataValue) {
		minDataValue = temperature;
	    }
	}
	if (minThresholdValue != 9999) {
	    double temperature = toTemperature(minThresholdValue);

	    if (temperature > maxDataValue) {
		maxDataValue = temperature;
	    }
	    if (temperature < minDataValue) {
		minDataValue = temperature;
	    }
	}

	//Round the scales out to the next multiple of 10, plus a margin of 10.
	maxDataValue = Math.ceil(maxDataValue / 10) * 10 + 10;
	minDataValue = Math.floor(minDataValue / 10) * 10 - 10;
    }

//Take care of painting data
    public void paintComponent(Graphics g) {
	updateScrollBarColors();
	if (dataArray == null) {
	    return;
	}
	// Guards against re-entering the data painting while a paint is already under way.
	if (isPainting) {
	    return;
	}
	isPainting = true;
	super.paintComponent(g);
	// Scales must be computed before any drawing, because every paint step maps temperatures
	// through maxDataValue and minDataValue.
	calculateScales();
	// The plot area leaves scaleTextWidth at the right for the vertical scale and scaleTextHeight
	// + 30 at the bottom for the time labels and the controls.
	displayRectangle =
		new Rectangle(getInsets().left, getInsets().top,
		getSize().width - getInsets().left - getInsets().right - scaleTextWidth,
		getSize().height - getInsets().top - getInsets().bottom - scaleTextHeight - 30);
	paintValue(g);
	paintHorizontalTicks(g);
	paintHorizontalLabels(g);
	// The data is drawn through a clipped copy, so the thick line cannot spill over the scale
	// text. The scales and thresholds are drawn afterward on the unclipped graphics, on top.
	Graphics gNew = g.create();
	gNew.setClip(displayRectangle);
	paintData(gNew);
	isPainting = false;

	//Paint the vertical labels over the data clip. 
	paintVerticalScales(g);
	paintThresholds(g);
    }

//Colors the parts of the threshold scroll bars and the data scroll bar; done only once.
    private void updateScrollBarColors() {
	// The flag limits the coloring to the first paint.
	if (scrollBarsUpdated) {
	    return;
	}
	// Colors each child component of the threshold bars, red for max and blue for min, to match
	// the threshold line colors.
	for (int i = 0; i < maxThresholdScrollBar.getComponentCount(); i++) {
	    maxThresholdScrollBar.getComponent(i).setBackground(Color.red);
	}
	for (int i = 0; i < minThresholdScrollBar.getComponentCount(); i++) {
	    minThresholdScrollBar.getComponent(i).setBackground(Color.blue);
	}
	scrollBar.setBackground(Color.black);
	scrollBarsUpdated = true;
    }

//Take care of painting data.
    private void paintData(Graphics g) {
	g.setColor(getForeground());
	try {
	    Graphics2D g2d = (Graphics2D) g;
	    g2d.setStroke(new BasicStroke(3));
	} catch (Exception e) {
	}

	// Spacing is set so the whole array spans the width. In history mode it is multiplied by the
	// zoom, so only about length/zoom + 1 samples fit and the rest are reached by scrolling.
	double xScale = (double) displayRectangle.width / (dataArray.length - 1);

	if (mode == HISTORY_DATA) {
	    xScale *= getZoomFactor();
	}

	// Pixels per degree. The y position is measured down from maxDataValue, so higher temperatures
	// sit nearer the top.
	double yScale = (double) displayRectangle.height / (maxDataValue - minDataValue);
	int highlightX = -1;
	int highlightY = -1;

	Polygon polygon = null;
	int markerCount = markerStartCounter;
	int offset = scrollBar.getValue();

	// Draws visibleAmount + 1 points from the scroll offset. Indices past the array end throw
	// inside the try and are skipped.
	for (int i = 0; i < (scrollBar.getVisibleAmount() + 1); i++) {
	    try {
		int x = (int) (xScale * i) + displayRectangle.x;
		int y = (int) (yScale * (maxDataValue - (toTemperature(dataArray[offset + i])))) + displayRectangle.y;

		markerCount++;
		// An unfilled slot ends the current polyline, so gaps in the data show as breaks in the
		// line, not as a line drawn to the fill value.
		if (dataArray[offset + i] == 9999) {
		    if (polygon != null && polygon.npoints > 1) {
			g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
		    }
		    polygon = null;
		} else {
		    if (polygon == null) {
			polygon = new Polygon();
		    }
		    polygon.addPoint(x, y);
		    // highlightPoint is compared with the position in the visible window, not with the
		    // array index.
		    if (highlightPoint == i) {
			highlightX = x;
			highlightY = y;
		    }
		}
		// Live mode only: a dot every 16 samples, with its phase taken from markerStartCounter so
		// the dots scroll with the data. Unfilled slots still advance the count but get no dot.
		if (markerCount > 15 && mode == LIVE_DATA) {
		    markerCount = 0;
		    if ((dataArray[offset + i]) != 9999) {
			g.fillOval(x - 3, y - 3, 7, 7);
		    }
		}
	    } catch (Exception e) {
	    }
	}
	if (polygon != null && polygon.npoints > 1) {
	    g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}

	if (highlightX != -1) {
	    g.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 10));
	    g.setColor(Color.white);
	    g.fillOval(highlightX - 4, highlightY - 4, 8, 8);
	}
    }

//paint threshold lines.
    private void paintThresholds(Graphics g) {
	try {
	    Graphics2D g2d = (Graphics2D) g;
	    g2d.setStroke(new BasicStroke(1));
	} catch (Exception e) {
	}

	// Each threshold line uses the same y mapping as paintData, and the scales were already
	// widened to include it, so the line lands inside the plot area.
	if (minThresholdValue != 9999) {
	    g.setColor(new Color(0, 0, 255));
	    g.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 12));

	    double yScale = (double) displayRectangle.height / (maxDataValue - minDataValue);
	    int y = (int) (yScale * (maxDataValue - (toTemperature(minThresholdValue)))) + displayRectangle.y;

	    g.drawLine(displayRectangle.x, y, displayRectangle.x + displayRectangle.width, y);
	    // The label is the threshold temperature in the current unit followed by the units button
	    // text.
	    String label = new StringBuffer().append(GatewayUtils.mt).append(toTemperature(minThresholdValue)).append(unitsButton.getText()).toString();
	    g.drawString(label, displayRectangle.x, y - 4);
	}

	if (maxThresholdValue != 9999) {
	    g.setColor(new Color(255, 0, 0));
	    g.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 12));

	    double yScale = (double) displayRectangle.height / (maxDataValue - minDataValue);
	    int y = (int) (yScale * (maxDataValue - (toTemperature(maxThresholdValue)))) + displayRectangle.y;

	    g.drawLine(displayRectangle.x, y, displayRectangle.x + displayRectangle.width, y);
	    String label = new StringBuffer().append(GatewayUtils.mt).append(toTemperature(maxThresholdValue)).append(unitsButton.getText()).toString();
	    g.drawString(label, displayRectangle.x, y - 4);
	}
    }

//Paint current value;
    private void paintValue(Graphics g) {
	// Nothing is drawn until a live value arrives, and reset or setDataValue set this back to
	// 9999.
	if (displayValue == 9999) {
	    return;
	}
	// The value is truncated to a whole number, so 21.9 shows as 21.
	int temperatureValue = (int) toTemperature(displayValue);

	String displayText = new StringBuffer().append(GatewayUtils.mt).append(temperatureValue).append(unitsButton.getText()).toString();
	// The font size follows the panel height, so the reading scales with the component.
	g.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, getHeight() / 2));
	FontMetrics metrics = g.getFontMetrics();
	int x1 = displayRectangle.x;
	int x2 = displayRectangle.width;
	int x = ((x2 - x1) / 2) - metrics.stringWidth(displayText) / 2;
	int y = displayRectangle.y + metrics.getAscent() + 20;
	g.setColor(new Color(100, 100, 100));
	g.drawString(displayText, x, y);
    }

//Paint the scales along the right hand side of the chart.
    private void paintVerticalScales(Graphics g) {
	try {
	    Graphics2D g2d = (Graphics2D) g;
	    g2d.setStroke(new BasicStroke(2));
	} catch (Exception e) {
	}

	g.setColor(Color.lightGray);
	g.setFont(getFont());
	FontMetrics fontMetrics = g.getFontMetrics();
	int textHeight = fontMetrics.getAscent();

	// The scale line runs down the right edge of the plot area, in the space reserved by
	// scaleTextWidth. The max value is drawn at the top, the axis label in the middle and the min
	// value at the bottom.
	int x = displayRectangle.x + displayRectangle.width;
	g.drawLine(x, displayRectangle.y, x,
		displayRectangle.y + displayRectangle.height);
	try {
	    g.drawString(new StringBuffer().append(GatewayUtils.mt).append((int) maxDataValue).append(unitsButton.getText()).toString(),
		    x + 3, displayRectangle.y + textHeight - 3);
	    g.drawString(Messages.getString(
		    "ChartRecorder.Temperature.abbreviated"), x + 3,
		    displayRectangle.y + displayRectangle.height / 2);
	    g.drawString(new StringBuffer().append(GatewayUtils.mt).append((int) minDataValue).append(unitsButton.getText()).toString(),
		    x + 3, displayRectangle.y + displayRectangle.height);
	} catch (Exception e) {
	}
    }

//paint the ticks in scrolling mode.
    private void paintHorizontalTicks(Graphics g) {
	// Time ticks are drawn only for history data. Live mode shows only the axis label.
	if (mode != HISTORY_DATA) {
	    return;
	}

	try {
	    Graphics2D g2d = (Graphics2D) g;
	    g2d.setStroke(new BasicStroke(2));
	} catch (Exception e) {
	}

	g.setColor(Color.lightGray);
	g.setFont(new Font(GatewayUtils.sserif, Font.PLAIN, 10));
	FontMetrics fontMetrics = g.getFontMetrics();
	int textHeight = fontMetrics.getAscent();

	int yLocation = displayRectangle.y + displayRectangle.height;

	double xScale =
		(double) displayRectangle.width / (dataArray.length - 1);

	if (mode == HISTORY_DATA) {
	    xScale *= getZoomFactor();
	}

	// Shifts the first sample left by the scrolled amount, so tick positions match the data drawn
	// by paintData.
	int xOffset = (int) (xScale * scrollBar.getValue());
	double xLocation = displayRectangle.x - xOffset;
	double lastXLocation = -100000;

	long interval = 0;
	int intervalCounter = 60;

	for (int i = 0; i < dataArray.length; i++) {
	    // intervalCounter is reset to 0 and then incremented to 1 on every pass, so every sample
	    // is a tick candidate. Spacing comes from the 100-pixel test on the next line.
	    if (intervalCounter >= (1)) {
		intervalCounter = 0;
		// A tick is drawn only if it lies at least 100 pixels past the previous tick and inside
		// the visible width.
		if (xLocation - lastXLocation > 100 && xLocation < (displayRectangle.x + displayRectangle.width) && xLocation > 0) {
		    int height = displayRectangle.height / 50;
		    g.drawLine((int) xLocation, yLocation, (int) xLocation, yLocation - height);
		    lastXLocation = xLocation;

		    String labelString = Messages.getString("ChartRecorder.Tick");
		    // The elapsed time is index × timeInterval, split into hours, minutes and seconds. For
		    // example, 3725 gives 1 h 2 m 5 s, and 125 gives 2 m 5 s through the under-one-hour
		    // branch.
		    long hours = (interval / 3600);
		    long minutes = (interval - (hours * 60l * 60l)) / 60;
		    long seconds = interval - (hours * 60l * 60l) - (minutes * 60l);

		    if (hours < 1) {
			labelString = new StringBuffer().append(GatewayUtils.mt).append((hours * 60) + minutes).append(Messages.getString(
				"ChartRecorder.Time.minutes")).append(seconds).append(Messages.getString(
				"ChartRecorder.Time.seconds")).toString();
		    } else {
			labelString = new StringBuffer().append(GatewayUtils.mt).append(hours).append(Messages.getString(
				"ChartRecorder.Time.hours")).append(minutes).append(Messages.getString(
				"ChartRecorder.Time.minutes")).append(seconds).append(Messages.getString(
				"ChartRecorder.Time.seconds")).toString();
		    }
		    g.drawString(labelString, (int) xLocation - fontMetrics.stringWidth(labelString) / 2, yLocation - textHeight);
		}
	    }
	    xLocation += xScale;
	    // Time accumulates for every sample, including those scrolled off to the left, so the
	    // labels show the offset from the start of the array.
	    interval += timeInterval;
	    intervalCounter++;
	}
    }

//paint labels on the bottom of the chart.
    private void paintHorizontalLabels(Graphics g) {
	try {
	    Graphics2D g2d = (Graphics2D) g;
	    g2d.setStroke(new BasicStroke(2));
	} catch (Exception e) {
	}

	g.setColor(Color.lightGray);
	g.setFont(getFont());

	FontMetrics fontMetrics = g.getFontMetrics();
	int textHeight = fontMetrics.getAscent();
	int yLocation = displayRectangle.y + displayRectangle.height;
	g.drawLine(displayRectangle.x, yLocation, displayRectangle.x + displayRectangle.width, yLocation);

	String label = Messages.getString("ChartRecorder.AcquisitionTime");
	// The same hours, minutes and seconds split as the ticks, applied to the per-sample interval.
	// For example, 90 gives 0 h 1 m 30 s. It is appended to the label only in history mode.
	long hours = (timeInterval / 3600);
	long minutes = (timeInterval - (hours * 60l * 60l)) / 60;
	long seconds = timeInterval - (hours * 60l * 60l) - (minutes * 60l);

	if (mode == HISTORY_DATA) {
	    label = new StringBuffer().append(label).append(Messages.getString("ChartRecorder.Interval.begin")).append(
		    hours).append(Messages.getString("ChartRecorder.Time.hours")).append(minutes).append(Messages.getString(
		    "ChartRecorder.Time.minutes")).append(seconds).append(Messages.getString(
		    "ChartRecorder.Interval.end")).toString();
	}
	g.drawString(label, displayRectangle.x, yLocation + textHeight);
    }

//Convert a short to a temperature.
    public double toTemperature(short rawDataValue) {
	double centigrade = (double) rawDataValue;

	// Raw values above 128 are taken as negative: 250 becomes -(256 - 250) = -6. A value of
	// exactly 128 stays positive.
	if (centigrade > 128) {
	    centigrade = ((256 - centigrade)) * -1;
	}
	if (unitsButton.getText().charAt(1) == 'C') {
	    return centigrade;
	} else {
	    // For example, -6 °C becomes -6 × 9/5 + 32 = 21.2 °F.
	    double fahrenheit = toFahrenheit(centigrade);
	    return fahrenheit;
	}
    }

//Convert Fahrenheit to Centigrade
    public double toCentrigrade(double fahrenheit) {
	double centigrade = fahrenheit - 32;
	centigrade = (centigrade * 5) / 9;
	// Rounds to one decimal place. For example, 70 °F gives 38 × 5/9 = 21.11…, which rounds to
	// 21.1.
	centigrade = Math.round(centigrade * 10) / 10d;
	return centigrade;
    }

//Convert Centrigade to Fahrenheit
    public double toFahrenheit(double centigrade) {
	double fahrenheit = centigrade * 9 / 5;
	fahrenheit += 32;
	// Also rounds to one decimal place, so the scale limits and threshold labels show at most one
	// decimal in Fahrenheit.
	fahrenheit = Math.round(fahrenheit * 10) / 10d;
	return fahrenheit;
    }

    public void dumpData() {
    }
}
