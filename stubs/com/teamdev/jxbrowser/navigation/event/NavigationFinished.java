// Stand-in for JxBrowser (not the library): a navigation has finished, with its page or an error page.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

public record NavigationFinished(String url, Frame frame, boolean isErrorPage, Navigation navigation) {
}
