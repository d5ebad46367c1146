/*
 * Wraps android.util.Base64 with NO_WRAP, so the output has no line breaks to split a header
 * value.
 */
package com.pellavo.api;

/**
 * Standard Base64 on one line, for the request signature header.
 */
public final class Base64 {
	private Base64() { }

	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
