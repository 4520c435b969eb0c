// Stand-in for JxBrowser (not the library): an INPUT element with a live value.
package com.teamdev.jxbrowser.dom;

import java.nio.file.Path;
import java.util.List;

public class InputElement extends FormControlElement {
	private volatile String value;
	// Files chosen through the file dialog (type=file), sent on submit.
	volatile List<Path> files = List.of();

	InputElement(Document doc, org.jsoup.nodes.Element element) {
		super(doc, element);
	}

	// Initially the value attribute ("on" for a checkbox/radio without one).
	public String value() {
		String v = value;
		if (v != null)
			return v;
		String type = attributeValue("type").toLowerCase();
		boolean checkable = type.equals("checkbox") || type.equals("radio");
		return checkable && !el().hasAttr("value") ? "on" : attributeValue("value");
	}

	public void value(String value) {
		this.value = value;
	}
}
