// Stand-in for JxBrowser (not the library): a rectangle on the screen.
package com.teamdev.jxbrowser.ui;

public record Rect(int x, int y, int width, int height) {
}
