// Stand-in for JxBrowser (not the library): how an engine would render; the stand-in draws page text in any mode.
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
	HARDWARE_ACCELERATED, OFF_SCREEN
}
