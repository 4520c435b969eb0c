// Stand-in for JxBrowser (not the library): a keyboard DOM event.
package com.teamdev.jxbrowser.dom.event;

import com.teamdev.jxbrowser.dom.DomKeyCode;

public class KeyEvent extends Event {
	private final DomKeyCode keyCode;

	public KeyEvent(EventType type, DomKeyCode keyCode) {
		super(type);
		this.keyCode = keyCode;
	}

	public DomKeyCode domKeyCode() {
		return keyCode;
	}
}
