// Stand-in for JxBrowser (not the library): the body a request sends.
package com.teamdev.jxbrowser.net;

public interface UploadData {
}
