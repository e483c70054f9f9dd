package com.tallarix.common.connection.util;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * Shows numbers as zero-padded upper-case hex ("0x00FF") and reads hex text, with or without
 * "0x", back as a Double.
 */
public class HexNumberFormatter extends JFormattedTextField.AbstractFormatter {
	private static final long serialVersionUID = 1L;
	private final int maxLength;

	/** @param maxLength the number of hex digits shown */
	public HexNumberFormatter(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		String t = text.trim();
		Integer v = StringParseUtils.parseInt(t.startsWith("0x") || t.startsWith("0X") ? t : "0x" + t);
		if (v == null) {
			throw new ParseException("Not a hex number: " + text, 0);
		}
		return v.doubleValue();
	}

	@Override
	public String valueToString(Object value) throws ParseException {
		if (!(value instanceof Number)) {
			throw new ParseException("Not a number: " + value, 0);
		}
		return StringParseUtils.formatAsHex(((Number) value).intValue(), maxLength);
	}
}
