// Stand-in for JxBrowser (not the library): shows the headers of a response.
package com.teamdev.jxbrowser.net.callback;

import java.util.List;

import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.UrlRequest;

public interface ReceiveHeadersCallback {
	Response on(Params params);

	record Params(UrlRequest urlRequest, List<HttpHeader> httpHeaders, int responseCode) {
	}

	record Response() {
		public static Response proceed() {
			return new Response();
		}
	}
}
