package com.tallarix.swingbean.dialog;

/**
 * Dirty state of an editor part, plus a message that blocks committing while the state is invalid.
 */
public interface IStateValidator {

	boolean isDirty();

	void markDirty();

	void markClean();

	/** Returns null when the state is valid, else a message to show. */
	String getStateMessage();
}
