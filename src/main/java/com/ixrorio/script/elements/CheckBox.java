package com.ixrorio.script.elements;

import pac1.Bean.ScriptUtilsBean;

/**
 * A recorded click or change on a checkbox.
 */
public class CheckBox extends AbstractElement {

	public CheckBox() {
		setType("CHECKBOX");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "value", ScriptUtilsBean.escapeStr(value));
	}

	@Override
	public String getSimpleName() {
		return NS_CHECK_BOX;
	}
}
