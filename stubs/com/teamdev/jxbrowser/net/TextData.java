// Stand-in for JxBrowser (not the library): a text request body, e.g. url-encoded form fields.
package com.teamdev.jxbrowser.net;

public record TextData(String data) implements UploadData {
}
