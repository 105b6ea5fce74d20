package com.pribezo.core.util;

import java.util.Arrays;
import java.util.Comparator;

/**
  *Sort.java
  *
  *<br>Description: Orders items by string keys, highest key first
  *<br>(for discover times: the most recent first).
  *<br>
  */


public class Sort {
	
	/**
	 * Returns the items ordered by their keys, highest first. Keys are compared as
	 * strings, so numbers must have the same number of digits (as times in milliseconds do).
	 * @param keys one key per item
	 * @param items the items; not changed
	 * @return a new array of the same runtime type as items
	 */
	public Object[] sort(String[] keys, Object[] items){
		Integer[] order = new Integer[items.length];
		for (int i=0; i<order.length; i++)
			order[i] = i;
		Arrays.sort(order, Comparator.comparing((Integer i) -> keys[i]).reversed());
		
		Object[] sorted = items.clone();
		for (int i=0; i<order.length; i++)
			sorted[i] = items[order[i]];
		return sorted;
	}
	
}// end of class
