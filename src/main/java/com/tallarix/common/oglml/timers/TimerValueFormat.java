package com.tallarix.common.oglml.timers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JFormattedTextField;

/**
 * Shows a millisecond count (a Number or a Date) through a date pattern in UTC and parses text back
 * to a Long count.
 */
public class TimerValueFormat extends JFormattedTextField.AbstractFormatter {
	private static final long serialVersionUID = 1L;
	private SimpleDateFormat format;

	public TimerValueFormat(String pattern) {
		setPattern(pattern);
	}

	/** Sets the pattern; null or empty means HH:mm:ss. */
	public void setPattern(String pattern) {
		format = new SimpleDateFormat(pattern == null || pattern.isEmpty() ? "HH:mm:ss" : pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		return format.parse(text).getTime();
	}

	@Override
	public String valueToString(Object value) {
		if (value instanceof Number) {
			value = new Date(((Number)value).longValue());
		}
		return value instanceof Date ? format.format((Date)value) : "";
	}
}
