package com.tallarix.common.oglml;

import javax.swing.event.ChangeEvent;

/**
 * Carried through a rebuild of a panel, from the request to the listeners told when it is done.
 */
public class RebuildEvent extends ChangeEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * @param source what asked for the rebuild; null is allowed and stands for no particular source
	 */
	public RebuildEvent(Object source) {
		super(source == null ? RebuildEvent.class : source);
	}
}
