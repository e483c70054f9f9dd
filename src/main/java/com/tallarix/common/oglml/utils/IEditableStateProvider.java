package com.tallarix.common.oglml.utils;

/**
 * A view of a document that can be edited: its dirty state and whether editing is locked.
 */
public interface IEditableStateProvider {

	boolean isEmbedded();

	boolean isEditLocked();

	boolean isDirty();

	void markDirty();

	void markClean();
}
