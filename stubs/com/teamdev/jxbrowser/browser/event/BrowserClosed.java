// Stand-in for JxBrowser (not the library): fired once when a browser closes.
package com.teamdev.jxbrowser.browser.event;

public record BrowserClosed() {
}
