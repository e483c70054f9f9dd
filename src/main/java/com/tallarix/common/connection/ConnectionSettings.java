package com.tallarix.common.connection;

import java.util.Map;

/**
 * Named settings of a connection, such as "file" or "config-url" for a panel source.
 */
public class ConnectionSettings {
	private final Map<String, String> settings;

	public ConnectionSettings(Map<String, String> settings) {
		this.settings = settings;
	}

	/** @return the setting, or null when absent */
	public String getSetting(String key) {
		return settings.get(key);
	}
}
