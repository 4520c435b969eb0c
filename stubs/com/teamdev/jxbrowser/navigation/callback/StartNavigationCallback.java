// Stand-in for JxBrowser (not the library): asked before a navigation starts; ignore() cancels it.
package com.teamdev.jxbrowser.navigation.callback;

public interface StartNavigationCallback {
	Response on(Params params);

	record Params(String url, boolean isMainFrame) {
	}

	record Response(boolean ignored) {
		public static Response start() {
			return new Response(false);
		}

		public static Response ignore() {
			return new Response(true);
		}
	}
}
