/*
 * Checks that Messages shows a missing key between exclamation marks, so No.Such.Key gives
 * !No.Such.Key!
 */
package com.pribezo.enterpriseGateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void missingKeyIsShownBetweenExclamationMarks() {
		assertEquals("!No.Such.Key!", Messages.getString("No.Such.Key"));
	}
}
