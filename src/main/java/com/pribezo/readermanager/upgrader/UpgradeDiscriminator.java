package com.pribezo.readermanager.upgrader;

import java.io.File;

/**
 * Chooses the firmware files to send to a reader that asks the ReaderUpgradeService for an upgrade.
 */
public interface UpgradeDiscriminator {

	/** The files for this reader; null or none means no upgrade. */
	public File[] getFirmwareFiles(ReaderUpgradeInfo readerUpgradeInfo);
}
