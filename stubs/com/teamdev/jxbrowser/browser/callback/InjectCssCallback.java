// Stand-in for JxBrowser (not the library): asks for a style sheet to add to a frame (the stand-in draws
// page text only, so the style sheet changes nothing on screen).
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

public interface InjectCssCallback {
	Response on(Params params);

	record Params(Frame frame) {
	}

	record Response(String css) {
		public static Response inject(String css) {
			return new Response(css);
		}

		public static Response proceed() {
			return new Response(null);
		}
	}
}
