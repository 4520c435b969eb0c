// Stand-in for JxBrowser (not the library): a page asks for several files to open.
package com.teamdev.jxbrowser.browser.callback;

import java.nio.file.Path;
import java.util.List;

public interface OpenFilesCallback {
	void on(Params params, Action action);

	record Params(List<String> acceptableExtensions, String filterDescription) {
	}

	// May be answered later and from any thread.
	interface Action {
		void open(Path... files);

		void cancel();
	}
}
