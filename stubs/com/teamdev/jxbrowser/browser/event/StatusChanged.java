// Stand-in for JxBrowser (not the library): the browser's status text changed.
package com.teamdev.jxbrowser.browser.event;

public record StatusChanged(String statusText) {
}
