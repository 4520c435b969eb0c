package com.ixrorio.script.elements;

/**
 * A recorded click on a button or an input of type button, submit or reset.
 */
public class Button extends AbstractElement {

	public Button() {
		setType("BUTTON");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "content", getContent());
	}

	@Override
	public String getSimpleName() {
		return NS_BUTTON;
	}
}
