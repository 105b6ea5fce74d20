package com.pribezo.readermanager.upgrader;

/**
 * Hears the upgrades a ReaderUpgradeService runs; each call names the reader by its IP address.
 */
public interface ReaderUpgradeListener {

	/** A reader connected to the service. */
	public void readerUpgradeContact(String readerAddress);

	/** The service sent the reader away without an upgrade, for the reason given. */
	public void readerUpgradeCancelled(String readerAddress, String reason);

	/** A firmware file starts to go to the reader. */
	public void readerUpgradeBegin(ReaderUpgradeInfo info, String fileName);

	/** The reader took the whole file. */
	public void readerUpgradeSuccess(ReaderUpgradeInfo info, String fileName);

	/** The file, or the step named, failed. */
	public void readerUpgradeFail(ReaderUpgradeInfo info, String fileName);

	/** Every file went to the reader; it ends the session to run its new firmware. */
	public void readerUpgradeFinishing(String readerAddress);

	/** The reader's session with the service is over. */
	public void readerUpgradeComplete(String readerAddress);
}
