/*
 * Checks Crypto.md5 against fixed digests, including empty input and a digest whose hex must keep
 * its leading zero to reach 32 digits.
 */
package com.fennorio.safetymeeting.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void md5IsThirtyTwoLowercaseHexDigitsWithLeadingZerosKept() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Crypto.md5(""));
		// this digest starts with a zero byte
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Crypto.md5("a"));
		assertEquals("708f475b11c62feb42ecf98abf20527d", Crypto.md5("plain-pass"));
	}
}
