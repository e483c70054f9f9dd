package com.tallarix.common.oglml;

/**
 * Raised when OGLML markup cannot be built, edited or applied.
 */
public class OGLMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public OGLMLException(String message) {
		super(message);
	}

	public OGLMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
