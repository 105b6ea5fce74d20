package com.pribezo.enterpriseGateway.application;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Installing applications by class name, as the Gateway's main window does. */
public class ApplicationManagerTest {

	/**
	 * Its constructor always throws, so installApplication has to catch that and return null.
	 */
	public static class BrokenApplication extends ApplicationPanel {
		public BrokenApplication() {
			throw new IllegalStateException("cannot be made");
		}
	}

	@Test
	void testApplicationsThatCannotBeMadeAreNotInstalled() {
		// absent from this build, like the Ranger
		assertNull(ApplicationManager.installApplication("com.pribezo.enterpriseGateway.ranger.RangerApplication"));
		// not an application at all, and one whose constructor fails
		assertNull(ApplicationManager.installApplication("java.lang.String"));
		assertNull(ApplicationManager.installApplication(BrokenApplication.class.getName()));
		// Nothing is registered under the absent application's name either.
		assertNull(ApplicationManager.getApplication("Ranger"));
	}
}
