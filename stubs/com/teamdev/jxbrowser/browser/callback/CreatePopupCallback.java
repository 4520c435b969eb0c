// Stand-in for JxBrowser (not the library): asked whether a page may open a popup.
package com.teamdev.jxbrowser.browser.callback;

public interface CreatePopupCallback {
	Response on(Params params);

	record Params() {
	}

	record Response(boolean suppressed) {
		public static Response create() {
			return new Response(false);
		}

		public static Response suppress() {
			return new Response(true);
		}
	}
}
