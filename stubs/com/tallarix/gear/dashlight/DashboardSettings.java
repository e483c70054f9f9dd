package com.tallarix.gear.dashlight;

/**
 * STAND-IN for the host application's DashboardSettings, which manages the connections to hardware
 * frames and is not part of this project. GNLauncher loads this class by reflection and calls
 * getFrameConnectionManager().startup() before it shows a panel; here nothing is connected.
 */
public class DashboardSettings {

	private static final FrameConnectionManager MANAGER = new FrameConnectionManager();

	public static FrameConnectionManager getFrameConnectionManager() {
		return MANAGER;
	}

	/** Stand-in frame connection manager: startup does nothing and may be called again. */
	public static class FrameConnectionManager {
		public void startup() {
		}
	}
}
