/*
 * Stores the five values of an attribute descriptor as given at construction and returns them
 * unchanged. Nothing is checked, so any value may be null, as BooleanAttributeDescriptor passes
 * for the shared property.
 */
package com.tallarix.common.oglml;

/**
 * An attribute descriptor holding fixed values.
 */
public class SimpleAttributeDescriptor implements IAttributeDescriptor {

	private final String attributeID;
	private final String name;
	private final String description;
	private final String styleClass;
	private final String sharedProperty;

	public SimpleAttributeDescriptor(String attributeID, String name, String description, String styleClass, String sharedProperty) {
		this.attributeID = attributeID;
		this.name = name;
		this.description = description;
		this.styleClass = styleClass;
		this.sharedProperty = sharedProperty;
	}

	@Override
	public String getAttributeID() {
		return attributeID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getStyleClass() {
		return styleClass;
	}

	@Override
	public String getSharedProperty() {
		return sharedProperty;
	}
}
