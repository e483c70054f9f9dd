package com.tallarix.common.util;

/**
 * Something that holds resources or registrations and must be closed when its owner goes away.
 * Implementations should tolerate being closed more than once.
 */
public interface IMustBeClosed {
	void close();
}
