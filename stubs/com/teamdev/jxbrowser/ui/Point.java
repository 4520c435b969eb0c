// Stand-in for JxBrowser (not the library): a point in a browser's view.
package com.teamdev.jxbrowser.ui;

public record Point(int x, int y) {
	public static Point of(int x, int y) {
		return new Point(x, y);
	}
}
