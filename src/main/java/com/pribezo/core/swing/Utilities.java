package com.pribezo.core.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
  *Utilities.java
  *
  *<br>Description: Static helpers for Swing components: cursors, parent windows,
  *<br>layout and images
  *<br>
  */


public class Utilities {
	
	private Utilities(){}
	
	/**
	 * Shows the wait cursor on the component's window (or on the component when it has none)
	 */
	public static void setMouseBusy(Component component){
		setCursor(component, Cursor.WAIT_CURSOR);
	}
	
	/**
	 * Shows the default cursor on the component's window (or on the component when it has none)
	 */
	public static void setMouseNormal(Component component){
		setCursor(component, Cursor.DEFAULT_CURSOR);
	}
	
	private static void setCursor(Component component, int type){
		Component target = getParentWindow(component);
		if (target == null)
			target = component;
		if (target != null)
			target.setCursor(Cursor.getPredefinedCursor(type));
	}
	
	/**
	 * Returns the Frame that holds the component: the component itself when it is a Frame,
	 * else the first Frame up its parents and window owners; null when there is none
	 */
	public static Frame getParentFrame(Component component){
		Component c = component;
		while (c != null && !(c instanceof Frame))
			c = (c instanceof Window) ? ((Window) c).getOwner() : c.getParent();
		return (Frame) c;
	}
	
	/**
	 * Returns the Window that holds the component (the component itself when it is a Window), or null
	 */
	public static Window getParentWindow(Component component){
		if (component == null || component instanceof Window)
			return (Window) component;
		return SwingUtilities.getWindowAncestor(component);
	}
	
	/**
	 * Lays out the component's subtree again, pass after pass until its bounds stay put
	 * (a text area that wraps its lines asks for a height that follows its last width),
	 * and repaints it
	 */
	public static void layoutTree(Component component){
		if (component == null)
			return;
		Component top = getParentWindow(component);
		if (top == null)
			top = component;
		List<Rectangle> last = null;
		for (int pass = 0; pass < 10; pass++) {
			List<Rectangle> bounds = new ArrayList<>();
			invalidateTree(component, bounds);
			top.validate();
			if (bounds.equals(last))
				break;
			last = bounds;
		}
		component.repaint();
	}
	
	private static void invalidateTree(Component component, List<Rectangle> bounds){
		bounds.add(component.getBounds());
		component.invalidate();
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				invalidateTree(child, bounds);
	}
	
	/**
	 * Returns the fully loaded image /dir/file from the classpath, else the file dir/file,
	 * else a 1x1 transparent placeholder; never null
	 * @param component the component that shows the image (not needed for loading)
	 */
	public static Image getImage(Component component, String dir, String file){
		ImageIcon icon = null;
		URL url = Utilities.class.getResource("/" + dir + "/" + file);
		File f = new File(dir, file);
		if (url != null)
			icon = new ImageIcon(url);
		else if (f.isFile())
			icon = new ImageIcon(f.getPath());
		if (icon != null && icon.getImageLoadStatus() == MediaTracker.COMPLETE)
			return icon.getImage();
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	}
	
	/**
	 * Reads an image from the classpath, else from the file system
	 * @param path a resource path or a file name
	 * @return the image, or null when it cannot be read
	 */
	public static BufferedImage loadImage(String path){
		if (path == null)
			return null;
		try {
			URL url = Utilities.class.getResource(path.startsWith("/") ? path : "/" + path);
			if (url != null)
				return ImageIO.read(url);
			File file = new File(path);
			return file.isFile() ? ImageIO.read(file) : null;
		} catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Returns a copy of the image scaled to width x height. A null image throws
	 * NullPointerException, which callers catch as "cannot load the image".
	 * @param hint an Image.SCALE_* constant: SMOOTH or AREA_AVERAGING give bicubic,
	 * FAST or REPLICATE nearest neighbour, DEFAULT bilinear
	 */
	public static BufferedImage resizeImage(BufferedImage image, int width, int height, int hint){
		if (image == null)
			throw new NullPointerException("no image to resize");
		Object interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
		if ((hint & (Image.SCALE_SMOOTH | Image.SCALE_AREA_AVERAGING)) != 0)
			interpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
		else if ((hint & (Image.SCALE_FAST | Image.SCALE_REPLICATE)) != 0)
			interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		
		BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resized.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return resized;
	}
	
}// end of class
