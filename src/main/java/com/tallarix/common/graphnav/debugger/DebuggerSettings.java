/*
 * Mutable holder, shared statically across debugger launches, of the running flag that blocks a
 * second debugger and the last frame bounds and location, which the next launch restores.
 */
package com.tallarix.common.graphnav.debugger;

import java.awt.Point;
import java.awt.Rectangle;

public class DebuggerSettings {
	private boolean isRunning = false;
	/**
	 * Stays null until first saved, and a null value makes a launch size the frame to
	 * seven-eighths of the screen.
	 */
	private Rectangle frameBounds = null;
	private Point location = null;

	public DebuggerSettings() {
		
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public Rectangle getFrameBounds() {
		return frameBounds;
	}

	public void setFrameBounds(Rectangle frameBounds) {
		this.frameBounds = frameBounds;
	}
}
