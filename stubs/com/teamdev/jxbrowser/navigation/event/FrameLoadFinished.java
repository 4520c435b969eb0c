// Stand-in for JxBrowser (not the library): a frame has loaded its page.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public record FrameLoadFinished(Frame frame, String url) {
}
