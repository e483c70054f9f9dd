package com.tallarix.common.oglml;

/**
 * An attribute value with a display name; toString gives the name.
 */
public class NamedAttributeChoice {

	private final String name;
	private final String value;

	public NamedAttributeChoice(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
