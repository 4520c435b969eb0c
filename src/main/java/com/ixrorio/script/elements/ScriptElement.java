package com.ixrorio.script.elements;

import pac1.Bean.ScriptUtilsBean;

/**
 * Any other recorded element (also a mouse-down inside svg/canvas, with its click coordinates), a
 * browser step (type BROWSER: Home, Back, Forward, Refresh, Stop as the action) or a checkpoint
 * (type CHECKPOINT).
 */
public class ScriptElement extends AbstractElement {

	public static final String BROWSER = "BROWSER";
	public static final String CHECKPOINT = "CHECKPOINT";

	public ScriptElement() {
		setType("ELEMENT");
	}

	@Override
	public String toString() {
		String extra = (clickCoOrdinates == null || clickCoOrdinates.equals("")) ? "" : arg("ClickCoordinates", clickCoOrdinates);
		return flowLine(getSimpleName(), extra, "value", ScriptUtilsBean.escapeStr(value));
	}

	@Override
	public String getSimpleName() {
		if (BROWSER.equals(type))
			return NS_BROWSER;
		if (CHECKPOINT.equals(type))
			return NS_CHECK_POINT;
		return NS_ELEMENT;
	}
}
