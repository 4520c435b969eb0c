// Stand-in for JxBrowser (not the library): a console message of a page. The stand-in runs no scripts,
// so it never fires this event.
package com.teamdev.jxbrowser.browser.event;

public record ConsoleMessageReceived(ConsoleMessage consoleMessage) {
	public record ConsoleMessage(String message) {
	}
}
