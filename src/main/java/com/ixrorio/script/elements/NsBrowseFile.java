package com.ixrorio.script.elements;

import pac1.Bean.ScriptUtilsBean;

/**
 * A file input: its value is the list of files chosen for it, copied into the script folder.
 */
public class NsBrowseFile extends AbstractElement {

	public NsBrowseFile() {
		setType("FILE");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "value", ScriptUtilsBean.escapeStr(value));
	}

	@Override
	public String getSimpleName() {
		return NS_BROWSE_FILE;
	}
}
