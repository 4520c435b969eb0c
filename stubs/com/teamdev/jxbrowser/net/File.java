// Stand-in for JxBrowser (not the library): a file sent in a multipart form body.
package com.teamdev.jxbrowser.net;

import java.util.Optional;

public record File(String name, Optional<String> pathValue) {
}
