package com.pribezo.core.swing;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
  *GUITextArea.java
  *
  *<br>Description: A log area. Text (optionally coloured) is appended at the end,
  *<br>and the oldest text is dropped once the maximum number of characters is passed.
  */


public class GUITextArea extends JTextPane {
	
	private int maxChars = Integer.MAX_VALUE;
	private boolean wordWrap = true;

	/**
	 * Constructor
	 */
	public GUITextArea(){
		super();
	}
	
	/**
	 * Appends text in the area's foreground colour.
	 * @param text the text to append
	 */
	public void append(String text){
		append(text, null);
	}
	
	/**
	 * Appends a coloured run of text. May be called from any thread.
	 * @param text the text to append
	 * @param color the colour of the run, or null for the foreground colour
	 */
	public void append(String text, Color color){
		if (text == null)
			return;
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		if (color != null)
			StyleConstants.setForeground(attributes, color);
		Document doc = getDocument();
		try {
			doc.insertString(doc.getLength(), text, attributes);
			int excess = doc.getLength() - maxChars;
			if (excess > 0)
				doc.remove(0, excess);
		} catch (BadLocationException e){}
	}
	
	/**
	 * Sets the largest number of characters kept; the oldest text goes first.
	 */
	public void setMaxChars(int maxChars){ this.maxChars = maxChars; }
	
	/**
	 * Sets whether long lines wrap. Without wrapping, a surrounding JScrollPane
	 * scrolls horizontally.
	 */
	public void setWordWrap(boolean wordWrap){ this.wordWrap = wordWrap; }
	
	public boolean getScrollableTracksViewportWidth(){
		if (wordWrap)
			return super.getScrollableTracksViewportWidth();
		// no wrap: as wide as the text, at least as wide as the viewport
		return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getSize().width;
	}
	
}// end of class
