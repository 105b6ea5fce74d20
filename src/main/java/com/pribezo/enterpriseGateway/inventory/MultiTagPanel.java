/*
 * Shows RFID tags in a square grid, drawing each tag's EPC, image, a gauge and status details in
 * its own cell. The TagTableListener callbacks keep tagList, a flat row-major array matched by tag
 * ID. paintComponent walks that array and sets the shared cellX/cellY/cellWidth/cellHeight fields
 * before each paintCell call, and the cell helpers read those fields. mouseMoved and mousePressed
 * store pixel positions, and the selected tag is only resolved while painting. A matrix size of 0
 * switches to a dynamic grid whose side is recomputed from numTags on every paint.
 */
package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.core.swing.GUILabel;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseGateway.tagTest.TagTestPanel;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagTableListener;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Displays a group of tags in a matrix, for detailed displays.
 */
public class MultiTagPanel extends GUILabel implements TagTableListener {

	/**
	 * Both font arrays are indexed by point size, from 1 to numFonts, and slot 0 is left null.
	 */
	private int numFonts = 36;
	private Font[] tagGridFonts;
	private Font[] tagGridFixedFonts;
	/**
	 * These are fractions of persist time still remaining: at or below 0.3 the gauge is red, at or
	 * below 0.9 it is yellow, and above that it is green.
	 */
	private float RED_CUTOFF = 0.3f;
	private float YELLOW_CUTOFF = 0.9f;

	/**
	 * The dimensions of the inner tag list.
	 */
	private int matrixSize;
	/**
	 * True only after setMatrixSize(0); tagList then has a fixed 23*23 = 529 slots, and matrixSize
	 * is recomputed on every paint.
	 */
	private boolean matrixSizeIsDynamic;

	/**
	 * Pixels reserved below the grid for statusBarText, which paintComponent resets on each paint
	 * and paintCell sets only for the rolled-over cell.
	 */
	private int statusBarHeight = 20;
	private String statusBarText = null;

	/**
	 * Cached copy of the tags.
	 */
	private Tag[] tagList;
	public int numTags = 0;

	/**
	 * Geometry of the cell being painted; it is written by paintComponent just before each
	 * paintCell call and is meaningful only during painting.
	 */
	private double cellWidth;
	private double cellHeight;
	private double cellX;
	private double cellY;

	/**
	 * Image cache keyed by image name, or by name plus "_WxH" for scaled copies; null means it
	 * will be rebuilt lazily.
	 */
	private Hashtable imageTable;

	/**
	 * Mouse positions in pixels, with -1 meaning none; since cells start at x = 1, a value of -1
	 * never falls inside a cell.
	 */
	private int rolloverX;
	private int rolloverY;
	private int selectedX;
	private int selectedY;
	private Tag selectedTag;

	private boolean isSelectionEnabled = true;
	private ActionListener actionListener;

	/**
	 * Do we show details or not?  The details are the time-to-live
	 * and the read count of each tag.
	 */
	private boolean isDetailsEnabled = true;
	private boolean isGraphicPersistEnabled = true;
	private boolean isProtocolHiliteEnabled = true;
	/**
	 * Passed to PreferencesEffects.reformatEPC to choose how tag IDs are shown.
	 */
	private int epcDisplayMode = 2;

	/**
	 * When true, the gauge shows speed, the detail line shows velocity and distance, and images
	 * shrink with position; it is protected, so subclasses can set it.
	 */
	protected boolean isRadarPanel = false;

	/**
	 * Always prints a sign and two decimals, e.g. 1.5 -> "+1.50" and -0.25 -> "-0.25".
	 */
	private final DecimalFormat DF2 = new DecimalFormat("+##0.00;-##0.00");
	private final DecimalFormat DF4 = new DecimalFormat("+##0.0000;-##0.0000");

//-------------------------------------------------------------------------

	public MultiTagPanel() {
		// Starts as an image-less label; setMatrixSize(2) allocates a 4-slot tag array.
		super((java.awt.Image) null);
		this.setOpaque(false);
		this.setMatrixSize(2);

		setForeground(new Color(238, 238, 187)); // offwhite

		rolloverX = -1;
		rolloverY = -1;
		selectedX = -1;
		selectedY = -1;
		selectedTag = null;

		createFonts();
	}

	public int getMatrixSize() {
		return matrixSize;
	}

	/**
	 * Any negative size is clamped to 0, but only an exact 0 turns on dynamic mode; every change
	 * discards the current tags, so callers must add them again.
	 */
	public void setMatrixSize(int size) {
		matrixSize = Math.max(0, size);
		matrixSizeIsDynamic = (size == 0);
		wipeTagArray();
		numTags = 0;
		invalidate();
		repaint();
	}

	private void wipeTagArray() {
		if (matrixSizeIsDynamic) {
			// The dynamic capacity is fixed at 529 tags, and tagAdded drops tags beyond that.
			tagList = new Tag[23*23];
		} else {
			tagList = new Tag[matrixSize*matrixSize];
		}
	}

	/**
	 * Creates bold sans-serif and monospaced fonts at every size from 1 to numFonts, so painting
	 * can index them by size without building new fonts.
	 */
	private void createFonts() {
		tagGridFonts = new Font[numFonts+1];
		tagGridFixedFonts = new Font[numFonts+1];
		for (int f = 1; f <= numFonts; f++) {
			tagGridFonts[f] = new Font(GatewayUtils.sserif, Font.BOLD, f);
			tagGridFixedFonts[f] = new Font(GatewayUtils.monosp, Font.BOLD, f);
		}
	}

	protected void setDetailsEnabled(boolean flag) {
		isDetailsEnabled = flag;
	}

	protected void setGraphicPersistEnabled(boolean flag) {
		isGraphicPersistEnabled = flag;
	}

	protected void setProtocolHiliteEnabled(boolean flag) {
		isProtocolHiliteEnabled = flag;
	}

	protected void setEPCDisplayMode(int mode) {
		this.epcDisplayMode = mode;
	}


//-------------------------------------------------------------------------
//  TagManager updates
//-------------------------------------------------------------------------

	/**
	 * Manage the TagList (which shadows the TagManager).
	 */
	public void tagAdded(Tag tag) {
		// Tags lacking an ID are ignored, because all matching here is by tag ID.
		if (tagList == null) return;
		if (tag == null) return;
		if (tag.getTagID() == null) return;

		// check for dupes
		for (int t = 0; t < tagList.length; t++) {
			Tag taglistTag = tagList[t];
			if (taglistTag == null) continue;
			if (taglistTag.getTagID() == null) continue;
			if (taglistTag.getTagID().equals(tag.getTagID())) return;
		}

		// The count goes up before a slot is chosen, whichever branch below places the tag.
		++numTags;

		// case 1: 1x1 matrix
		if (tagList.length == 1) {
			// With a one-slot array the new tag simply takes slot 0, replacing whatever was there.
			tagList[0] = tag;
			if (matrixSizeIsDynamic) {
				matrixSize = 1;
			}
			return;
		}

		// case 2: auto-resize
		if (matrixSizeIsDynamic) {
			// Dynamic mode fills the first empty slot, so holes left by tagRemoved are reused.
			for (int t = 0; t < tagList.length; t++) {
				if (tagList[t] == null) {
					tagList[t] = tag;
					return;
				}
			}
			return;
		}

		// case 3: fixed size matrix

		// check for position hints
		int rowHint = TagCollectionManager.getTagInfoValue(tag, "ROW-HINT", -1);
		int columnHint = TagCollectionManager.getTagInfoValue(tag, "COLUMN-HINT", -1);

		// a hint of 1 means position #1 in the array, not #0
		if (rowHint >= matrixSize) rowHint = -1;

		// see if there's a vacancy in this row/column
		if (rowHint != -1) {
			// Tries the exact hinted cell first, e.g. in a 4x4 grid row 2, column 1 gives slot
			// 2*4+1 = 9; the length check keeps the index inside the array.
			int rowBase = rowHint * matrixSize;
			if (columnHint != -1) {
				int i = rowBase + columnHint;
				if (i < tagList.length && tagList[i] == null) {
					tagList[i] = tag;
					return;
				}
			}
			// If that cell is taken or has no column hint, the first free slot in the hinted row
			// is used.
			for (int i = rowBase; i < rowBase+matrixSize; i++) {
				if (i < tagList.length && tagList[i] == null) {
					tagList[i] = tag;
					return;
				}
			}
		}
		if (columnHint != -1) {
			// Scans down the hinted column, e.g. in a 3x3 grid column 1 tries slots 1, 4 and 7.
			for (int i = columnHint; i < tagList.length; i+=matrixSize) {
				if (i < tagList.length && tagList[i] == null) {
					tagList[i] = tag;
					return;
				}
			}
		}

		// add it at the first vacancy
		for (int i = 0; i < tagList.length; i++) {
			if (tagList[i] == null) {
				tagList[i] = tag;
				return;
			}
		}

		// if we got here, then it fell off the expected edge of the matrix,
		// so we'll just ignore it.
	}

	/**
	 * Swaps in the newer Tag object for the same ID, keeping its slot and therefore its place on
	 * screen.
	 */
	public void tagRenewed(Tag tag) {
		if (tagList == null) return;
		if (tag == null) return;
		if (tag.getTagID() == null) return;

		for (int t = 0; t < tagList.length; t++) {
			Tag taglistTag = tagList[t];
			if (taglistTag == null) continue;
			if (taglistTag.getTagID() == null) continue;
			if (taglistTag.getTagID().equals(tag.getTagID())) {
				tagList[t] = tag;
			}
		}
	}

	/**
	 * Clears the matching slot, leaving a hole that the next tagAdded may fill.
	 */
	public void tagRemoved(Tag tag) {
		if (tagList == null) return;
		if (tag == null) return;
		if (tag.getTagID() == null) return;

		for (int t = 0; t < tagList.length; t++) {
			Tag taglistTag = tagList[t];
			if (taglistTag == null) continue;
			if (taglistTag.getTagID() == null) continue;
			if (taglistTag.getTagID().equals(tag.getTagID())) {
				tagList[t] = null;
				--numTags;
			}
		}
	}

	/**
	 * Resets tags, images and selection but keeps the current matrix size and mode.
	 */
	public void clearTagList() {
		imageTable = null;
		wipeTagArray();
		numTags = 0;
		selectedTag = null;
		selectedX=-1;
		selectedY=-1;
		invalidate();
		repaint();
	}

	/**
	 * Drops the cache so the next getImage call loads images again.
	 */
	public void clearImages() {
		imageTable = null;
	}

//-------------------------------------------------------------------------
//  selection
//-------------------------------------------------------------------------

	public boolean isSelectionEnabled() {
		return isSelectionEnabled;
	}
	public void setSelectionEnabled(boolean isSelectionEnabled) {
		this.isSelectionEnabled = isSelectionEnabled;
	}

	public Tag getSelectedTag() {
		return selectedTag;
	}

	public ActionListener getActionListener() {
		return actionListener;
	}

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

//-------------------------------------------------------------------------
//  UI
//-------------------------------------------------------------------------

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Cleared here so the status bar only shows text when some cell is rolled over during this
		// paint.
		statusBarText = null;

		if (matrixSizeIsDynamic) {
			// The grid side is the smallest square that holds all tags, e.g. 10 tags -> ceil(3.16)
			// = 4, giving a 4x4 grid; zero tags still give a 1x1 grid.
			matrixSize = (int) Math.ceil( Math.sqrt(numTags) );
			if (matrixSize < 1) {
				matrixSize = 1;
			}
		}

		// Leaves a 1-pixel border and keeps statusBarHeight free at the bottom.
		Rectangle insideBounds = new Rectangle(1, 1, getSize().width-2, getSize().height-2-statusBarHeight);
		// These are integer divisions, so cells are whole pixels, e.g. an inside width of 398 with
		// 3 cells gives 132.
		cellWidth = insideBounds.width / matrixSize;
		cellHeight = insideBounds.height / matrixSize;


		if (matrixSizeIsDynamic) {
			cellX = insideBounds.x;
			cellY = insideBounds.y;
			int currentColumn = 0;
			int currentRow = 0;
			// Dynamic mode packs non-empty slots one after another and skips holes, so a tag's
			// screen cell can differ from its slot index, while paintCell still receives the slot
			// index.
			for (int t = 0; t < tagList.length; t++) {
				if (tagList[t] == null) continue;
				Graphics newG = g.create();
				paintCell(newG, t);
				cellX += cellWidth;
				currentColumn++;
				if (currentColumn >= matrixSize) {
					cellX = insideBounds.x;
					cellY += cellHeight;
					currentColumn = 0;
					currentRow++;
				}
			}
			// Completes the last partial row with empty cells; index -1 makes paintCell draw only
			// the border.
			if (currentColumn > 0) {
				for (int c = currentColumn; c < matrixSize; c++) {
					Graphics newG = g.create();
					paintCell(newG, -1);
					cellX += cellWidth;
				}
				currentRow++;
				cellX = insideBounds.x;
				cellY += cellHeight;
			}
			// Draws any remaining rows as empty cells so the whole square grid is outlined.
			for (int r = currentRow; r < matrixSize; r++) {
				for (int c = 0; c < matrixSize; c++) {
					Graphics newG = g.create();
					paintCell(newG, -1);
					cellX += cellWidth;
				}
				cellX = insideBounds.x;
				cellY += cellHeight;
			}

		} else { // fixed size
			// In fixed mode, slot t = y*matrixSize + x, so each slot keeps a stable position on
			// screen.
			int t = 0;
			cellY = insideBounds.y;

			for (int y = 0; y < matrixSize; y++) {
				cellX = insideBounds.x;
				for (int x = 0; x < matrixSize; x++) {
					Graphics newG = g.create();
					paintCell(newG, t++);
					cellX += cellWidth;
				}
				cellY += cellHeight;
			}
		}

		// draw the status bar
		g.setColor(getForeground());
		// Must come after the cell loop, because paintCell sets statusBarText while it runs.
		g.setFont(tagGridFonts[16]);
		if (statusBarText != null) {
			g.drawString(statusBarText, 0, getSize().height - 5);
		}
	}

	
	/**
	 * Paint an individual matrix cell.
	 */
	public void paintCell(Graphics g, int t) {
		float stationaryThreshold = 0.1f;
		float maxVelocity = 2.0f;
		// Vertical space kept free for text; it stays at 6 pixels when no text is drawn.
		int th = 6;
		Graphics2D g2 = (Graphics2D) g;
		Image image;

		g2.setColor(Color.lightGray);
		g2.drawRect((int)cellX, (int)cellY, (int)cellWidth, (int)cellHeight);

		if (isSelectionEnabled) {
			// The comparisons are strict, so a point exactly on a cell border selects nothing.
			boolean cellIsSelected = (selectedX > cellX && selectedX < cellX + cellWidth &&
				selectedY > cellY && selectedY < cellY + cellHeight);
			if (cellIsSelected) {
				// An empty slot, or index -1 which throws, clears the selection; otherwise
				// selectedTag is set here, so getSelectedTag reflects the most recent paint.
				try {
					Tag tag = tagList[t];
					selectedTag = tag;
					if (tag == null) throw new Exception(); // we're off the grid
				} catch (Exception e) {
					selectedX = -1;
					selectedY = -1;
					selectedTag = null;
				}
				// A 3-pixel yellow frame marks the selection, and later drawing is clipped inside
				// it; the clip only affects this copy of the Graphics from g.create().
				g2.setColor(Color.yellow);
				g2.drawRect((int)cellX, (int)cellY, (int)cellWidth, (int)cellHeight);
				g2.drawRect((int)cellX+1, (int)cellY+1, (int)cellWidth-2, (int)cellHeight-2);
				g2.drawRect((int)cellX+2, (int)cellY+2, (int)cellWidth-4, (int)cellHeight-4);
				g2.clipRect((int)cellX+3, (int)cellY+3, (int)cellWidth-6, (int)cellHeight-6);
			} else { // no selection needed
				g2.clipRect((int)cellX+1, (int)cellY+1, (int)cellWidth-2, (int)cellHeight-2);
			}
		}

		// lookup the tag
		Tag tag = null;
		// Index -1 throws here, so empty cells return after their border is drawn.
		try {
			tag = tagList[t];
			if (tag == null) return;
		} catch (Exception e) {
			return; // we're off the grid
		}

		// if this is the rolled-over cell, highlight it
		if (rolloverX > cellX && rolloverX < cellX + cellWidth &&
			rolloverY > cellY && rolloverY < cellY + cellHeight) {
			g2.setColor(new Color(0, 0, 100)); // dark blue
			g2.fillRect((int)cellX+1, (int)cellY+1, (int)cellWidth-2, (int)cellHeight-2);

			// set the status bar text as well
			statusBarText = PreferencesEffects.reformatEPC(tag.getTagID(), epcDisplayMode);
			if (isDetailsEnabled) {
				statusBarText = statusBarText + ",   " + createTTLString(tag) +
					",  " + createReadsString(tag);
			}
		}

		// Text is drawn only when the grid is at most 5 cells across; th then reserves three lines
		// of the current font's height.
		if (matrixSize <= 5) {
			paintCellText(g2, tag, cellX, cellY, cellWidth, cellHeight);
			th = g2.getFontMetrics().getHeight() * 3;
		}

		// draw the image
		image = getImage(tag);
		// The image is square, limited by the cell width and by the height left after the text.
		int imageHeight = (int) Math.min(cellWidth, cellHeight - th);
		int imageWidth = imageHeight;

		if (isRadarPanel) {
			// Shrinks the image with distance, e.g. position 1 gives exp(-0.8), about 0.45, while
			// zero or negative positions keep full size.
			double scaler = Math.exp( -0.8 * Math.max(tag.getSmoothPosition(), 0.0) );
			imageWidth = (int) (imageWidth * scaler);
			imageHeight = (int) (imageHeight * scaler);
		}

		int imageX = (int) (cellX + (cellWidth - imageWidth) / 2.0);
		int imageY = (int) (cellY + (cellHeight - imageHeight) / 2.0);

		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g2.drawImage(image, imageX, imageY, imageWidth, imageHeight, this);

		if (isProtocolHiliteEnabled) {
			// The frame color encodes protocol: 0 is blue, 2 is green and any other value is red.
			if (tag.getProtocol() == 0) {
				g2.setColor(Color.blue);
			}
			else if (tag.getProtocol() == 2) {
				g2.setColor(Color.green);
			}
			else {
				g2.setColor(Color.red);
			}

			// box around the image in the protocol's color
			g2.drawRect(imageX, imageY, imageWidth, imageHeight);
			g2.drawRect(imageX - 1, imageY - 1, imageWidth + 2, imageHeight + 2);
			g2.drawRect(imageX - 2, imageY - 2, imageWidth + 4, imageHeight + 4);
		}

	}

	private void paintCellText(Graphics g, Tag tag, double cellX, double cellY, double cellWidth, double cellHeight) {
		int gaugeMargin = 2;
		// The gauge is a strip 3% of the cell width wide, along the right edge.
		int gaugeWidth = (int) (cellWidth * 0.03);
		int gaugeX = (int) (cellX + cellWidth - gaugeWidth - gaugeMargin);
		int gaugeY = (int) (cellY + gaugeMargin);
		int gaugeHeight = (int) (cellHeight - 2*gaugeMargin);

		int widthForEPC = (int) (cellWidth);
		String displayEPC = PreferencesEffects.reformatEPC(tag.getTagID(), epcDisplayMode);

		if (isGraphicPersistEnabled) {
			g.setColor(Color.black);
			g.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
			g.setColor(getForeground());
			g.drawRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);

			if (isRadarPanel) {
				// middle line means zero velocity
				// 3m/s fills one half of the gauge

				double fillFraction = -tag.getSmoothSpeed() / 3.0;
				int speedAmount = -(int) ((gaugeHeight/2 - 1) * fillFraction);

				int x = gaugeX+1;
				int y = gaugeY + gaugeHeight/2;
				int width = gaugeWidth - 1;
				int height = speedAmount;
				if (fillFraction > 0) {
					g.setColor( TagTestPanel.BLUE_COLOR );
					y += height;
					height = -height;
				} else { // fillFraction is <= 0
					g.setColor( TagTestPanel.RED_COLOR );
				}
				g.fillRect(x, y, width, height);

				g.setColor(getForeground());
				// A 3-pixel bar marks the zero line.
				g.fillRect(x, gaugeY + gaugeHeight/2 - 1, width, 3);
				
			}
			else if (tag.getTimeToLive() != -1L) {
				// Fraction of lifetime remaining, e.g. a TTL of 2400 with a persist time of 8000
				// gives 0.3, a red bar filling 30% from the bottom.
				float fillFraction = (float) tag.getTimeToLive() / tag.getPersistTime();
				int ttlAmount = (int) ( (gaugeHeight-1) * fillFraction);

				if (fillFraction > 0) {
					if (fillFraction <= RED_CUTOFF) {
						g.setColor( TagTestPanel.RED_COLOR );
					} else if (fillFraction <= YELLOW_CUTOFF) {
						g.setColor( TagTestPanel.YELLOW_COLOR );
					} else {
						g.setColor( TagTestPanel.GREEN_COLOR );
					}
					g.fillRect(gaugeX + 1, gaugeY + gaugeHeight - ttlAmount, gaugeWidth - 1, ttlAmount);
				}
			}
			// Leaves the gauge's width on both sides so centered text doesn't overlap it.
			widthForEPC = (int) (cellWidth - 2*(gaugeWidth + gaugeMargin));
		}

		// shrink the font until the text fits, down to the smallest size
		FontMetrics fm;
		// Tries even sizes from 36 down and keeps the first that fits; if none fit, the font stays
		// at size 2.
		for (int f = 36; f > 0; f-= 2) {
			g.setFont(tagGridFonts[f]);
			fm = g.getFontMetrics();
			if (fm.stringWidth(displayEPC) <= widthForEPC) break;
		}
		fm = g.getFontMetrics();

		g.setColor(getForeground());
		// Baseline sits three quarters of the font height below the cell top, but at least 12
		// pixels below it.
		paintCenteredText(g, displayEPC, (int) cellY + Math.max(fm.getHeight() * 3/4, 12));

		// show tag status details at the bottom of the cell

		if (isDetailsEnabled) {

			// set a smallish monospaced font, sized by the cell width

			if (cellWidth > 510) {
				g.setFont( tagGridFixedFonts[30] );
			} else if (cellWidth > 330) {
				g.setFont( tagGridFixedFonts[20] );
			} else if (cellWidth > 270) {
				g.setFont( tagGridFixedFonts[14] );
			} else if (cellWidth > 170) {
				g.setFont( tagGridFixedFonts[12] );
			} else {
				g.setFont( tagGridFixedFonts[10] );
			}
			
			// Radar panels show velocity and distance, while others show TTL followed by the read
			// count in parentheses.
			String displayText = GatewayUtils.mt;
			if (isRadarPanel) {
				displayText = createVelocityString(tag);
			} else {
				displayText = createTTLString(tag) +
					" (" + createReadsString(tag) + ")";
			}
			// The baseline is 6 pixels above the cell bottom.
			paintCenteredText(g, displayText, (int) (cellY + cellHeight - 6));
		}

	}

	private String createVelocityString(Tag tag) {
		if (tag == null) return GatewayUtils.mt;

		// Labels and units come from Messages, and values are formatted with DF2.
		String str = Messages.getString("MultiTagPanel.SpeedEquals")
				+ (DF2.format(tag.getSmoothSpeed()))
				+ Messages.getString("MultiTagPanel.SpeedUnits")
				+ Messages.getString("MultiTagPanel.DistanceEquals")
				+ (DF2.format(tag.getSmoothPosition()))
				+ Messages.getString("MultiTagPanel.DistanceUnits");
		return str;
	}

	private String createReadsString(Tag tag) {
		if (tag == null) return GatewayUtils.mt;

		// Gives the renew count, then "@" and the antenna.
		return Messages.getString("MultiTagPanel.Reads")
			+ tag.getRenewCount()
			+ " @"
			+ tag.getAntenna();
	}

	private String createTTLString(Tag tag) {
		if (tag == null) return GatewayUtils.mt;

		// A TTL of -1 means the tag never expires.
		if (tag.getTimeToLive() == -1L) {
			return "\u221E"; // infinity symbol
		}

		// Truncates milliseconds to a multiple of 10, e.g. 12345 -> 12340, which shows as "12.34".
		int timeToLiveInt = 10 * (int) (tag.getTimeToLive() / 10); // round to .01 second

		String ttlString = GatewayUtils.mt + (timeToLiveInt / 1000.0);
		if (tag.getTimeToLive() != -1L) {
			if (tag.getTimeToLive() <= 30000) {
				// through 30 seconds, shown in seconds
				int index = ttlString.indexOf(".");
				if (index <= 0) {
					ttlString += ".00";
				}
				// Pads one decimal to two, e.g. 12000 -> "12.0" -> "12.00s".
				if (index == ttlString.length() - 2) {
					ttlString += "0";
				}
				ttlString += "s";
			} else {
				// over 30 seconds, shown in minutes:seconds
				int ttlInSeconds = (int) tag.getTimeToLive() / 1000;
				int minsToLive = ttlInSeconds / 60;
				int secs = ttlInSeconds - minsToLive*60;
				String secsToLive = (secs < 10 ? "0" + secs : GatewayUtils.mt + secs);
				ttlString = GatewayUtils.mt + minsToLive + ":" + secsToLive + "min";
			}
		}
		return ttlString;
	}

	/**
	 * Draw a centered string.
	 */
	public void paintCenteredText(Graphics g, String text, int y) {
		// Centers on the current cell fields, so it is only correct while a cell is being painted.
		int stringWidth = g.getFontMetrics().stringWidth(text);
		int cx = ((int) cellWidth - stringWidth)/2;
		cx += (int) cellX;
		g.drawString(text, cx, y);
	}


	public Image getImage(Tag tag) {
		// The image name comes from the tag's IMAGE info, with a default name when that is absent.
		String imageName = (String)TagCollectionManager.getTagInfoValue(tag, "IMAGE", "ALIEN_DEFAULT");

		if (imageTable == null) imageTable = new Hashtable();
		Image image = (Image) imageTable.get(imageName);
		if (image != null) return image;

		// Blocks until the image is loaded, so it draws complete on the first paint; load errors
		// are ignored and the result is cached anyway.
		image = TagCollectionManager.getImage(this, imageName, true);
		try {
			MediaTracker t = new MediaTracker(this);
			t.addImage(image, 0);
			t.waitForAll();
		} catch (Exception e) {
		}
		imageTable.put(imageName, image);
		return image;
	}

	/**
	 * Retrieve or create a scaled image.
	 */
	public Image getScaledImage(Tag tag, int width, int height) {
		Image image;

		// Each size gets its own cache entry under the key name_WxH, e.g. name_32x32, kept apart
		// from the unscaled image.
		String imageName = (String)TagCollectionManager.getTagInfoValue(tag, "IMAGE", "ALIEN_DEFAULT");

		if (imageTable == null) imageTable = new Hashtable();
		image = (Image) imageTable.get(imageName + "_" + width + "x" + height);
		if (image != null) return image;

		Image originalImage = TagCollectionManager.getImage(this, imageName, true);
		image = originalImage.getScaledInstance(width, height, Image.SCALE_FAST);
		try {
			MediaTracker t = new MediaTracker(this);
			t.addImage(image, 0);
			t.waitForAll();
		} catch (Exception e) {
		}
		imageTable.put(imageName + "_" + width + "x" + height, image);
		return image;
	}

	/**
	 * Track mouse rollovers.
	 */
	public void mouseMoved(int x, int y) {
		// Repeated events at the same point are ignored; when selection is enabled, the selection
		// follows the pointer, so hovering also selects.
		if (x == rolloverX && y == rolloverY) return;
		rolloverX = x;
		rolloverY = y;
		if (isSelectionEnabled) {
			selectedX = x;
			selectedY = y;
			repaint();
		}
	}

	public void mousePressed(int x, int y) {
		if (!isSelectionEnabled) return;
		selectedX = x;
		selectedY = y;
		// Paints synchronously so paintCell sets selectedTag before the listener calls
		// getSelectedTag.
		paintImmediately(0, 0, getWidth(), getHeight());
		if (actionListener != null) {
			ActionEvent e = new ActionEvent(this, 0, "TagSelected");
			actionListener.actionPerformed(e);
		}
	}


} // class MultiTagPanel
