package com.ixrorio.script.elements;

import pac1.Bean.ScriptUtilsBean;

/**
 * A recorded click or change on a radio button.
 */
public class Radio extends AbstractElement {

	public Radio() {
		setType("RADIO");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "value", ScriptUtilsBean.escapeStr(value));
	}

	@Override
	public String getSimpleName() {
		return NS_RADIO;
	}
}
