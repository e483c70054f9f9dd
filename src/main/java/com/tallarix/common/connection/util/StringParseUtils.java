package com.tallarix.common.connection.util;

/**
 * Integer parsing and hex formatting. Parsing trims, takes an optional sign and reads "0x"/"0X"
 * text as hex (up to 32 unsigned bits, so formatAsHex output parses back), anything else as
 * decimal (leading zeros stay decimal) within the int range.
 */
public final class StringParseUtils {

	private StringParseUtils() {
	}

	/** @return the value, or null for null, empty or bad text */
	public static Integer parseInt(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		boolean neg = t.startsWith("-");
		if (neg || t.startsWith("+")) {
			t = t.substring(1);
		}
		boolean hex = t.startsWith("0x") || t.startsWith("0X");
		if (hex) {
			t = t.substring(2);
		}
		if (t.startsWith("+") || t.startsWith("-")) {
			return null;
		}
		try {
			long v = Long.parseLong(t, hex ? 16 : 10);
			if (neg) {
				v = -v;
			}
			return v < Integer.MIN_VALUE || v > (hex ? 0xFFFFFFFFL : Integer.MAX_VALUE) ? null : (int) v;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return the value, or 0 for null, empty or bad text */
	public static int parseIntSafe(String s) {
		Integer v = parseInt(s);
		return v == null ? 0 : v;
	}

	/** @return "0x" and the upper-case unsigned hex digits */
	public static String formatAsHex(int value) {
		return "0x" + Integer.toHexString(value).toUpperCase();
	}

	/** @return "0x" and the upper-case unsigned hex digits, left-padded with zeros to digits */
	public static String formatAsHex(int value, int digits) {
		String hex = Integer.toHexString(value).toUpperCase();
		return "0x" + "0".repeat(Math.max(0, digits - hex.length())) + hex;
	}
}
