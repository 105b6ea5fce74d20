package com.pribezo.enterpriseGateway.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * One page of a wizard (an AbstractWizardApplication). A layer names the layers
 * before and after it by class name and the text of the wizard's Next button;
 * the wizard creates each layer by its class name, so a layer has a public
 * no-arg constructor.
 */
public abstract class AbstractWizardLayer extends JPanel {
	private String title = GatewayUtils.mt;
	private String nextLayerClassName;
	private String previousLayerClassName;
	private String nextButtonText = "Next";
	private ActionListener actionListener;

	/**
	 * Sets the title the wizard shows above this layer.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Sets the class name of the layer that Next shows; null makes Next finish the wizard.
	 */
	public void setNextLayerClassName(String className) {
		nextLayerClassName = className;
	}

	public String getNextLayerClassName() {
		return nextLayerClassName;
	}

	/**
	 * Sets the class name of the layer that Previous shows; null disables Previous.
	 */
	public void setPreviousLayerClassName(String className) {
		previousLayerClassName = className;
	}

	public String getPreviousLayerClassName() {
		return previousLayerClassName;
	}

	/**
	 * Sets the text of the wizard's Next button while this layer shows.
	 */
	public void setNextButtonText(String text) {
		nextButtonText = text;
	}

	public String getNextButtonText() {
		return nextButtonText;
	}

	/**
	 * Returns the text of the wizard's Cancel button while this layer shows.
	 */
	public String getCancelButtonText() {
		return "Cancel";
	}

	/**
	 * Sets the wizard that shows this layer; it hears the layer's action events.
	 */
	public void setActionListener(ActionListener listener) {
		actionListener = listener;
	}

	public ActionListener getActionListener() {
		return actionListener;
	}

	/**
	 * Tells the wizard that this layer changed (its next layer, button texts or
	 * title), so that the wizard updates its buttons.
	 */
	public void fireActionEvent() {
		if (actionListener != null)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "LayerChanged"));
	}

	/**
	 * Called each time the wizard shows this layer.
	 */
	public void displayLayer() {
	}

	/**
	 * Called over and over on the wizard's application thread while this layer shows:
	 * the place for slow work.
	 */
	public void runLayer() {
	}

	/**
	 * Called when Next, Previous or Cancel is pressed.
	 * @return true to leave this layer, false to stay
	 */
	public boolean exitButtonPressed(JButton button) {
		return true;
	}
}
