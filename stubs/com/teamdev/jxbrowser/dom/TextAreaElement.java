// Stand-in for JxBrowser (not the library): a TEXTAREA element with a live value.
package com.teamdev.jxbrowser.dom;

public class TextAreaElement extends FormControlElement {
	private volatile String value;

	TextAreaElement(Document doc, org.jsoup.nodes.Element element) {
		super(doc, element);
	}

	// Initially the element's text.
	public String value() {
		String v = value;
		return v != null ? v : el().wholeText();
	}

	public void value(String value) {
		this.value = value;
	}
}
