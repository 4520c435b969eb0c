// Stand-in for JxBrowser (not the library): a request the browser makes.
package com.teamdev.jxbrowser.net;

public record UrlRequest(String id, String url, String method) {
}
