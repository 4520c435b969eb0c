// Stand-in for JxBrowser (not the library): the element kinds with a live value (input, select, textarea).
package com.teamdev.jxbrowser.dom;

public abstract class FormControlElement extends Element {
	FormControlElement(Document doc, org.jsoup.nodes.Element element) {
		super(doc, element);
	}

	public abstract String value();
}
