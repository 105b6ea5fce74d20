package com.pribezo.enterpriseGateway.common;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An application that walks the user through a series of layers
 * (AbstractWizardLayer): a title on top, the current layer in the middle and
 * Previous / Next / Cancel buttons below. Each layer names the layers before
 * and after it; Next on a layer with no next layer, or Cancel, returns to the
 * reader menu. The application thread runs the current layer's runLayer().
 */
public abstract class AbstractWizardApplication extends ApplicationPanel implements ActionListener {
	private JLabel titleLabel;
	private JPanel layerPanel;
	private JButton previousButton;
	private JButton nextButton;
	private JButton cancelButton;
	private volatile AbstractWizardLayer currentLayer;

	public AbstractWizardApplication() {
		super();
		setLayout(new BorderLayout());

		titleLabel = new JLabel(GatewayUtils.mt, JLabel.CENTER);
		titleLabel.setFont(new Font(GatewayUtils.sserif, Font.BOLD, 18));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		add(titleLabel, BorderLayout.NORTH);

		layerPanel = new JPanel();
		layerPanel.setLayout(new BorderLayout());
		add(layerPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		previousButton = new JButton("Previous");
		previousButton.addActionListener(this);
		buttonPanel.add(previousButton);
		nextButton = new JButton("Next");
		nextButton.addActionListener(this);
		buttonPanel.add(nextButton);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Creates the layer of the given class and shows it in place of the current one.
	 */
	public void displayWizardLayer(String className) {
		AbstractWizardLayer layer;
		try {
			layer = (AbstractWizardLayer) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			GUIAlertBox.displayError(this, "show the wizard page " + className, e);
			return;
		}
		layer.setActionListener(this);

		// a layer that is no longer visible stops its work in runLayer
		if (currentLayer != null)
			currentLayer.setVisible(false);
		layerPanel.removeAll();
		layerPanel.add(layer, BorderLayout.CENTER);
		currentLayer = layer;

		layer.displayLayer();
		refreshButtons();
		Utilities.layoutTree(this);
	}

	/**
	 * The Cancel button; a layer may disable it while it works.
	 */
	public JButton getCancelButton() {
		return cancelButton;
	}

	/**
	 * Runs the current layer's work on the application thread.
	 */
	public void runApplication() {
		AbstractWizardLayer layer = currentLayer;
		if (layer != null)
			layer.runLayer();
	}

	/**
	 * Events from the buttons, and from the current layer when it changed.
	 */
	public void actionPerformed(ActionEvent e) {
		AbstractWizardLayer layer = currentLayer;
		if (layer == null)
			return;
		Object source = e.getSource();

		if (source == previousButton || source == nextButton || source == cancelButton) {
			if (!layer.exitButtonPressed((JButton) source)) {
				refreshButtons();
				return;
			}
			if (source == previousButton && layer.getPreviousLayerClassName() != null) {
				displayWizardLayer(layer.getPreviousLayerClassName());
			} else if (source == nextButton && layer.getNextLayerClassName() != null) {
				displayWizardLayer(layer.getNextLayerClassName());
			} else if (source != previousButton) {
				// finished or cancelled
				layer.setVisible(false);
				currentLayer = null;
				ApplicationManager.returnToReaderMenu();
			}
		}

		if (source == layer)
			refreshButtons();
	}

	/**
	 * Shows the current layer's title and button texts; Previous only when the layer has a previous layer.
	 */
	private void refreshButtons() {
		AbstractWizardLayer layer = currentLayer;
		if (layer == null)
			return;
		titleLabel.setText(layer.getTitle());
		previousButton.setEnabled(layer.getPreviousLayerClassName() != null);
		nextButton.setText(layer.getNextButtonText());
		cancelButton.setText(layer.getCancelButtonText());
	}
}
