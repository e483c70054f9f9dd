/*
 * Covers parsing signed decimal and 0x-prefixed hex text into int, the null or zero results for
 * bad input, and upper-case unsigned hex output with optional zero padding.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StringParseUtilsTest {

	@Test
	void parsesDecimalHexAndSigns() {
		assertEquals(42, StringParseUtils.parseInt(" 42 "));
		assertEquals(-17, StringParseUtils.parseInt("-17"));
		assertEquals(5, StringParseUtils.parseInt("+5"));
		assertEquals(8, StringParseUtils.parseInt("008"), "leading zeros stay decimal");
		assertEquals(31, StringParseUtils.parseInt("0x1F"));
		assertEquals(255, StringParseUtils.parseInt("0XfF"));
		assertEquals(-16, StringParseUtils.parseInt("-0x10"));
		assertEquals(Integer.MAX_VALUE, StringParseUtils.parseInt("2147483647"));
		assertEquals(Integer.MIN_VALUE, StringParseUtils.parseInt("-2147483648"));
		assertEquals(-1, StringParseUtils.parseInt(StringParseUtils.formatAsHex(-1)), "hex output parses back");
	}

	@Test
	void badInputIsNullOrZero() {
		// Each bad text gives null from parseInt and 0 from parseIntSafe. The last three are one
		// past the int range: MAX_VALUE plus one, MIN_VALUE minus one, and 2 to the 32nd.
		for (String bad : new String[] { null, "", "  ", "abc", "0x", "1.5", "0xG", "--1", "0x-1", "+-1",
				"2147483648", "-2147483649", "0x100000000" }) {
			assertNull(StringParseUtils.parseInt(bad), String.valueOf(bad));
			assertEquals(0, StringParseUtils.parseIntSafe(bad), String.valueOf(bad));
		}
		assertEquals(255, StringParseUtils.parseIntSafe("0x00FF"));
	}

	@Test
	void formatsUnsignedUpperCaseHex() {
		assertEquals("0x8", StringParseUtils.formatAsHex(8));
		assertEquals("0x3E7", StringParseUtils.formatAsHex(999));
		assertEquals("0xFFFFFFFF", StringParseUtils.formatAsHex(-1));
		assertEquals("0x000010", StringParseUtils.formatAsHex(16, 6));
		// Shift binds tighter than OR, so this is 0xFF8000 shifted left by 8 to 0xFF800000, and OR
		// 64 (0x40) gives 0xFF800040.
		assertEquals("0xFF800040", StringParseUtils.formatAsHex((255 << 16 | 128 << 8) << 8 | 64, 8));
	}
}
