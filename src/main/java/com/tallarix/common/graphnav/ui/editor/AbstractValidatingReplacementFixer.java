package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.swingbean.dialog.IStateValidator;

/**
 * A replacement fixer whose dirty state and state message come from a separate state bean.
 */
public abstract class AbstractValidatingReplacementFixer implements IValidatingReplacementFixer {
	private final IStateValidator state;

	public AbstractValidatingReplacementFixer(IStateValidator state) {
		this.state = state;
	}

	@Override
	public boolean isDirty() {
		return state.isDirty();
	}

	@Override
	public void markDirty() {
		state.markDirty();
	}

	@Override
	public void markClean() {
		state.markClean();
	}

	@Override
	public String getStateMessage() {
		return state.getStateMessage();
	}
}
