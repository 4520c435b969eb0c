// Stand-in for JxBrowser (not the library): a browser's developer tools; the URL is there only when the
// engine options asked for a remote debugging port.
package com.teamdev.jxbrowser.devtools;

import java.util.Optional;

public record DevTools(Optional<String> remoteDebuggingUrl) {
}
