package com.tallarix.common.oglml.ogscript;

/**
 * Per-panel services for scripts, stored in the context under "OGScriptUtils".
 */
public interface IOGScriptUtils {

	/** Receives script debug output and error reports. */
	void debug(String message);

	String getCurrentUser();
}
