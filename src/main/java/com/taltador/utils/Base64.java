package com.taltador.utils;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding) over android.util.Base64.
 */
public class Base64 {

	/**
	 * Encodes on one line, with no line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks and other whitespace in the input are skipped. Bad input throws
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}

	private Base64() {
	}
}
