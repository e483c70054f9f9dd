package com.tallarix.common.oglml;

/**
 * Describes one editable attribute: its XML name, label, help text and the editor class that
 * edits it ("prefix[:suffix]").
 */
public interface IAttributeDescriptor {

	String CLASS_BOOLEAN = "bool";
	String CLASS_COLOR = "color";
	String CLASS_INT = "int";
	String CLASS_STRING = "string";
	String CLASS_URI = "uri";

	String getAttributeID();

	String getName();

	String getDescription();

	String getStyleClass();

	String getSharedProperty();
}
