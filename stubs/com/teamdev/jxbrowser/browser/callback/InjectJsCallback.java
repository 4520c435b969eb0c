// Stand-in for JxBrowser (not the library): called when a frame's document is ready for the embedder's objects.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

public interface InjectJsCallback {
	Response on(Params params);

	record Params(Frame frame) {
	}

	record Response() {
		public static Response proceed() {
			return new Response();
		}
	}
}
