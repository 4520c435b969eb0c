package com.ixrorio.script.elements;

import pac1.Bean.ScriptUtilsBean;

/**
 * A recorded selection in a single or multiple select; a multiple one holds the selected texts joined by ", ".
 */
public class Select extends AbstractElement {

	public Select() {
		setType("SELECT");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "value", ScriptUtilsBean.escapeStr(value));
	}

	@Override
	public String getSimpleName() {
		return NS_LIST;
	}
}
