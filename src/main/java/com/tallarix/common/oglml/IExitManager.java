package com.tallarix.common.oglml;

/**
 * Handles a panel's request to close the view that shows it; published to the runtime as the
 * context attribute "ExitManager".
 */
public interface IExitManager {
}
