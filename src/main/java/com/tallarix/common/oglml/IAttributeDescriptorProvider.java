package com.tallarix.common.oglml;

/**
 * Describes the style keys a formatter knows.
 */
public interface IAttributeDescriptorProvider {

	/** @return the descriptor of the key (its attribute ID is the key), or null */
	IAttributeDescriptor getDescriptor(String formatKey);
}
