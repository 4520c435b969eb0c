// Stand-in for JxBrowser (not the library): the title of the browser's page changed.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;

public record TitleChanged(Browser browser, String title) {
}
