// Stand-in for JxBrowser (not the library): the body bytes of a response.
package com.teamdev.jxbrowser.net.event;

import com.teamdev.jxbrowser.net.UrlRequest;

public record ResponseBytesReceived(UrlRequest urlRequest, byte[] data) {
}
