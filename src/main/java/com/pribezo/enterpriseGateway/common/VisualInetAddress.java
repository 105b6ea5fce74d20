package com.pribezo.enterpriseGateway.common;

import java.net.InetAddress;

/**
 * An address of one of this computer's network interfaces, shown as
 * "address (interface)" in a combo box.
 */
public class VisualInetAddress {
	private InetAddress address;
	private String interfaceName;

	public VisualInetAddress(InetAddress address, String interfaceName) {
		this.address = address;
		this.interfaceName = interfaceName;
	}

	public InetAddress getInetAddress() {
		return address;
	}

	public String toString() {
		return address.getHostAddress() + " (" + interfaceName + ")";
	}
}
