// Stand-in for JxBrowser (not the library): a browser's zoom, changed in steps of 0.5.
package com.teamdev.jxbrowser.zoom;

public final class Zoom {
	private double level;

	public synchronized void in() {
		level += 0.5;
	}

	public synchronized void out() {
		level -= 0.5;
	}

	public synchronized ZoomLevel level() {
		return new ZoomLevel(level);
	}
}
