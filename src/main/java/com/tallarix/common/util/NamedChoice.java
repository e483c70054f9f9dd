package com.tallarix.common.util;

/**
 * An int value with a display name, shown by its name in lists and combo boxes.
 */
public class NamedChoice {
	private final int value;
	private final String name;

	public NamedChoice(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
