/*
 * Builds a ProfileMask with 130, includes three names and excludes four, then prints the mask. Two
 * of the excluded names differ from the included "fudge" only in letter case.
 */
package com.pribezo.readermanager.test;

import com.pribezo.readermanager.profiler.ProfileMask;

public class TestProfileMask {

	public TestProfileMask() {
	}

	public void runMain() {
		
		ProfileMask pm = new ProfileMask(130);
		
		pm.include("foobar");
		pm.include("fudge");
		pm.include("darn");

		pm.exclude("cookies");
		pm.exclude("ice cream");
		pm.exclude("FUDge");
		pm.exclude("FuDgE");
		
		System.out.println(pm);
	}
	
	public static void main(String argv[]) {
		
		TestProfileMask test = new TestProfileMask();
		test.runMain();
	}
}
