/*
 * Checks ProfileManager's save, load and delete on a temporary directory, and the case rules of
 * Profile and ProfileMask. ProfileManager is used only through static calls, so the tests that use
 * it clear it first.
 */
package com.pribezo.readermanager.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileRulesTest {

	@TempDir
	Path dir;

	@Test
	void savedProfilesAreLoadedBackAndDeleted() {
		// Profiles left by another test would throw off the counts below.
		ProfileManager.removeAllProfiles();
		ProfileManager.setProfileDirectory(dir.toString());
		ProfileManager.addProfile(new Profile("Dock/Door 1", "//General\nset ReaderName = Dock\nSave"));
		ProfileManager.saveProfile("Dock/Door 1");
		// A profile with the same name replaces the old one, so the count stays 1; this change is
		// never saved, so loading must bring back the Dock text.
		ProfileManager.addProfile(new Profile("Dock/Door 1", "set ReaderName = Replaced"));
		assertEquals(1, ProfileManager.getProfileCount());

		ProfileManager.removeAllProfiles();
		ProfileManager.loadProfiles(dir.toString());
		assertEquals(1, ProfileManager.getProfileCount());
		assertEquals(Arrays.asList("//General", "set ReaderName = Dock", "Save"),
				ProfileManager.getProfile("Dock/Door 1").getData());

		ProfileManager.deleteProfile("Dock/Door 1");
		assertNull(ProfileManager.getProfile("Dock/Door 1"));
		// Deleting removes the file as well as the profile; the temporary directory started empty.
		assertEquals(0, dir.toFile().listFiles().length);
	}

	@Test
	void loadingSkipsFilesThatAreNotProfiles() throws Exception {
		// An empty .aln file must not load as a profile.
		new File(dir.toFile(), "collection.aln").createNewFile();
		ProfileManager.removeAllProfiles();
		ProfileManager.loadProfiles(dir.toString());
		assertEquals(0, ProfileManager.getProfileCount());
	}

	@Test
	void settingsAndCommandsIgnoreCase() {
		// AntennaSequence has no set prefix here, yet addSetting replaces it, and the new line
		// takes the name in the case given.
		Profile profile = new Profile("p", "set ReaderName = A\nAntennaSequence = 0 1\nSave");
		profile.addSetting("readername", "B");
		profile.addSetting("antennasequence", "2");
		// A command already present in another case is not added twice; the first spelling stays.
		profile.addCommand("SAVE");
		assertEquals(Arrays.asList("set readername = B", "set antennasequence = 2", "Save"), profile.getData());
		assertTrue(profile.contains("save"));
		profile.removeSetting("READERNAME");
		profile.removeCommand("sAvE");
		assertEquals(Arrays.asList("set antennasequence = 2"), profile.getData());
	}

	@Test
	void maskLetsThroughItsGroupsAndItsIncludes() {
		// GENERAL covers ReaderName but not NotifyMode; include and exclude override the group,
		// and an unknown name stays refused.
		ProfileMask mask = new ProfileMask(ProfileMask.GENERAL);
		assertTrue(mask.allows("ReaderName"));
		assertFalse(mask.allows("NotifyMode"));
		mask.include("NotifyMode");
		mask.exclude("ReaderName");
		assertTrue(mask.allows("NotifyMode"));
		assertFalse(mask.allows("ReaderName"));
		assertFalse(mask.allows("NoSuchAttribute"));
	}
}
