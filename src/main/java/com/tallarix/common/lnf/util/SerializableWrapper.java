package com.tallarix.common.lnf.util;

import java.io.Serializable;

/**
 * Carries any object through a data transfer that requires a Serializable payload.
 */
public class SerializableWrapper implements Serializable {
	private static final long serialVersionUID = 1L;
	public Object wrapped;

	public SerializableWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}
}
