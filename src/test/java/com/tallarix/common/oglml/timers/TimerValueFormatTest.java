/*
 * Formats millisecond values and Dates as time text in UTC and parses it back.
 */
package com.tallarix.common.oglml.timers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class TimerValueFormatTest {

	@Test
	void roundTripsMillisecondsInUtc() throws Exception {
		TimerValueFormat f = new TimerValueFormat("HH:mm:ss");
		assertEquals("00:00:00", f.valueToString(new Date(0)));
		// 3723000 ms is 1 h, 2 min and 3 s.
		assertEquals("01:02:03", f.valueToString(3723000L));
		assertEquals("00:00:05", f.valueToString(5000));
		assertEquals(3723000L, f.stringToValue("01:02:03"));
		f.setPattern("mm:ss");
		assertEquals("02:03", f.valueToString(123000L));
		// An empty pattern falls back to the HH:mm:ss layout, so 123000 ms gives 00:02:03.
		f.setPattern("");
		assertEquals("00:02:03", f.valueToString(123000L));
	}
}
