/*
 * Represents a recorded form submit as one flow line whose value argument is escaped for a string
 * literal.
 */
package com.ixrorio.script.elements;

import pac1.Bean.ScriptUtilsBean;

/**
 * A recorded form submit.
 */
public class Form extends AbstractElement {

	public Form() {
		setType("FORM");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "value", ScriptUtilsBean.escapeStr(value));
	}

	@Override
	public String getSimpleName() {
		return NS_FORM;
	}
}
