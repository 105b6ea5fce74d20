/*
 * A text field that filters its content by input type whenever text is set or read. TEXT passes
 * through unchanged. FILENAME keeps only ASCII letters, digits, dots, spaces and underscores.
 * Every other type is parsed as a number, clamped to an optional range, and reformatted as a
 * double or an integer. getText writes the corrected form back into the field. Pressing Enter, or
 * losing focus when that option is on, runs the check through the field's own action listener.
 */
package com.pribezo.core.awt;

import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class GUITextField
    extends TextField
    implements ActionListener, FocusListener {

	// text type
	public final static int TEXT = 0;
	public final static int INTEGER = 2;
	public final static int DOUBLE = 3;
	public final static int FILENAME = 4;

	// type of filter to apply
	private int inputType = TEXT;

	// numbers range checking
	private double upperBounds;
	private double lowerBounds;
	private boolean rangeChecking = false;

	// name for identification
	private String name;

	/**
	 * When true, focusLost sends an action event through the field's listeners.
	 */
	private boolean listenForLostFocus;

	public GUITextField(String name, int inputType, int columns) {
		if (columns > 0) {
            setColumns(columns);
        }

		this.name = name;
		this.inputType = inputType;
		rangeChecking = false;

		setListenForLostFocus(false);

		addActionListener(this);
		addFocusListener(this);

		setFont(LookAndFeel.getLabelFont());

		return;
	}

	public GUITextField(int inputType, int columns) {
		this("NoName", inputType, columns);
	}

	public GUITextField(int inputType) {
		this("NoName", inputType, 10);
	}

	public GUITextField() {
		this("NoName", TEXT, 10);
	}

	public void setListenForLostFocus(boolean state) {
		listenForLostFocus = state;
	}

	public boolean isListenForLostFocus() {
		return listenForLostFocus;
	}

	public void setName(String name) {
		// Stored in this class's own field rather than in the Component name; the constructors
		// without a name use NoName.
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setInputType(int type) {
		inputType = type;
	}

	public int getInputType() {
		return inputType;
	}

	public void setNumericalRange(int minNumber, int maxNumber) {
		setNumericalRange( (double) minNumber, (double) maxNumber);
	}

	public void setNumericalRange(double minNumber, double maxNumber) {
		// Bounds may come in either order: (10, 0) gives lower 0 and upper 10. Once set, range
		// checking stays on for numeric types.
		upperBounds = Math.max(minNumber, maxNumber);
		lowerBounds = Math.min(minNumber, maxNumber);
		rangeChecking = true;
	}

	private String errorCheckFilename(String text) {
		if (text == null) {
            return null;
        }

		// Disallowed characters are dropped, not replaced, so "my file!.txt" becomes "my
		// file.txt".
		StringBuffer result = new StringBuffer("");
		char c;
		boolean keep;

		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);

			keep = false;
			if (c >= '0' && c <= '9') {
                keep = true;
            }
			if (c >= 'A' && c <= 'Z') {
                keep = true;
            }
			if (c >= 'a' && c <= 'z') {
                keep = true;
            }
			if (c == '.') {
                keep = true;
            }
			if (c == ' ') {
                keep = true;
            }
			if (c == '_') {
                keep = true;
            }

			if (keep) {
				result = result.append(c);
			}
		}
		return result.toString();
	}

	private String errorCheck(String text) {
		Double d;
		Integer i;
		String result = "";

		// no error possible
		if (inputType == TEXT) {
            return text;
        }

		// special filename checking
		if (inputType == FILENAME) {
            return errorCheckFilename(text);
        }

		// Unparseable or null text falls back to 0 before clamping. With range 1..10, "abc"
		// becomes 1 and "12.7" becomes 10.
		d = new Double(0);
		try {
			d = new Double(text);
		}
		catch (Exception e) { // could not parse
		}

		if (rangeChecking) {
			if (d.doubleValue() < lowerBounds) {
                d = new Double(lowerBounds);
            }
			if (d.doubleValue() > upperBounds) {
                d = new Double(upperBounds);
            }
		}

		// Double.toString output, so "3" becomes "3.0".
		if (inputType == DOUBLE) {
			result = d.toString();
			return result;
		}

		// Any type other than TEXT, FILENAME or DOUBLE ends here, truncated toward zero: "7.9"
		// becomes "7".
		int x = d.intValue();

		i = new Integer(x);
		return i.toString();
	}

	// the super class version will call textValueChanged
	public void setText(String text) {
		String result = errorCheck(text);
		super.setText(result);
	}

	public void setText(int number) {
		Integer i = new Integer(number);
		setText(i.toString());
	}

	public void setText(double number) {
		Double d = new Double(number);
		setText(d.toString());
	}

	public String getText() {
		String checkedText;
		String rawText = super.getText();

		checkedText = errorCheck(rawText);
		if (checkedText == null) {
            return null;
        }

		// set the text display content
		if (!rawText.equals(checkedText)) {
            // Reading can therefore change what the field shows: an INTEGER field holding "12abc"
            // both shows and returns "0".
            setText(checkedText);
        }

		return checkedText;
	}

	public int getInteger() {
		// Parses through Double and truncates, so a TEXT field holding "4.9" gives 4, and
		// non-numeric text gives 0.
		Double d;
		String str;
		int result;

		str = getText();

		try {
			d = new Double(str);
			result = d.intValue();
			return result;
		}
		catch (Exception e) {
			return 0;
		}

	}

	public double getDouble() {
		Double d;
		String str;
		double result;

		str = getText();

		try {
			d = new Double(str);
			result = d.doubleValue();
			return result;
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
		// A position past the end of the text puts the caret at the end.
		setCaretPosition(500);
	}

	public void focusGained(FocusEvent e) {}

	public void focusLost(FocusEvent e) {
		if (isListenForLostFocus()) {
            // processActionEvent reaches every registered action listener, this field included.
            // Leaving the field therefore validates it and also notifies other listeners with an
            // empty command.
            processActionEvent(new ActionEvent(this, 0, ""));
		}
	}

}
