// Stand-in for JxBrowser (not the library): DOM key codes.
package com.teamdev.jxbrowser.dom;

public enum DomKeyCode {
	TAB(9), ENTER(13), ESCAPE(27);

	private final int number;

	DomKeyCode(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}
