package com.pribezo.core.awt;

import java.awt.Color;
import java.awt.Font;

/** A class to represent the look and feel of the entire AWT toolkit.
    <p>
    LookAndFeel makes the default font and other assorted default values
    available to each object that may need it so that the look and feel of 
    these components can be changed easily.
*/    
public class LookAndFeel
{
    /** The default label font. */
    private static Font labelFont;

    /** The default border font. */
    private static Font borderFont;

    /** Get the default background colour of the entire look and feel. */
    public static Color getBackgroundColor() { return Color.lightGray; }

    /** Get the width of the icons / images in terms of pixels. (Normally square). */
    public static int getIconWidth() { return 32; }
    
    /** Get the height of the icons / images in terms of pixels. (Normally square). */
    public static int getIconHeight() { return 32; }
    
    /** Get the height of the progress bar in terms of pixels. */
    public static int getProgressBarHeight() { return 32; }
    
    /** Get the default font used for capping borders typically. */
    public static Font getBorderFont() 
    {
        // Built once on first request; the same Font instance is returned after that. Font.PLAIN
        // is 0, so the style is italic alone.
        if (borderFont == null) borderFont = new Font("SansSerif", Font.PLAIN + Font.ITALIC, 10); 
        return borderFont; 
    }
    
    /** Get the default font used for labels. */
    public static Font getLabelFont() 
    {
        // Cached in the same way; the style comes out as bold alone.
        if (labelFont == null) labelFont = new Font("SansSerif", Font.PLAIN + Font.BOLD, 12); 
        return labelFont; 
    }
        
    /** Get the default font used for menus and menu items. */
    public static Font getMenuFont() { return getLabelFont(); }
}
