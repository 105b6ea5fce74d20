package com.pribezo.enterpriseGateway.cli;

import java.util.Base64;

/**
 * Base64 for the reader's web login (HTTP Basic authentication).
 */
public class Base64Coder {

	private Base64Coder() {
	}

	/** The text in Base64. */
	public static String encodeString(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}
}
