/*
 * Opening, polling and closing the reader run in a fixed order: startApplication() takes the open
 * reader, then startMain() clears its tag list, and only then starts the superclass application.
 * Each runApplication() call polls through runMain() unless paused. stopApplication() ends auto
 * mode and closes that same reader. An exception during a poll while running stops the
 * application, shows an error and returns to the reader menu. The panel is its own
 * TagTableListener, so subclasses can override the tag callbacks as well as tagsRead().
 */
package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.core.swing.GUIAlertBox;
import com.pribezo.enterpriseGateway.Messages;
import com.pribezo.enterpriseGateway.application.ApplicationManager;
import com.pribezo.enterpriseGateway.application.ApplicationPanel;
import com.pribezo.enterpriseGateway.application.PropertyListener;
import com.pribezo.enterpriseGateway.application.ReaderManager;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagTable;
import com.pribezo.enterpriseRFID.tags.TagTableListener;
import com.pribezo.enterpriseTags.tags.TagInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//
// BasicInventoryPanel
//
//  The base of the simple inventory applications: opens the selected reader,
//  reads its tag list (Text format) into a TagTable while running and not
//  paused, and hands the tags read to tagsRead(); subclasses show them.
//
public abstract class BasicInventoryPanel extends ApplicationPanel implements ActionListener, PropertyListener, TagTableListener {
	protected AlienClass1Reader reader;

	private TagTable tagTable = new TagTable();

	private TagInfo defaultTagInfo = new TagInfo();

	/**
	 * Volatile so that a pause() or resume() on one thread is seen by the thread calling
	 * runApplication().
	 */
	private volatile boolean isPaused;

	public BasicInventoryPanel() {
		// Routes the table's add, renew and remove callbacks to this panel's overridable hooks.
		tagTable.setTagTableListener(this);
	}

	public void setPersistTime(int persistTime) {
		tagTable.setPersistTime(persistTime);
	}

	public TagTable getTagTable() {
		return tagTable;
	}

	public TagInfo getDefaultTagInfo() {
		return defaultTagInfo;
	}

	public void actionPerformed(ActionEvent e) {
	}

	public void pause() {
		isPaused = true;
	}

	public void resume() {
		isPaused = false;
	}

	public boolean initializeConnection() {
		try {
			// Every later step uses this field, so startMain(), runMain() and stopApplication()
			// all need this call to have succeeded first.
			reader = ReaderManager.getOpenReader();
			return true;
		} catch (Exception e) {
			GUIAlertBox.displayError(this, Messages.getString("HALInventoryApplication.Alert.InitializingConnection"), e);
			return false;
		}
	}

	public void startApplication() {
		try {
			if (initializeConnection()) {
				startMain();
				// Reached only after both the connection and startMain() succeed; a false return
				// or an exception falls through to the reader menu without starting the superclass
				// application.
				super.startApplication();
				return;
			}
		} catch (Exception e) {
			GUIAlertBox.displayError(this, Messages.getString("HALInventoryApplication.Alert.InitializingConnection"), e);
		}
		ApplicationManager.returnToReaderMenu();
	}

	public void stopApplication() {
		// Makes a second stop harmless, for example when runApplication() has already stopped the
		// application after an error.
		if (!isRunning()) {
			return;
		}
		super.stopApplication();
		try {
			stopMain();
		} catch (Exception e) {
			// the reader is closed below anyway
		}
		// Runs even when stopMain() threw, so the reader is still closed.
		reader.close();
	}

	public void runApplication() {
		try {
			if (!isPaused) {
				runMain();
			}
		} catch (Exception e) {
			// Reports the error only once: after stopApplication() the panel no longer runs.
			if (isRunning()) {
				stopApplication();
				GUIAlertBox.displayError(this, Messages.getString("HALInventoryApplication.Alert.CommunicatingWithReader1"), e);
				ApplicationManager.returnToReaderMenu();
			}
		}
	}

	public void startMain() throws Exception {
		reader.setDefaultTagListFormat();
		// Tags the reader held before the start do not reach the first poll.
		reader.clearTagList();
	}

	public void stopMain() throws Exception {
		reader.setAutoMode(0);
	}

	public void runMain() throws Exception {
		Tag[] tags = reader.getTagList();
		// A null reply counts as no tags.
		for (int i = 0; tags != null && i < tags.length; i++) {
			tagTable.addTag(tags[i]);
		}
		// Pruning comes after this poll's tags are added, and tagsRead() gets the table after both
		// steps.
		tagTable.removeOldTags();
		tagsRead(tagTable.getTagList());
	}

	public void tagsRead(Tag[] tagList) {
	}

	public void tagAdded(Tag tag) {
	}

	public void tagRenewed(Tag tag) {
	}

	public void tagRemoved(Tag tag) {
	}
}
