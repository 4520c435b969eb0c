// Stand-in for JxBrowser (not the library): a server (401) or proxy (407) asks for credentials.
package com.teamdev.jxbrowser.net.callback;

public interface AuthenticateCallback {
	void on(Params params, Action action);

	record Params(String url, boolean isProxy) {
	}

	// May be answered later and from any thread; the request waits for it.
	interface Action {
		void authenticate(String user, String password);

		void cancel();
	}
}
