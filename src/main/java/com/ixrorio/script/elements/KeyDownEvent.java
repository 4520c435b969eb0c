package com.ixrorio.script.elements;

/**
 * A recorded Enter key pressed in an input; its value is the key code.
 */
public class KeyDownEvent extends AbstractElement {

	public KeyDownEvent() {
		setType("KEYDOWN");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "value", value);
	}

	@Override
	public String getSimpleName() {
		return NS_KEY_EVENT;
	}
}
