/*
 * Checks the static Preferences store against a temporary directory that is set up before each
 * test and undone after it. Each value is kept as one text per key, and the type of the default
 * passed to get decides how that text is read back, so a number can be read as text and text as a
 * number. The second test writes the store to preferences.properties, then reloads it to see which
 * values persisted.
 */
package com.pribezo.core.util;

import static com.pribezo.TestSupport.restorePreferences;
import static com.pribezo.TestSupport.usePreferences;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesTest {
	
	@TempDir
	Path dir;
	
	@BeforeEach
	void useTempDir(){
		usePreferences(dir);
	}
	
	@AfterEach
	void clearTempDir(){
		restorePreferences();
	}
	
	@Test
	void typedValuesShareOneStoredText(){
		Preferences.set("Size", 14);
		assertEquals("14", Preferences.get("Size", "12"));
		Preferences.set("Size", "16");
		assertEquals(16, Preferences.get("Size", 0));
		
		Preferences.set("Gauge", false);
		assertFalse(Preferences.get("Gauge", true));
		assertEquals("false", Preferences.get("Gauge", ""));
		
		Rectangle r = new Rectangle(10, 20, 300, 400);
		Preferences.set("MainWindow", r);
		// A Rectangle is stored as x,y,width,height.
		assertEquals("10,20,300,400", Preferences.get("MainWindow", ""));
		assertEquals(r, Preferences.get("MainWindow", new Rectangle()));
		
		Rectangle def = new Rectangle(1, 2, 3, 4);
		assertEquals(7, Preferences.get("Missing", 7));
		assertTrue(Preferences.get("Missing", true));
		assertEquals("x", Preferences.get("Missing", "x"));
		assertEquals(def, Preferences.get("Missing", def));
		
		Preferences.set("Bad", "abc");
		// Text that cannot be read as the default's type yields the default.
		assertEquals(5, Preferences.get("Bad", 5));
		assertTrue(Preferences.get("Bad", true));
		assertEquals(def, Preferences.get("Bad", def));
	}
	
	@Test
	void writtenValuesAreReadBack(){
		Preferences.set("Acquire_ListenerIP", "127.0.0.1");
		Preferences.set("ListenerPort", 3988);
		Preferences.set("SerialEnabled", false);
		Preferences.set("MainWindow", new Rectangle(5, 6, 700, 500));
		Preferences.write();
		// This is set after write, so the reload below is expected to lose it and return the
		// default 0.
		Preferences.set("NotWritten", 1);
		
		assertEquals(dir.toFile(), Preferences.getApplicationDirectory());
		assertTrue(new File(dir.toFile(), "preferences.properties").isFile());
		
		Preferences.setApplicationDirectory("Other"); // forces a reload; the property still names dir
		assertEquals("127.0.0.1", Preferences.get("Acquire_ListenerIP", ""));
		assertEquals(3988, Preferences.get("ListenerPort", 0));
		assertFalse(Preferences.get("SerialEnabled", true));
		assertEquals(new Rectangle(5, 6, 700, 500), Preferences.get("MainWindow", new Rectangle()));
		assertEquals(0, Preferences.get("NotWritten", 0));
	}
	
}
