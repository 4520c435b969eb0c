package com.ixrorio.script.elements;

/**
 * A recorded value of a text-like input (text, password, search, tel, email) or a reset input.
 */
public class EditField extends AbstractElement {

	public EditField() {
		setType("TEXT");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "value", value);
	}

	@Override
	public String getSimpleName() {
		return NS_EDIT_FIELD;
	}
}
