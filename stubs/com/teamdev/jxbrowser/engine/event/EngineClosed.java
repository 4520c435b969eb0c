// Stand-in for JxBrowser (not the library): fired when an engine has closed, after its browsers.
package com.teamdev.jxbrowser.engine.event;

public record EngineClosed() {
}
