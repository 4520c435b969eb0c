// Stand-in for JxBrowser (not the library): a request has completed.
package com.teamdev.jxbrowser.net.event;

import com.teamdev.jxbrowser.net.UrlRequest;

public record RequestCompleted(UrlRequest urlRequest, int responseCode) {
}
