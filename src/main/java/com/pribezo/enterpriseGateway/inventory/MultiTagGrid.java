package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.common.GatewayUtils;
import com.pribezo.enterpriseGateway.preferences.PreferencesEffects;
import com.pribezo.enterpriseGateway.tagTest.TagTestPanel;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.util.Converters;
import com.pribezo.enterpriseTags.tags.TagCollectionManager;

import java.awt.BasicStroke;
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
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;

/** This inventory view breaks the inventory into a matrix and draws
 * each tag as an image and its EPC in a rectangle of the screen. */
public class MultiTagGrid extends JPanel implements MultiTagInterface
{
	private int numFonts = 36;
	private Font[] tagGridFonts;
	private Font[] tagGridFixedFonts;

	/** Gauge fill fractions at or below this are drawn red. */
	private float RED_CUTOFF = 0.3f;
	/** Gauge fill fractions at or below this (and above the red cutoff) are drawn yellow. */
	private float YELLOW_CUTOFF = 0.9f;

	/** Number of rows/columns. */
	private int matrixSize;

	/**
	 * When this is set, matrixSize is recomputed from the tag count on every paint.
	 */
	private boolean matrixSizeIsDynamic;

	/** Height in pixels reserved for the status bar. */
	private int statusBarHeight = 20;

	/** Reset every paint. */
	private String statusBarText = null;

	/** The tags to be presented in the grid. */
	private Tag[] tagList;

	/** The tags to be presented in the grid expressed as UPC-128 items. */
	private Tag[] upcTagList;

	/** Either the individual tags or the UPC tags. */
	private Tag[] displayTagList;

	/** How many tags are currently in the grid. */
	public int numTags = 0;

	/** The width of each cell in the grid. */
	private double cellWidth;

	/** The height of each cell in the grid. */
	private double cellHeight;

	/** The x coordinate of the current cell while drawing. */
	private double cellX;

	/** The y coordinate of the current cell while drawing. */
	private double cellY;

	/** A save location for images which would otherwise be reloaded or rescaled many times. */
	private Hashtable imageTable;

	/** The x coordinate (screen) of the latest mouse update. */
	private int rolloverX;

	/** The y coordinate (screen) of the latest mouse update. */
	private int rolloverY;

	/** The x coordinate (screen) of the current mouse selector. */
	private int selectedX;

	/** The y coordinate (screen) of the current mouse selector. */
	private int selectedY;

	/**
	 * This listener receives a "TagSelected" event after each press while selection is enabled.
	 */
	private ActionListener actionListener;

	/** Radar panel decorations: velocity estimates and no RSSI bar. */
	protected boolean isRadarPanel = false;

	/** Used for the many digits of accuracy in speed and location estimates. */
	private final DecimalFormat DF2 = new DecimalFormat("+##0.00;-##0.00");
	/** Used for the many digits of accuracy in speed and location estimates. */
	private final DecimalFormat DF4 = new DecimalFormat("+##0.0000;-##0.0000");

	/** Whether to use the MouseMoved and MousePressed events to highlight individual tags. */
	private boolean isSelectionEnabled;

	/** Whether an extra line of tag detail (reads, TTL, RSSI or speed) is shown. */
	private boolean isDetailsEnabled = true;

	/** Whether a column representing tag persistence or time to live should be displayed. */
	private boolean isGraphicPersistEnabled = true;

	/** Whether a column representing RSSI should be displayed (instead of time to live or persistence). */
	protected boolean isGraphicRSSIEnabled = true;

	/** Whether Alien Tags should get an extra outline around their image. */
	private boolean isAlienHiliteEnabled = true;

	/** The max RSSI value which the reader or manager can return. */
	protected int MAX_RSSI_VALUE = 40000;

	/** How EPCs are formatted for display. */
	private int epcDisplayMode = 2;

	/** The current tag under mouse selection. */
	private Tag selectedTag = null;

	public MultiTagGrid()
	{
		// When the panel is not opaque, super.paintComponent leaves the parent's background
		// showing behind the cells.
		this.setOpaque(false);

		setMatrixSize(2);
		setForeground(new Color(0xEE,0xEE,0xBB));

		isSelectionEnabled = true;
		rolloverX = -1;
		rolloverY = -1;
		selectedX = -1;
		selectedY = -1;
		setSelectedTag(null);

		this.createFonts();
	}

	public void initialize()
	{
	}

	public int getMatrixSize() { return this.matrixSize; }

	public void setMatrixSize(int matrixSize)
	{
		this.matrixSize = Math.max(0, matrixSize);
		// Only an argument of exactly 0 selects dynamic sizing. A negative argument is stored as 0
		// but is not dynamic.
		this.matrixSizeIsDynamic = (matrixSize==0);

		wipeTagArray();
		numTags = 0;
		this.invalidate();
		this.repaint();
	}

	private void wipeTagArray()
	{
		if (this.matrixSizeIsDynamic)
		{
			// A dynamic grid holds at most 1000 tags. Later tags are dropped by tagAdded.
			this.tagList = new Tag[1000];
		}
		else
		{
			this.tagList = new Tag[matrixSize*matrixSize];
		}
	}

	private void createFonts()
	{
		// Sizes are indexed by point size, so slot 0 stays null. The shrink loops start at 36, so
		// numFonts must stay at least 36.
		tagGridFonts = new Font[numFonts+1];
		tagGridFixedFonts = new Font[numFonts+1];
		for(int i=1 ; i<=numFonts ; ++i)
		{
			tagGridFonts[i] = new Font(GatewayUtils.sserif, Font.BOLD, i);
			tagGridFixedFonts[i] = new Font(GatewayUtils.monosp, Font.BOLD, i);
		}
	}

	public void tagAdded(Tag tag)
	{
		if (this.tagList == null || tag == null || tag.getTagID() == null) return;

		// early out
		for (int i=0; i<tagList.length; ++i)
		{
			Tag taglistTag = this.tagList[i];
			if (taglistTag == null || taglistTag.getTagID() == null) continue;
			if (taglistTag.getTagID().equals(tag.getTagID()))
			{
				// entry is already here!?!
				return;
			}
		}

		// first item
		if (tagList.length == 1)
		{
			tagList[0] = tag;
			if (matrixSizeIsDynamic) matrixSize = 1;
			++numTags;
			return;
		}

		// get the next empty spot
		if (matrixSizeIsDynamic)
		{
			for (int i=0; i<tagList.length; ++i)
			{
				if (tagList[i] == null)
				{
					tagList[i] = tag;
					++numTags;
					return;
				}
			}
			return;
		}

		// if this tag wants to choose its own row and column, set it in the matrix
		int rowHint = TagCollectionManager.getTagInfoValue(tag, "ROW-HINT", -1);
		int columnHint = TagCollectionManager.getTagInfoValue(tag, "COLUMN-HINT", -1);
		// A row hint past the last row is ignored. The column hint is bounded only by the array
		// length, not by matrixSize.
		if (rowHint >= matrixSize) rowHint = -1;
		// try to place the tag in its preferred row
		if (rowHint != -1)
		{
			// Cells are stored row-major: index = row * matrixSize + column. In a 4x4 grid, row 2,
			// column 1 is slot 9.
			int rowBase = rowHint * matrixSize;
			// start at its preferred column if possible
			if (columnHint != -1)
			{
				int i = rowBase + columnHint;
				if (i < tagList.length)
				{
					if (tagList[i] == null)
					{
						// great, it's empty
						tagList[i] = tag;
						++numTags;
						return;
					}
				}
			}
			// just stick it in the row anywhere
			for (int i=rowBase; i<rowBase+matrixSize; ++i)
			{
				if (i < tagList.length)
				{
					if (tagList[i] == null)
					{
						// great, it's empty
						tagList[i] = tag;
						++numTags;
						return;
					}
				}
			}
		}
		// try to place the tag in its preferred column
		if (columnHint != -1)
		{
			// Stepping by matrixSize walks down one column. For column 1 in a 4x4 grid this visits
			// slots 1, 5, 9 and 13.
			for (int i=columnHint; i<tagList.length; i+=matrixSize)
			{
				if (i < tagList.length)
				{
					if (tagList[i] == null)
					{
						// great, it's empty
						tagList[i] = tag;
						++numTags;
						return;
					}
				}
			}
		}

		// just look for the first empty spot
		for (int i=0; i<tagList.length; ++i)
		{
			// get the next empty spot
			if (tagList[i] == null)
			{
				tagList[i] = tag;
				++numTags;
				return;
			}
		}
	}

	public void tagRenewed(Tag tag)
	{
		if (this.tagList == null || tag == null || tag.getTagID() == null) return;

		for (int i=0; i<tagList.length; ++i)
		{
			Tag taglistTag = this.tagList[i];
			if (taglistTag == null || taglistTag.getTagID() == null) continue;

			if (taglistTag.getTagID().equals(tag.getTagID()))
			{
				// The new Tag object replaces the old one in the same cell, so the cell shows
				// current reading data without moving.
				tagList[i] = tag;
			}
		}
	}

	public void tagRemoved(Tag tag)
	{
		if (this.tagList == null || tag == null || tag.getTagID() == null) return;

		for (int i=0; i<tagList.length; ++i)
		{
			Tag taglistTag = this.tagList[i];
			if (taglistTag == null || taglistTag.getTagID() == null) continue;
			if (taglistTag.getTagID().equals(tag.getTagID()))
			{
				// The slot becomes a hole. In a fixed grid the other tags keep their cells.
				tagList[i] = null;
				--numTags;
				return;
			}
		}
	}

	public void clearTagList()
	{
		this.imageTable = null;

		wipeTagArray();

		numTags = 0;
		selectedX = -1;
		selectedY = -1;
		setSelectedTag(null);
		this.invalidate();
		this.repaint();
	}

	public void clearImages()
	{
		this.imageTable = null;
	}

	public ActionListener getActionListener() { return this.actionListener; }

	public void setActionListener(ActionListener actionListener)
	{
		this.actionListener = actionListener;
	}

	private String getUPCFromTag(Tag tag)
	{
		// The tag ID is read as 96 bits. Bits 14-37 (24 bits) are the company prefix and bits
		// 38-57 (20 bits) are the item reference. Both go through Long, so leading zeros are lost.
		String epcBinaryFull = Converters.toBinaryString(Converters.fromHexString(tag.getTagID()), 96, false);
		String companyPrefixBinary = epcBinaryFull.substring(14, 38);
		String itemRefBinary = epcBinaryFull.substring(38, 58);
		String companyPrefixNum = (new StringBuffer()).append(Long.parseLong(companyPrefixBinary, 2)).toString();
		String itemRefNum = (new StringBuffer()).append(Long.parseLong(itemRefBinary, 2)).toString();
		String checkDigit = "x";
		// The result is the prefix's first digit, then the rest of the prefix, then the item
		// reference. For example, prefix 1234567 with item 89 gives "1 234567 89".
		return new StringBuffer(String.valueOf(companyPrefixNum.substring(0, 1))).append(" ").append(companyPrefixNum.substring(1)).append(" ").append(itemRefNum).toString();
	}

	private String getSerialFromTag(Tag tag)
	{
		String epcBinaryFull = Converters.toBinaryString(Converters.fromHexString(tag.getTagID()), 96, false);
		// The last 38 bits, 58-95, are read as the serial number.
		String serialBinary = epcBinaryFull.substring(58, 96);
		return (new StringBuffer()).append(Long.parseLong(serialBinary, 2)).toString();
	}

	private void createUPCTagList()
	{
		Hashtable upcHash = new Hashtable();
		for (int i = 0; i < tagList.length; i++)
		{
			Tag tag = tagList[i];
			if (tag != null)
			{
				String upc = getUPCFromTag(tag);
				String sn = getSerialFromTag(tag);
				Hashtable snHash = (Hashtable)upcHash.get(upc);
				if (snHash == null)
				{
					snHash = new Hashtable();
					upcHash.put(upc, snHash);
				}
				snHash.put(sn, sn);
			}
		}

		// The list is rebuilt on every paint in mode 3. Each entry's renew count holds the number
		// of distinct serials seen for that UPC.
		upcTagList = new Tag[upcHash.size()];
		int i = 0;
		// Hashtable enumeration order is unspecified, so in mode 3 a UPC group's cell can move
		// between paints.
		for (Enumeration keys = upcHash.keys(); keys.hasMoreElements(); ) {
			String upc = (String)keys.nextElement();
			Hashtable snHash = (Hashtable)upcHash.get(upc);
			int upcTagCount = 0;
			if (snHash != null)
			{
				upcTagCount = snHash.size();
			}
			Tag upcTag = new Tag(upc);
			upcTag.setRenewCount(upcTagCount);
			upcTagList[i++] = upcTag;
		}

	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// paintCell sets this text for the cell under the rollover. It is drawn only after all the
		// cells are painted.
		statusBarText = null;
		int displayNumTags = numTags;
		displayTagList = tagList;
		if(this.getEPCDisplayMode() == 3)
		{
			createUPCTagList();
			displayTagList = upcTagList;
			displayNumTags = upcTagList.length;
		}

		if (matrixSizeIsDynamic)
		{
			// The grid is the smallest square that holds every tag. For example, 10 tags give a
			// 4x4 grid with 6 blank cells. Zero tags still give a 1x1 grid.
			matrixSize = (int) Math.ceil(Math.sqrt(displayNumTags));
			if (matrixSize < 1) matrixSize = 1;
		}

		// get inner bounds of the component, not including edges
		Rectangle insideBounds = new Rectangle(1, 1, this.getSize().width-2, this.getSize().height-2 - statusBarHeight);

		// Both operands are int, so cells are whole pixels and up to matrixSize-1 pixels stay
		// unused at the right and bottom. For example, 598 / 4 = 149.
		this.cellWidth = insideBounds.width / matrixSize;
		this.cellHeight = insideBounds.height / matrixSize;

		if (matrixSizeIsDynamic)
		{
			// running cell
			this.cellX = insideBounds.x;
			this.cellY = insideBounds.y;
			// how far across this line are we
			int currentColumn = 0;
			// what line are we on (to know when to end)
			int currentRow = 0;

			// start with the first tag and run through the rows and columns of the grid
			for (int cellID = 0; cellID < displayTagList.length; cellID++)
			{
				// Dynamic mode skips the null holes left by tagRemoved, so tags pack into reading
				// order. The index passed on is the array slot, not the grid position.
				if (displayTagList[cellID] != null)
				{
					// Each cell gets its own Graphics so the clip, stroke and rendering hints set
					// in paintCell do not carry into the next cell.
					Graphics newG = g.create();
					paintCell(newG, cellID);
					this.cellX += this.cellWidth;

					// increment across columns
					currentColumn++;
					// if we're at the end of a line, reset across and increment down
					if (currentColumn >= matrixSize)
					{
						this.cellX = insideBounds.x;
						this.cellY += this.cellHeight;
						// new line
						currentColumn = 0;
						currentRow++;
					}
				}
			}

			// fill in any blank squares in the grid

			if (currentColumn > 0)
			{
				// we have a partial row - fill in the rest
				for (int column = currentColumn; column < matrixSize; column++)
				{
					Graphics newG = g.create();
					// Index -1 makes the tag lookup in paintCell fail, so a blank cell gets only
					// its border and, if it is under the selector, the yellow frame.
					paintCell(newG, -1);
					this.cellX += this.cellWidth;
				}
				currentRow++;
				// reset back to the first column
				this.cellX = insideBounds.x;
				this.cellY += this.cellHeight;
			}
			for (int row = currentRow; row < matrixSize; row++)
			{
				for (int column = 0; column < matrixSize; column++)
				{
					Graphics newG = g.create();
					paintCell(newG, -1);
					this.cellX += this.cellWidth;
				}
				// end of line
				this.cellX = insideBounds.x;
				this.cellY += this.cellHeight;
			}
		}
		else
		{
			// render all the cells
			int cellID = 0;
			this.cellY = insideBounds.y;
			for (int y=0; y<matrixSize; ++y)
			{
				this.cellX = insideBounds.x;
				for (int x=0; x<matrixSize; ++x)
				{
					Graphics newG = g.create();
					paintCell(newG, cellID);
					++cellID;
					this.cellX += this.cellWidth;
				}
				this.cellY += this.cellHeight;
			}
		}
		// paint the status bar text
		g.setColor(this.getForeground());
		// This requires numFonts to be at least 16.
		g.setFont(tagGridFonts[16]);
		if (statusBarText != null) g.drawString(statusBarText, 0, this.getSize().height-5);
	}

	public void paintCell(Graphics g, int cellID)
	{
		final double IMAGE_MARGIN = 0;
		final double TEXT_MARGIN = 3;
		final double TOTAL_MARGIN = IMAGE_MARGIN + TEXT_MARGIN;
		double imageZoneWidth = this.cellWidth - 2 * TOTAL_MARGIN;
		double imageZoneHeight = this.cellHeight - 2 * TOTAL_MARGIN;

		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.lightGray);
		g2.drawRect((int) cellX, (int) cellY, (int) cellWidth, (int) cellHeight);

		if (this.isSelectionEnabled())
		{
			// is the mouse over this cell?
			boolean cellIsSelected = (this.selectedX > this.cellX && this.selectedX < this.cellX + this.cellWidth &&
					this.selectedY > this.cellY && this.selectedY < this.cellY + this.cellHeight);
			if (cellIsSelected)
			{
				// get the reference to the tag
				try
				{
					// Painting has a side effect here: the tag in the cell under the selector
					// becomes the selected tag. mousePressed relies on this. A blank cell,
					// including index -1, sets it back to null.
					Tag tag = this.displayTagList[cellID];
					this.setSelectedTag(tag);
					// The throw sends an empty cell through the same reset path as an index off
					// the end of the array.
					if (tag == null) throw new Exception();
				}
				catch (Exception e)
				{
					// reset the selector
					selectedX = -1;
					selectedY = -1;
					this.setSelectedTag(null);
				}

				// prepare to draw a yellow rectangle around this cell
				g2.setColor(Color.yellow);
				g2.drawRect((int) cellX, (int) cellY, (int) cellWidth, (int) cellHeight);
				g2.drawRect((int) cellX+1, (int) cellY+1, (int) cellWidth-2, (int) cellHeight-2);
				g2.drawRect((int) cellX+2, (int) cellY+2, (int) cellWidth-4, (int) cellHeight-4);
				g2.clipRect((int) cellX+3, (int) cellY+3, (int) cellWidth-6, (int) cellHeight-6);
			}
			else
			{
				g2.clipRect((int) cellX+1, (int) cellY+1, (int) cellWidth-2, (int) cellHeight-2);
			}
		}

		// get the reference to the tag
		Tag tag = null;
		try
		{
			tag = this.displayTagList[cellID];
			if (tag == null) return;
		}
		catch (Exception e)
		{
			// off the bounds of the array
			return;
		}

		// highlight the cell
		if (rolloverX > cellX && rolloverX < cellX + cellWidth &&
		rolloverY > cellY && rolloverY < cellY + cellHeight)
		{
			g2.setColor(new Color(0,0,100));
			g2.fillRect((int) cellX+1, (int) cellY+1, (int) cellWidth-2, (int) cellHeight-2);
			// High detail in the Status Bar
			statusBarText = PreferencesEffects.reformatEPC(tag.getTagID(), this.getEPCDisplayMode());
			if(this.isDetailsEnabled())
			{
				if(this.getEPCDisplayMode() == 3)
				{
					statusBarText += ",   unique items: "+tag.getRenewCount();
				}
				else
				{
					statusBarText += ",   "+createTTLString(tag) + ",  " + createReadsString(tag);
				}
			}
		}

		// Above 15 rows, cells show only the image, with no text or gauge.
		if (this.matrixSize <= 15)
		{
			imageZoneWidth = paintCellText(g2, tag, cellX, cellY, cellWidth, cellHeight) - TEXT_MARGIN*2;
			// This uses the metrics of the last font set by paintCellText, and reserves room for
			// two lines of text.
			imageZoneHeight -= g2.getFontMetrics().getHeight() * 2;
		}

		final boolean useGetScaledImage = false;
		int imageX, imageY;
		if (useGetScaledImage)
		{
			imageZoneHeight = (int) Math.min(imageZoneWidth, imageZoneHeight);
			imageZoneWidth = imageZoneHeight;

			// use Image.getScaledInstance(x,y,). The scaled image is cached per dimension,
			// so it is only rescaled when the cell size changes.
			Image image = this.getScaledImage(tag, (int) imageZoneWidth, (int) imageZoneHeight);
			imageZoneWidth = image.getWidth(this);
			imageZoneHeight = image.getHeight(this);
			imageX = (int) (cellX + (cellWidth - imageZoneWidth)/2.0);
			imageY = (int) (cellY + (cellHeight - imageZoneHeight)/2.0);
			g.drawImage(image, imageX, imageY, this);
		}
		else
		{
			// use g2.drawImage(small,). The image is scaled while drawing to fit the cell,
			// and it may appear pixel-ated.
			Image image = this.getImage(tag);

			// These sizes are only valid because getImage waited for the image to load. An image
			// that has not loaded reports -1.
			double iWidth = image.getWidth(null);
			double iHeight = image.getHeight(null);
			// fit the image to the square
			if ((imageZoneWidth / imageZoneHeight) > (iWidth / iHeight))
			{
				imageZoneWidth = (imageZoneHeight / iHeight) * iWidth;
			}
			else
			{
				imageZoneHeight = (imageZoneWidth / iWidth) * iHeight;
			}

			if (isRadarPanel)
			{
				// The scale factor is exp(-0.8 * position), and negative positions are treated as
				// 0. Position 0 gives full size, and position 1 gives about 0.45 of full size.
				double scaler = Math.exp(-0.8 * Math.max(tag.getSmoothPosition(), 0));
				imageZoneWidth *= scaler;
				imageZoneHeight *= scaler;
			}

			imageX = (int) (cellX + (cellWidth - (int) imageZoneWidth) / 2.0);
			imageY = (int) (cellY + (cellHeight  - (int) imageZoneHeight) / 2.0);

			// specify one of the following:
			// VALUE_INTERPOLATION_BILINEAR
			// VALUE_INTERPOLATION_BICUBIC
			// VALUE_INTERPOLATION_NEAREST_NEIGHBOR
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

			// specify one of the following:
			// VALUE_RENDER_DEFAULT
			// VALUE_RENDER_SPEED
			// VALUE_RENDER_QUALITY
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

			g2.drawImage(image, imageX, imageY, (int) imageZoneWidth, (int) imageZoneHeight, this);
		}

		if (this.isAlienHiliteEnabled() && this.getEPCDisplayMode() != 3)
		{
			g2.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_ROUND, BasicStroke.CAP_ROUND));
			// An auth value starting with "E200 34" gets a blue frame. Any other value except "?",
			// including null, gets a red frame with a cross. "?" gets no mark.
			if (tag.getTagAuth() != null && tag.getTagAuth().startsWith("E200 34"))
			{
				g2.setColor(Color.blue);
				g2.drawRect(imageX, imageY, (int)imageZoneWidth, (int)imageZoneHeight);
			}
			else if (tag.getTagAuth() == null || !tag.getTagAuth().equals("?"))
			{
				g2.setColor(Color.red);
				g2.drawRect(imageX, imageY, (int)imageZoneWidth, (int)imageZoneHeight);
				g2.drawLine(imageX, imageY, imageX+(int)imageZoneWidth, imageY+(int)imageZoneHeight);
				g2.drawLine(imageX, imageY+(int)imageZoneHeight, imageX+(int)imageZoneWidth, imageY);
			}
		}
	}

	/** Return the width of text available for display. */
	private int paintCellText(Graphics g, Tag tag, double cellX, double cellY, double cellWidth, double cellHeight)
	{
		int gaugeMargin = 2;
		int gaugeWidth = (int) (cellWidth * 0.03);
		int gaugeX = (int) (cellX + cellWidth - gaugeWidth - gaugeMargin);
		int gaugeY = (int) (cellY + gaugeMargin);
		int gaugeHeight = (int) (cellHeight - 2 * gaugeMargin);
		int widthForEPC = (int) cellWidth;

		// always draw the data according to the EPC display mode
		String displayEPC = PreferencesEffects.reformatEPC(tag.getTagID(), this.getEPCDisplayMode());

		// TTL or RSSI or read quantities may get a gauge
		if (isGraphicPersistEnabled() || isGraphicRSSIEnabled())
		{
			g.setColor(Color.black);
			g.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
			g.setColor(this.getForeground());
			g.drawRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);

			if (isRadarPanel)
			{
				// A speed of ±3 fills half the gauge, on one side of the center line. For example,
				// with a gauge height of 100 and a speed of -1.5, the fraction is 0.5 and the bar
				// is 24 pixels above the middle.
				double fillFraction = -tag.getSmoothSpeed() / 3.0;
				int speedAmount = -(int)((gaugeHeight/2-1) * fillFraction);
				int x = gaugeX+1;
				int y = gaugeY+gaugeHeight/2;
				int width = gaugeWidth-1;
				int height = speedAmount;
				// fillRect draws nothing for a negative height. A bar that grows upward is
				// therefore moved up and given a positive height.
				if (fillFraction > 0) {
					g.setColor(TagTestPanel.BLUE_COLOR);
					y += height;
					height = -height;
				}
				else
				{
					g.setColor(TagTestPanel.RED_COLOR);
				}

				// negative speed is blue, otherwise red
				g.fillRect(x, y, width, height);
				g.setColor(this.getForeground());
				g.fillRect(x, gaugeY+gaugeHeight/2-1, width, 3);
			}
			else if (this.isGraphicRSSIEnabled())
			{
				// paint the relative RSSI contained in this tag
				float fillFraction = (float) tag.getRSSI() / (float) MAX_RSSI_VALUE;
				int rssiAmount = (int) ((gaugeHeight-1) * fillFraction);
				// nothing is drawn for an empty reading
				if (fillFraction > 0)
				{
					if (fillFraction <= RED_CUTOFF)
					{
						g.setColor(TagTestPanel.RED_COLOR);
					}
					else if (fillFraction <= YELLOW_CUTOFF)
					{
						g.setColor(TagTestPanel.YELLOW_COLOR);
					}
					else
					{
						g.setColor(TagTestPanel.GREEN_COLOR);
					}

					g.fillRect(gaugeX+1, gaugeY+gaugeHeight-rssiAmount, gaugeWidth-1, rssiAmount);
				}
			}
			else if (this.getEPCDisplayMode() == 3 || tag.getTimeToLive() != -1)
			{
				// paint the relative life left in this tag
				float fillFraction = 0.0f;

				if (this.getEPCDisplayMode() == 3)
				{
					// In mode 3, ten unique items fill the gauge completely.
					fillFraction = tag.getRenewCount() / 10.0f;
				}
				else
				{
					fillFraction = (float) tag.getTimeToLive() / (float) ((Tag)tag).getPersistTime();
				}
				int ttlAmount = (int) ((gaugeHeight-1) * fillFraction);
				// don't draw empty tags since they're about to be removed
				if (fillFraction > 0)
				{
					if (fillFraction <= RED_CUTOFF)
					{
						g.setColor(TagTestPanel.RED_COLOR);
					}
					else if (fillFraction <= YELLOW_CUTOFF)
					{
						g.setColor(TagTestPanel.YELLOW_COLOR);
					}
					else
					{
						g.setColor(TagTestPanel.GREEN_COLOR);
					}

					g.fillRect(gaugeX+1, gaugeY+gaugeHeight - ttlAmount, gaugeWidth-1, ttlAmount);
				}
			}

			// The gauge width is removed from both sides, so centered text stays clear of the
			// gauge and centered in the cell. For example, a 200-pixel cell has a 6-pixel gauge
			// and 184 pixels for text.
			widthForEPC = (int) (cellWidth - 2 * (gaugeWidth + gaugeMargin));
		}

		// start with a large font and shrink down until the string fits.
		int fontSize = 36;
		FontMetrics fm;
		// The font is set before the size is decremented, so the last font tried stays active. If
		// nothing fits, the loop ends at size 2.
		for (;;)
		{
			g.setFont(tagGridFonts[fontSize]);
			fm = g.getFontMetrics();
			fontSize -= 2;
			if (fontSize <= 0) break;
			if (fm.stringWidth(displayEPC) <= widthForEPC) break;
		}
		g.setColor(this.getForeground());
		// The baseline sits at three quarters of the font height below the cell top, and at least
		// 12 pixels below it.
		paintCenteredText(g, displayEPC, (int) cellY + Math.max(fm.getHeight()*3/4, 12) );

		if (this.isDetailsEnabled())
		{
			String displayText = GatewayUtils.mt;
			if (isRadarPanel)
			{
				displayText = createVelocityString(tag);
			}
			else if (this.isGraphicRSSIEnabled)
			{
				// sometimes it's nice to show the RSSI value too
				displayText = createRSSIString(tag) + " (" + createReadsString(tag) + ")";
			}
			else if (this.getEPCDisplayMode() == 3)
			{
				displayText = tag.getRenewCount() + " item" + (tag.getRenewCount() > 1 ? "s" : "");
			}
			else
			{
				// show the TTL and number of reads
				displayText = createTTLString(tag) + " (" + createReadsString(tag) + ")";
			}

			// start with a large font and shrink down until the string fits.
			fontSize = 36;
			// This loop steps by 4, so its smallest font is size 4.
			for (;;)
			{
				g.setFont(tagGridFonts[fontSize]);
				fm = g.getFontMetrics();
				fontSize -= 4;
				if (fontSize <= 0) break;
				if (fm.stringWidth(displayText) <= widthForEPC) break;
			}
			paintCenteredText(g, displayText, (int) (cellY + cellHeight - 6.0));
		}

		return widthForEPC;
	}

	/** Return a String which compresses the velocity and distance readings from tag. */
	private String createVelocityString(Tag tag)
	{
		if (tag == null)return GatewayUtils.mt;
		String str = Messages.getString("MultiTagGrid.SpeedEquals") +
			DF2.format(tag.getSmoothSpeed()) + Messages.getString("MultiTagGrid.SpeedUnits") +
			Messages.getString("MultiTagGrid.DistanceEquals") +
			DF2.format(tag.getSmoothPosition()) + Messages.getString("MultiTagGrid.DistanceUnits");
		return str;
	}

	/** Return a String which compresses the number of reads and the last antenna which saw the tag. */
	private String createReadsString(Tag tag)
	{
		if (tag == null) return GatewayUtils.mt;
		return Messages.getString("MultiTagGrid.Reads") + tag.getRenewCount() + " @" + tag.getAntenna();
	}

	/** Return a String expressing the time to live value of tag. If TTL is infinite, return a small infinity symbol. */
	private String createTTLString(Tag tag)
	{
		if (tag == null) return GatewayUtils.mt;

		if (tag.getTimeToLive() == -1) return "\u221e";

		// always show 1/100 second resolution
		int timeToLiveInt = 10 * (int) (tag.getTimeToLive() / 10);
		String ttlString = GatewayUtils.mt + timeToLiveInt / 1000.0;

		if (tag.getTimeToLive() != -1)
		{
			if (tag.getTimeToLive() <= 30000)
			{
				// if you just want to display seconds
				int index = ttlString.indexOf(".");
				if (index <= 0) ttlString += ".00";
				if (index == ttlString.length()-2) ttlString += "0";
				ttlString += Messages.getString("MultiTagGrid.23");
			}
			else
			{
				// greater than 30 seconds, shown as minutes and whole seconds
				int ttlInSeconds = (int) tag.getTimeToLive() / 1000;
				int minsToLive = ttlInSeconds / 60;
				int secs = ttlInSeconds - minsToLive * 60;
				String secsToLive = (secs < 10) ? ("0" + secs) : (GatewayUtils.mt + secs);
				ttlString = GatewayUtils.mt + minsToLive + ":" + secsToLive + "min";
			}
		}
		return ttlString;
	}

	/** Return a String expressing the RSSI value of tag. */
	private String createRSSIString(Tag tag)
	{
		if (tag == null) return GatewayUtils.mt;

		String ttlString = "RSSI:" + GatewayUtils.DF0.format(tag.getRSSI());
		return ttlString;
	}

	/** Place text horizontally centered in the current cell. */
	public void paintCenteredText(Graphics g, String text, int y)
	{
		int stringWidth = g.getFontMetrics().stringWidth(text);
		// This uses the current cell fields, so it is only valid during paintCell.
		int cx = ((int)cellWidth-stringWidth)/2 + (int)this.cellX;

		g.drawString(text, cx, y);
	}

	/** Return an Image associated with tag. */
	public Image getImage(Tag tag)
	{
		// Plain images are cached by name. Scaled images share the same table under name_WxH keys,
		// for example name_64x64.
		String imageName = (String) TagCollectionManager.getTagInfoValue(tag, "IMAGE", "ALIEN_DEFAULT");

		// save a table of all the tag images in memory
		if (imageTable == null)
		{
			imageTable = new Hashtable();
		}
		else
		{
			// See if this image has been saved.
			Image image = (Image) imageTable.get(imageName);
			if (image != null) return image;
		}

		// ok, not in the cache. Ask for the image and save it.
		Image image = TagCollectionManager.getImage(this, imageName, true);

		try {
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			// Waiting here lets callers read the image size right away. A failed wait still caches
			// the image.
			tracker.waitForAll();
		} catch(Exception e) {
		}
		imageTable.put(imageName, image);
		return image;
	}

	/** Similar to getImage(tag), scale the image precisely and store as an (image, size) key/value pair. */
	public Image getScaledImage(Tag tag, int width, int height)
	{
		String imageName = (String) TagCollectionManager.getTagInfoValue(tag, "IMAGE", "ALIEN_DEFAULT");

		// save a table of all the tag images in memory
		if (imageTable == null)
		{
			imageTable = new Hashtable();
		}
		else
		{
			// See if this image has been saved.
			// Scaled images are stored under a key built from the imageName
			// and the final scale dimensions.
			Image image = (Image) imageTable.get(new StringBuffer(String.valueOf(imageName)).append("_").append(width).append("x").append(height).toString());
			if (image != null)
			{
				return image;
			}
		}

		// ok, not in the cache. Ask for the image and save it.
		Image originalImage = TagCollectionManager.getImage(this, imageName, true);
		Image image = originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);

		try {
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			tracker.waitForAll();
		} catch(Exception e) {
		}

		imageTable.put(new StringBuffer(String.valueOf(imageName)).append("_").append(width).append("x").append(height).toString(), image);

		return image;
	}

	// Mouse events are not enabled for subcomponents - just handle this at the top (this)
	public void mouseMoved(int x, int y)
	{
		// nothing to do if the mouse hasn't moved
		if (x == rolloverX && y == rolloverY) return;

		rolloverX = x;
		rolloverY = y;

		// repaint if tag selection following the mouse
		if (this.isSelectionEnabled())
		{
			// While selection is enabled, the selection follows the mouse. Without selection, a
			// rollover change waits for the next repaint.
			selectedX = x;
			selectedY = y;
			repaint();
		}
	}

	public void mousePressed(int x, int y)
	{
		if (this.isSelectionEnabled())
		{
			selectedX = x;
			// The repaint must finish before the listener runs, because paintCell is what sets
			// selectedTag for the cell under the press. paintImmediately paints synchronously,
			// while repaint would only queue the paint.
			selectedY = y;
			// force repaint so the action handler gets the right selectedTag value.
			// paintImmediately halts any action on the thing until the repaint is complete
			paintImmediately(0,0,getWidth(),getHeight());
			if (this.actionListener != null){
				ActionEvent event = new ActionEvent(this, 0, "TagSelected");
				this.actionListener.actionPerformed(event);
			}
		}
	}

	public Tag getSelectedTag() { return this.selectedTag; }

	public void setSelectedTag(Tag tag) { this.selectedTag = tag; }

	/**
	 * State whether this object should display focus or rollover info.
	 */
	public boolean isSelectionEnabled() { return isSelectionEnabled; }

	/**
	 * State whether this object should display focus or rollover info.
	 */
	public void setSelectionEnabled(boolean isSelectionEnabled) { this.isSelectionEnabled = isSelectionEnabled; }

	public boolean isDetailsEnabled() { return this.isDetailsEnabled; }

	public void setDetailsEnabled(boolean enabled) { this.isDetailsEnabled = enabled; }

	public boolean isGraphicPersistEnabled() { return isGraphicPersistEnabled; }

	public void setGraphicPersistEnabled(boolean enabled) { this.isGraphicPersistEnabled = enabled; }

	public boolean isGraphicRSSIEnabled() { return isGraphicRSSIEnabled; }

	public void setGraphicRSSIEnabled(boolean enabled) { this.isGraphicRSSIEnabled = enabled; }

	public boolean isAlienHiliteEnabled() { return this.isAlienHiliteEnabled; }

	public void setAlienHiliteEnabled(boolean enabled) { this.isAlienHiliteEnabled = enabled; }

	public int getEPCDisplayMode() { return this.epcDisplayMode; }

	public void setEPCDisplayMode(int displayMode) { this.epcDisplayMode = displayMode; }

	public int getTagCount() { return this.numTags; }
}
