// Stand-in for JxBrowser (not the library): a frame's page could not be loaded.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public record FrameLoadFailed(Frame frame, String url) {
}
