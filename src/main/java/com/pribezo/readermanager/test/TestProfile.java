package com.pribezo.readermanager.test;

import com.pribezo.readermanager.profiler.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * TestProfile is a class designed to illustrate basic usage of Profile
 * 
 */
public class TestProfile {

	/**
	 * Builds the same four-command profile twice, once from a string and once from a List, then
	 * changes it and prints it after each step. The name is changed each time only to label the
	 * printout.
	 */
	public void runMain() {
		
		// create a Profile using a Profile string as input
		String profileString = "set ReaderName = foobar\nset AntennaSequence = 0,1\nSave\nFactorySettings";
		Profile profile1 = new Profile("Profile from String", profileString);
		System.out.println(profile1.toLongString());
		
		// create a Profile using a List as input
		List list = new ArrayList();
		list.add("set ReaderName = foobar");
		list.add("set AntennaSequence = 0,1");
		list.add("Save");
		list.add("FactorySettings");
		profile1 = new Profile("Profile from List", list);
		System.out.println(profile1.toLongString());
		
		// add some commands
		profile1.addCommand("AutoModeReset");
		profile1.setName("added AutoModeReset");
		System.out.println(profile1.toLongString());
		// The profile already holds "Save", so this shows how a command differing only in case is
		// handled.
		profile1.addCommand("save");
		profile1.setName("added Save again");
		System.out.println(profile1.toLongString());
		
		// remove a command
		profile1.removeCommand("FactorySettinGS");
		profile1.setName("removed FactorySettings");
		System.out.println(profile1.toLongString());
		
		// add some settings
		profile1.addSetting("AutoStartTimer", "1000");
		profile1.setName("added AutoStartTimer setting");
		System.out.println(profile1.toLongString());
		// "readername" duplicates the existing "ReaderName" setting apart from case.
		profile1.addSetting("readername", "fudge");
		profile1.setName("added readername setting");
		System.out.println(profile1.toLongString());
		
		// remove a setting
		profile1.removeSetting("antennasequence");
		profile1.setName("removed antennasequence setting");
		System.out.println(profile1.toLongString());
	}
	
	public static void main(String argv[]) {
		
		TestProfile test = new TestProfile();
		test.runMain();
	}
}
