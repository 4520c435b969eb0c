// Stand-in for JxBrowser (not the library): a right click in the browser's view asks for a context menu.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.ui.Point;

public interface ShowContextMenuCallback {
	void on(Params params, Action action);

	record Params(Browser browser, Point location) {
	}

	interface Action {
		void close();
	}
}
