// Stand-in for JxBrowser (not the library): hands over a new popup browser to show.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.ui.Rect;

public interface OpenPopupCallback {
	Response on(Params params);

	record Params(Browser popupBrowser, Rect initialBounds) {
	}

	record Response() {
		public static Response proceed() {
			return new Response();
		}
	}
}
