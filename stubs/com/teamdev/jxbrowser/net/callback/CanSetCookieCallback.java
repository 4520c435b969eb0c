// Stand-in for JxBrowser (not the library): asked whether a response's cookie may be stored.
package com.teamdev.jxbrowser.net.callback;

public interface CanSetCookieCallback {
	Response on(Params params);

	record Params(String url) {
	}

	record Response(boolean allowed) {
		public static Response can() {
			return new Response(true);
		}

		public static Response cannot() {
			return new Response(false);
		}
	}
}
