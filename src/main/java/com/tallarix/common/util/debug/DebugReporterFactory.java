package com.tallarix.common.util.debug;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the listener that receives the debug messages of panel scripts; it writes them to
 * the log.
 */
public class DebugReporterFactory {
	private static final Logger logger = LoggerFactory.getLogger(DebugReporterFactory.class);
	private static final DebugReporterFactory SHARED = new DebugReporterFactory();

	/** Receives debug messages. */
	public interface IDebugMessageListener {
		void reportMessage(String message);
	}

	private final IDebugMessageListener listener = message -> logger.info(message);

	public static DebugReporterFactory getShared() {
		return SHARED;
	}

	public IDebugMessageListener getDebugMessageListener() {
		return listener;
	}
}
