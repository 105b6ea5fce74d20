package com.pribezo.enterpriseGateway.common;

import java.awt.Component;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Strings, formats and small helpers shared by the whole Gateway.
 */
public class GatewayUtils {
	public static final String mt = "";
	public static final String nl = "\n";
	public static final String nlnl = "\n\n";
	public static final String spc = " ";
	public static final String cr = "\r";
	public static final String crnl = "\r\n";
	public static final String sserif = "SansSerif";
	public static final String monosp = "Monospaced";
	public static final DecimalFormat DF0 = new DecimalFormat("0");
	public static final DecimalFormat DF3 = new DecimalFormat("0.000");

	private GatewayUtils() {
	}

	/**
	 * Returns the model number in a reader type, the four characters after "ALR-"
	 * (e.g. "9800"), or an empty string when the type names none.
	 */
	public static String extractReaderModel(String readerType) {
		if (readerType == null) return mt;
		int index = readerType.indexOf("ALR-");
		if (index < 0 || readerType.length() < index + 8) return mt;
		return readerType.substring(index + 4, index + 8);
	}

	/**
	 * Returns the IP address of this host as text.
	 */
	public static String getLocalIPAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	/**
	 * Returns a new Vector with a VisualInetAddress for every address of every
	 * network interface of this host, loopback included.
	 */
	public static Vector getIPInterfaces() {
		Vector interfaces = new Vector();
		try {
			Enumeration nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) nis.nextElement();
				Enumeration addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements())
					interfaces.add(new VisualInetAddress((InetAddress) addresses.nextElement(), ni.getName()));
			}
		} catch (Exception e) {
			// no interfaces to offer
		}
		return interfaces;
	}

	/**
	 * Shows or hides a component (a dialog).
	 */
	public static void showOrSetVisible(Component component, boolean visible) {
		component.setVisible(visible);
	}
}
