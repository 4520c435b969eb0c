// Stand-in for JxBrowser (not the library): a zoom level, 0 for the page's own size.
package com.teamdev.jxbrowser.zoom;

public record ZoomLevel(double value) {
}
