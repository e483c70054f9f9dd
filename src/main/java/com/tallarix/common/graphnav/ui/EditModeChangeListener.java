/*
 * Base listener for a context's editModeStates property. initialize subscribes it and registers it
 * with the context's cleanup list, close undoes both, and subclasses supply propertyChange.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;
import java.beans.PropertyChangeListener;

public abstract class EditModeChangeListener implements PropertyChangeListener, IMustBeClosed {
	private final IStyledElementContext<Component> context;

	protected boolean isClosed;

	protected EditModeChangeListener(final IStyledElementContext<Component> context) {
		this.context = context;
		this.isClosed = false;
	}

	public void initialize() {
		// With a null context, neither initialize nor close does anything.
		if (context == null || context.isClosed()) {
			return;
		}
		context.addPropertyChangeListener("editModeStates", this);
		context.addElementToCleanUp(this);
	}
	
	@Override
	public void close() {
		// The isClosed flag makes the removal run once, so repeated close calls do nothing.
		if (isClosed || context == null) {
			return;
		}
		isClosed = true;
		context.removePropertyChangeListener("editModeStates", this);
		context.removeElementToCleanUp(this);
	}
}
