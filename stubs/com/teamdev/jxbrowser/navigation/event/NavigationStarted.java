// Stand-in for JxBrowser (not the library): a navigation has started.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

public record NavigationStarted(String url, boolean isSameDocument, boolean isInMainFrame, Navigation navigation) {
}
