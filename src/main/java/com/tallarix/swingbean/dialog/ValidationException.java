package com.tallarix.swingbean.dialog;

/**
 * Thrown when an edited state is invalid; the message is shown to the user.
 */
public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}
}
