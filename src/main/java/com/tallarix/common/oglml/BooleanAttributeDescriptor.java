package com.tallarix.common.oglml;

/**
 * A boolean attribute whose checked state writes a given text (null stands for "true").
 */
public class BooleanAttributeDescriptor extends SimpleAttributeDescriptor {

	private final String value;

	public BooleanAttributeDescriptor(String attributeID, String name, String description, String value) {
		super(attributeID, name, description, CLASS_BOOLEAN, null);
		this.value = value;
	}

	/** @return the text written when checked, or null */
	public String getValue() {
		return value;
	}
}
