package com.tallarix.common.oglml.utils;

/**
 * Raised when a view cannot be unloaded or reloaded.
 */
public class UnloadableException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnloadableException(Throwable cause) {
		super(cause);
	}

	public UnloadableException(String message, Throwable cause) {
		super(message, cause);
	}
}
