package com.pribezo.core.swing_ext;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
  *GUIMemoryLog.java
  *
  *<br>Description: A label showing the memory used by the Java VM, refreshed every second
  *<br>while the label is on screen
  *<br>
  */


public class GUIMemoryLog {
	
	private GUIMemoryLog(){}
	
	/**
	 * Returns a new label that shows used and total VM memory, refreshed about once a second
	 */
	public static JLabel getMemoryDisplayLabel(){
		return new MemoryLabel();
	}
	
	/**
	 * The label; its timer runs while the label is displayable
	 */
	private static class MemoryLabel extends JLabel {
		
		private static final long MB = 1024 * 1024;
		
		private final Timer timer = new Timer(1000, e -> refresh());
		
		MemoryLabel(){
			refresh();
		}
		
		private void refresh(){
			Runtime rt = Runtime.getRuntime();
			long total = rt.totalMemory();
			long used = total - rt.freeMemory();
			setText("Memory used: " + (used / MB) + " MB of " + (total / MB) + " MB");
		}
		
		public void addNotify(){
			super.addNotify();
			timer.start();
		}
		
		public void removeNotify(){
			timer.stop();
			super.removeNotify();
		}
	}
	
}// end of class
