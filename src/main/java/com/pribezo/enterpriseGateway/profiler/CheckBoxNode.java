package com.pribezo.enterpriseGateway.profiler;

/**
 * This class is an implementation of the user object to a tree node. It is 
 * to enable us to define a tree node with both check box for selecting 
 * a node along with the icon and text. 
 */
public class CheckBoxNode {

	/**
	 * The fields are package-private and mutable, and the tree classes share these objects across
	 * instances.
	 */
	String text;
	String aliasText;
	boolean selected;

	public CheckBoxNode(String text) {
		this(text, null);
	}

	public CheckBoxNode(String text, String aliasText) {
		// Nodes built without an explicit state start selected, so a fresh tree puts every leaf
		// into the profile mask.
		this(text, aliasText, true);
	}
	
	public CheckBoxNode(String text, boolean selected) {
		this(text, null, selected);
	}

	public CheckBoxNode(String text, String aliasText, boolean selected) {
		this.text = text;
		this.aliasText = aliasText;
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean newValue) {
		selected = newValue;
	}

	public String getText() {
		return text;
	}

	public void setText(String textValue) {
		text = textValue;
	}

	public String getAliasText() {
		return aliasText;
	}

	public void setAliasText(String aliasValue) {
		aliasText = aliasValue;
	}

	public String toString() {
		return text;
	}

}
