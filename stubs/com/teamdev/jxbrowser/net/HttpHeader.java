// Stand-in for JxBrowser (not the library): an HTTP header.
package com.teamdev.jxbrowser.net;

public record HttpHeader(String name, String value) {
	public static HttpHeader of(String name, String value) {
		return new HttpHeader(name, value);
	}
}
