/*
 * Keeps a JTextField's content normalised by input type. TEXT passes through unchanged, while any
 * other type is parsed as a number, clamped to an optional range and stored as a truncated integer
 * string. Both setText and getText run this check, and getText writes the cleaned value back into
 * the display. Pressing Enter triggers the check through the field's own action listener, and so
 * does losing focus when that is enabled.
 */
package com.pribezo.core.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * A text field that filters its input by type. The Swing twin of
 * com.pribezo.core.awt.GUITextField.
 */
public class GUITextField
    extends JTextField
    implements ActionListener, FocusListener {

	// text type
	public final static int TEXT = 0;
	public final static int INTEGER = 2;

	// type of filter to apply
	private int inputType = TEXT;

	// numbers range checking
	private double upperBounds;
	private double lowerBounds;
	private boolean rangeChecking = false;

	private boolean listenForLostFocus;

	public GUITextField(int inputType, int columns) {
		if (columns > 0) {
            setColumns(columns);
        }

		this.inputType = inputType;
		rangeChecking = false;

		setListenForLostFocus(false);

		addActionListener(this);
		addFocusListener(this);
	}

	public GUITextField(int inputType) {
		this(inputType, 10);
	}

	public GUITextField() {
		this(TEXT, 10);
	}

	public void setListenForLostFocus(boolean state) {
		listenForLostFocus = state;
	}

	public void setNumericalRange(int minNumber, int maxNumber) {
		setNumericalRange( (double) minNumber, (double) maxNumber);
	}

	public void setNumericalRange(double minNumber, double maxNumber) {
		// The bounds are sorted, so (10, 1) and (1, 10) give the same range.
		upperBounds = Math.max(minNumber, maxNumber);
		lowerBounds = Math.min(minNumber, maxNumber);
		rangeChecking = true;
	}

	private String errorCheck(String text) {
		// no error possible
		if (inputType == TEXT) {
            return text;
        }

		// Text that fails to parse, including null, leaves 0, which the range then clamps if one
		// is set.
		double d = 0;
		try {
			d = Double.parseDouble(text.trim());
		}
		catch (Exception e) { // could not parse
		}

		if (rangeChecking) {
			if (d < lowerBounds) {
                d = lowerBounds;
            }
			if (d > upperBounds) {
                d = upperBounds;
            }
		}

		// The cast truncates toward zero: with a range of 1 to 10, "12.7" becomes "10" and "abc"
		// becomes "1", and without a range "-3.9" becomes "-3".
		return Integer.toString((int) d);
	}

	// the super class version will notify the document listeners
	public void setText(String text) {
		String result = errorCheck(text);
		super.setText(result);
	}

	public void setText(int number) {
		setText(Integer.toString(number));
	}

	public String getText() {
		String rawText = super.getText();
		String checkedText = errorCheck(rawText);

		// set the text display content
		if (!rawText.equals(checkedText)) {
            // Writing back only when the text differs avoids rewriting the document, and firing
            // its events, when the text is already clean.
            setText(checkedText);
        }

		return checkedText;
	}

	public int getInteger() {
		try {
			return (int) Double.parseDouble(getText());
		}
		catch (Exception e) {
			return 0;
		}
	}

// ----------------------------------------------------------------------------
// events
// ----------------------------------------------------------------------------

	// re-validate the text and move the caret to the end
	public void actionPerformed(ActionEvent e) {
		getText();
		setCaretPosition(getDocument().getLength());
	}

	public void focusGained(FocusEvent e) {}

	public void focusLost(FocusEvent e) {
		if (listenForLostFocus) {
            // The posted event reaches actionPerformed here, which validates the text as the field
            // is left.
            postActionEvent();
		}
	}

}
