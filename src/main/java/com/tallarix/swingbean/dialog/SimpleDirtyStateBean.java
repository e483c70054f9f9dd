package com.tallarix.swingbean.dialog;

/**
 * A dirty flag that starts clean and is always valid.
 */
public class SimpleDirtyStateBean implements IStateValidator {

	private boolean dirty;

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void markDirty() {
		dirty = true;
	}

	@Override
	public void markClean() {
		dirty = false;
	}

	@Override
	public String getStateMessage() {
		return null;
	}
}
