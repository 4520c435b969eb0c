// Stand-in for JxBrowser (not the library): shows the body a request is about to send.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.UrlRequest;

public interface BeforeSendUploadDataCallback {
	Response on(Params params);

	record Params(UrlRequest urlRequest, UploadData uploadData) {
	}

	record Response() {
		public static Response proceed() {
			return new Response();
		}
	}
}
