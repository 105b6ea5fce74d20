/*
 * Decides which reader attribute names pass a filter. A fixed table maps each known attribute name
 * to one of nine group labels, each group has its own enabled flag, and two case-insensitive lists
 * override single attributes. allows() looks up the attribute's group, reads that group's flag,
 * then consults the exclude list (group on) or the include list (group off). The bitmap form of
 * include/exclude toggles groups, and with ALL it also wipes the override lists. The no-argument
 * constructor passes 0, so it starts with every group disabled and no overrides.
 */
package com.pribezo.readermanager.profiler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ProfileMask {
	/**
	 * Group selectors are distinct bits, so callers OR them together; for example GENERAL|TIME is
	 * 10 and selects the General and Time groups. ALL is handled separately and, when set, makes
	 * the other bits irrelevant.
	 */
	public static final int ALL = 1;
	public static final int GENERAL = 2;
	public static final int NETWORK = 4;
	public static final int TIME = 8;
	public static final int TAG_LIST = 16;
	public static final int EXTERNAL_IO = 32;
	public static final int AUTONOMOUS_MODE = 64;
	public static final int NOTIFY = 128;
	public static final int ACQUISITION = 256;
	public static final int PROGRAMMING = 512;
	
	private boolean generalGroupEnabled;
	private boolean networkGroupEnabled;
	private boolean timeGroupEnabled;
	private boolean taglistGroupEnabled;
	private boolean acquisitionGroupEnabled;
	private boolean externalioGroupEnabled;
	private boolean autonomousmodeGroupEnabled;
	private boolean notifyGroupEnabled;
	private boolean programmingGroupEnabled;
	
	/**
	 * Keyed by the exact attribute spelling, so lookups here are case-sensitive even though the
	 * override lists are not. The values are group labels that allowsAttributeGroup must
	 * recognise.
	 */
	private Hashtable groupForAttribute;
	
	private static final String[] generalAttrs = {
		"ReaderName",
		"ReaderNumber",
		"Function",
		"Username",
		"AntennaSequence",
		"Antenna",
		"RFAttenuation",
		"RFLevel",
		"RFModulation"
	};
	
	private static final String[] networkAttrs = {
		"DHCP",
		"IPAddress",
		"Gateway",
		"Netmask",
		"DNS",
		"Hostname",
		"NetworkTimeout",
		"UpgradeIPAddress",
		"UpgradeAddress",
		"UpgradePort",
		"NetworkUpgrade",
		"CommandPort",
		"HeartbeatAddress",
		"HeartbeatPort",
		"HeartbeatTime",
		"HeartbeatCount"
	};
	
	private static final String[] timeAttrs = {
		"TimeServer",
		"TimeZone"
	};
	
	private static final String[] taglistAttrs = {
		"PersistTime",
		"TagListFormat",
		"TagListAntennaCombine",
		"TagListCustomFormat",
		"TagListMillis"
	};
	
	private static final String[] acquisitionAttrs = {
		"AcquireMode",
		"TagType",
		"Mask",
		"AcqMask",
        "AcqCycles",
        "AcqCount",
        "AcqEnterWakeCount",
        "AcqExitWakeCount",
        "AcqSleepCount",
        "AcquireWakeCount",
        "AcqC1Cycles",
        "AcqC1Count",
        "AcqC1EnterWakeCount",
        "AcqC1ExitWakeCount",
        "AcqC1SleepCount",
        "AcquireC1WakeCount",
        "AcqC0Cycles",
        "AcqC0Count",
        "AcqG2Cycles",
        "AcqG2Count",
        "AcqG2Q",
        "AcqG2Select",
        "AcqG2Session",
        "AcquireSleep",
        "InventoryMode"
	};
	
	private static final String[] externalioAttrs = {
		"ExternalOutput",
		"InitExternalOutput",
		"InvertExternalInput",
		"InvertExternalOutput"
	};
	
	private static final String[] autonomousmodeAttrs = {
		"AutoWaitOutput",
		"AutoStartTrigger",
		"AutoStartPause",
		"AutoWorkOutput",
		"AutoAction",
		"AutoStopTrigger",
		"AutoStopTimer",
		"AutoTruePause",
        "AutoTrueOutput",
        "AutoFalsePause",
        "AutoFalseOutput",
        "AutoModeStatus",
        "AutoMode"
	};
	
	private static final String[] notifyAttrs = {
		"NotifyFormat",
		"NotifyHeader",
		"NotifyAddress",
		"NotifyTime",
		"NotifyTrigger",
		"NotifyKeepAliveTime",
		"MailServer",
		"MailFrom",
		"NotifyMode",
		"NotifyRetryCount",
		"NotifyRetryPause"
	};
	
	private static final String[] programmingAttrs = {
		"ProgAntenna",
		"ProgramID",
		"ProgramPassCode",
        "ProgProtocol",
        "ProgReadAttempts",
        "ProgEraseAttempts",
        "ProgAttempts",
        "ProgIncrementOnFail",
        "ProgSuccessFormat"
	};
	
	/**
	 * Per-attribute overrides on top of the group flags; a name sits in at most one of the two
	 * lists because each string include/exclude adds to one list and removes from the other.
	 */
	private List includes;
	private List excludes;
	
	public ProfileMask() {
		this(0);
	}
	
	/**
	 * The lists are created before include(groupBitmap) because a bitmap without the ALL bit
	 * leaves them untouched and they would otherwise stay null.
	 */
	public ProfileMask(int groupBitmap) {
		createGroupForAttributeHash();
		includes = new InsensitiveArrayList(this);
		excludes = new InsensitiveArrayList(this);
		include(groupBitmap);
	}
	
	public void include(int groupBitmap) {
		// ALL enables every group and discards all overrides, then returns, so
		// include(ALL|NETWORK) behaves exactly like include(ALL).
		if ((groupBitmap & ALL) != 0) {
			generalGroupEnabled = true;
			networkGroupEnabled = true;
			timeGroupEnabled = true;
			taglistGroupEnabled = true;
			acquisitionGroupEnabled = true;
			externalioGroupEnabled = true;
			autonomousmodeGroupEnabled = true;
			notifyGroupEnabled = true;
			programmingGroupEnabled = true;
			includes = new InsensitiveArrayList(this);
			excludes = new InsensitiveArrayList(this);
			return;
		}
		// Each bit only switches its own group on; groups not named keep their state, so
		// include(NETWORK|TIME) (12) adds two groups to whatever was already enabled.
		if ((groupBitmap & GENERAL) > 0)
			generalGroupEnabled = true;
		if ((groupBitmap & NETWORK) > 0)
			networkGroupEnabled = true;
		if ((groupBitmap & TIME) > 0)
			timeGroupEnabled = true;
		if ((groupBitmap & TAG_LIST) > 0)
			taglistGroupEnabled = true;
		if ((groupBitmap & ACQUISITION) > 0)
			acquisitionGroupEnabled = true;
		if ((groupBitmap & EXTERNAL_IO) > 0)
			externalioGroupEnabled = true;
		if ((groupBitmap & AUTONOMOUS_MODE) > 0)
			autonomousmodeGroupEnabled = true;
		if ((groupBitmap & NOTIFY) > 0)
			notifyGroupEnabled = true;
		if ((groupBitmap & PROGRAMMING) > 0)
			programmingGroupEnabled = true;
	}
	
	public void include(String attributeName) {
		if (attributeName == null || attributeName == "")
			return;
		// Adding here and then removing from excludes means the latest call wins: exclude("DNS")
		// followed by include("dns") leaves only "dns" in includes.
		includes.add(attributeName);
		excludes.remove(attributeName);
	}
	
	public void exclude(int groupBitmap) {
		// Mirrors include(int): ALL disables every group and clears both override lists, while
		// single bits only switch their own groups off.
		if ((groupBitmap & ALL) != 0) {
			generalGroupEnabled = false;
			networkGroupEnabled = false;
			timeGroupEnabled = false;
			taglistGroupEnabled = false;
			acquisitionGroupEnabled = false;
			externalioGroupEnabled = false;
			autonomousmodeGroupEnabled = false;
			notifyGroupEnabled = false;
			programmingGroupEnabled = false;
			includes = new InsensitiveArrayList(this);
			excludes = new InsensitiveArrayList(this);
			return;
		}
		if ((groupBitmap & GENERAL) > 0)
			generalGroupEnabled = false;
		if ((groupBitmap & NETWORK) > 0)
			networkGroupEnabled = false;
		if ((groupBitmap & TIME) > 0)
			timeGroupEnabled = false;
		if ((groupBitmap & TAG_LIST) > 0)
			taglistGroupEnabled = false;
		if ((groupBitmap & ACQUISITION) > 0)
			acquisitionGroupEnabled = false;
		if ((groupBitmap & EXTERNAL_IO) > 0)
			externalioGroupEnabled = false;
		if ((groupBitmap & AUTONOMOUS_MODE) > 0)
			autonomousmodeGroupEnabled = false;
		if ((groupBitmap & NOTIFY) > 0)
			notifyGroupEnabled = false;
		if ((groupBitmap & PROGRAMMING) > 0)
			programmingGroupEnabled = false;
	}
	
	public void exclude(String attributeName) {
		if (attributeName == null || attributeName == "")
			return;
		excludes.add(attributeName);
		includes.remove(attributeName);
	}
	

	/**
	 * Worked case with only NETWORK enabled: "DNS" maps to Network, which is on, so it is allowed
	 * unless excluded; "TimeZone" maps to Time, which is off, so it is allowed only if included. A
	 * name absent from the table, including a differently cased one such as "dns", returns false
	 * even if it was included.
	 */
	public boolean allows(String attributeName) {
		String attributeGroup = (String)groupForAttribute.get(attributeName);
		if (attributeName == null || attributeName == "" ||
			attributeGroup == null || attributeGroup == "")
			return false;
		else if (allowsAttributeGroup(attributeGroup) == true)
			return !excludes.contains(attributeName);
		else
			return includes.contains(attributeName);
	}
	
	/**
	 * The labels compared here must match those stored by createGroupForAttributeHash; any other
	 * label falls through to false.
	 */
	private boolean allowsAttributeGroup(String groupName) {
		if (groupName.equalsIgnoreCase("General"))
			return generalGroupEnabled;
		else if (groupName.equalsIgnoreCase("Network"))
			return networkGroupEnabled;
		else if (groupName.equalsIgnoreCase("Time"))
			return timeGroupEnabled;
		else if (groupName.equalsIgnoreCase("Tag List"))
			return taglistGroupEnabled;
		else if (groupName.equalsIgnoreCase("Acquisition"))
			return acquisitionGroupEnabled;
		else if (groupName.equalsIgnoreCase("External I/O"))
			return externalioGroupEnabled;
		else if (groupName.equalsIgnoreCase("Autonomous Mode"))
			return autonomousmodeGroupEnabled;
		else if (groupName.equalsIgnoreCase("Notify"))
			return notifyGroupEnabled;
		else if (groupName.equalsIgnoreCase("Programming"))
			return programmingGroupEnabled;
		return false;
	}
	
	/**
	 * Prints the nine group flags first, then one line per include and per exclude override, in
	 * list order.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("group GENERAL     = "+generalGroupEnabled+"\n");
		buffer.append("group NETWORK     = "+networkGroupEnabled+"\n");
		buffer.append("group TIME        = "+timeGroupEnabled+"\n");
		buffer.append("group TAG_LIST    = "+taglistGroupEnabled+"\n");
		buffer.append("group ACQUISITION = "+acquisitionGroupEnabled+"\n");
		buffer.append("group I/O         = "+externalioGroupEnabled+"\n");
		buffer.append("group AUTOMODE    = "+autonomousmodeGroupEnabled+"\n");
		buffer.append("group NOTIFY      = "+notifyGroupEnabled+"\n");
		buffer.append("group PROGRAMMING = "+programmingGroupEnabled+"\n");
		Iterator itr = includes.iterator();
		while (itr.hasNext()) {
			buffer.append("include "+(String)itr.next()+"\n");
		}
		itr = excludes.iterator();
		while (itr.hasNext()) {
			buffer.append("exclude "+(String)itr.next()+"\n");
		}
		return buffer.toString();
	}
	
	/**
	 * Tags every name in each attribute array with its group label. If a name appeared in two
	 * arrays, the later loop would overwrite it and the name would keep only the last group.
	 */
	private void createGroupForAttributeHash() {
		groupForAttribute = new Hashtable();
		for (int i = 0; i < generalAttrs.length; i++) {
			groupForAttribute.put(generalAttrs[i], "General");
		}
		for (int i = 0; i < networkAttrs.length; i++) {
			groupForAttribute.put(networkAttrs[i], "Network");
		}
		for (int i = 0; i < timeAttrs.length; i++) {
			groupForAttribute.put(timeAttrs[i], "Time");
		}
		for (int i = 0; i < taglistAttrs.length; i++) {
			groupForAttribute.put(taglistAttrs[i], "Tag List");
		}
		for (int i = 0; i < acquisitionAttrs.length; i++) {
			groupForAttribute.put(acquisitionAttrs[i], "Acquisition");
		}
		for (int i = 0; i < externalioAttrs.length; i++) {
			groupForAttribute.put(externalioAttrs[i], "External I/O");
		}
		for (int i = 0; i < autonomousmodeAttrs.length; i++) {
			groupForAttribute.put(autonomousmodeAttrs[i], "Autonomous Mode");
		}
		for (int i = 0; i < notifyAttrs.length; i++) {
			groupForAttribute.put(notifyAttrs[i], "Notify");
		}
		for (int i = 0; i < programmingAttrs.length; i++) {
			groupForAttribute.put(programmingAttrs[i], "Programming");
		}
	}

	/**
	 * String list whose contains, add and remove ignore case, so "dns" and "DNS" count as the same
	 * override.
	 */
	private static class InsensitiveArrayList extends ArrayList {
		final ProfileMask owner;

		private InsensitiveArrayList(ProfileMask mask) {
			owner = mask;
		}
		
		/**
		 * Compares every element ignoring case; elements must be Strings or the cast fails, and a
		 * null argument never matches because equalsIgnoreCase(null) is false.
		 */
		public boolean contains(Object o) {
			boolean result = false;
			String name = (String)o;
			ListIterator itr = this.listIterator();
			while (itr.hasNext()) {
				if (((String)itr.next()).equalsIgnoreCase(name))
					result = true;
			}
			return result;
		}
		
		/**
		 * Removing first keeps at most one entry per name ignoring case and moves the latest
		 * spelling to the end; adding "DNS" to ["dns"] leaves ["DNS"]. Always reports true.
		 */
		public boolean add(Object o) {
			String name = (String)o;
			this.remove(name); // remove() is case-insensitive
			super.add(name);
			return true;
		}
		
		/**
		 * Removes every case-insensitive match through the iterator, which avoids a concurrent
		 * modification error while scanning; returns true if at least one element was removed.
		 */
		public boolean remove(Object o) {
			boolean result = false;
			String name = (String)o;
			ListIterator itr = this.listIterator();
			while (itr.hasNext()) {
				if (((String)itr.next()).equalsIgnoreCase(name)) {
					itr.remove();
					result = true;
				}
			}
			return result;
		}
	}
}
