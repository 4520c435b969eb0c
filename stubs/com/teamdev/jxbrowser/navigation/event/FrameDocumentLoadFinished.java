// Stand-in for JxBrowser (not the library): a frame's document is loaded and can be used.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

public record FrameDocumentLoadFinished(Frame frame, Navigation navigation) {
}
