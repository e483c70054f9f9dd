package com.tallarix.common.oglml;

/**
 * Marks a type that describes or edits an OGLML attribute.
 */
public interface IOGLMLAttribute {
}
