// Stand-in for JxBrowser (not the library): the DOM event types the recorder listens to.
package com.teamdev.jxbrowser.dom.event;

public enum EventType {
	CLICK("click"), CHANGE("change"), FOCUS("focus"), KEY_DOWN("keydown"), MOUSE_DOWN("mousedown"), MOUSE_OVER("mouseover"), MOUSE_OUT("mouseout"),
	SUBMIT("submit");

	private final String value;

	EventType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
