package com.pribezo.readermanager.upgrader;

/**
 * What a reader told the ReaderUpgradeService about itself (IDENTIFY): its address, MAC address, model and the
 * versions of its three applications (1 = main application, 2 = DSP, 3 = micro).
 */
public class ReaderUpgradeInfo {
	private String address;
	private String macAddress;
	private String model;
	private String[] applicationVersions = {"", "", ""};

	public ReaderUpgradeInfo() {
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMacAddress() {
		return macAddress;
	}

	/** Kept in upper case with ':' separators, as ReaderUpgradeService compares MAC addresses. */
	public void setMacAddress(String macAddress) {
		this.macAddress = ReaderUpgradeService.normalizeMAC(macAddress);
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/** The version of application i (1 to 3). */
	public String getApplicationVersion(int i) {
		return applicationVersions[i - 1];
	}

	public void setApplicationVersion(int i, String version) {
		applicationVersions[i - 1] = version;
	}

	public String toString() {
		return "Address=" + address + ", MAC=" + macAddress + ", Model=" + model + ", Versions=" + applicationVersions[0]
				+ "/" + applicationVersions[1] + "/" + applicationVersions[2];
	}
}
