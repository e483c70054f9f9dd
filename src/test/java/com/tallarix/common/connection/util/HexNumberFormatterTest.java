/*
 * Writes 255 through a four-digit HexNumberFormatter and checks that the text reads back through
 * StringParseUtils.parseIntSafe. Also checks that unprefixed 1a parses to 26.0 and that bad text
 * or a non-number value raises ParseException.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class HexNumberFormatterTest {

	@Test
	void hexTextRoundTripsThroughParseIntSafe() throws ParseException {
		HexNumberFormatter f = new HexNumberFormatter(4);
		String text = f.valueToString(255.0);
		assertEquals("0x00FF", text);
		assertEquals(255, StringParseUtils.parseIntSafe(text));
		assertEquals(255.0, f.stringToValue(text));
		assertEquals(26.0, f.stringToValue("1a"));
		assertThrows(ParseException.class, () -> f.stringToValue("zz"));
		assertThrows(ParseException.class, () -> f.valueToString("x"));
	}
}
