// Stand-in for JxBrowser (not the library): decides the headers a request sends; override() replaces them.
package com.teamdev.jxbrowser.net.callback;

import java.util.List;

import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.UrlRequest;

public interface BeforeStartTransactionCallback {
	Response on(Params params);

	record Params(UrlRequest urlRequest, List<HttpHeader> httpHeaders) {
	}

	// httpHeaders is null when the request keeps its own headers.
	record Response(List<HttpHeader> httpHeaders) {
		public static Response proceed() {
			return new Response(null);
		}

		public static Response override(List<HttpHeader> httpHeaders) {
			return new Response(List.copyOf(httpHeaders));
		}
	}
}
