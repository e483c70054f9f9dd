package com.tallarix.common.oglml.swing.utils;

import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

/**
 * The reveal handler of a root context, kept for the components built in that context.
 */
public class ContextRevealHandler implements IRevealListener {

	private final IStyledElementContext<Component> context;

	public ContextRevealHandler(IStyledElementContext<Component> context) {
		this.context = context;
	}
}
