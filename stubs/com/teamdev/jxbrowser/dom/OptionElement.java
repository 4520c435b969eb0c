// Stand-in for JxBrowser (not the library): an OPTION element with a live selected state.
package com.teamdev.jxbrowser.dom;

public class OptionElement extends Element {
	private volatile Boolean selected;

	OptionElement(Document doc, org.jsoup.nodes.Element element) {
		super(doc, element);
	}

	// Initially the selected attribute.
	public boolean isSelected() {
		Boolean s = selected;
		return s != null ? s : el().hasAttr("selected");
	}

	// In a single select, selecting one option unselects the others.
	public void select() {
		org.jsoup.nodes.Element sel = el().closest("select");
		if (sel != null && !sel.hasAttr("multiple"))
			for (OptionElement o : ((SelectElement) doc.wrap(sel)).options())
				o.selected = false;
		selected = true;
	}

	public void unselect() {
		selected = false;
	}

	// The value attribute, else the text.
	String optionValue() {
		return el().hasAttr("value") ? attributeValue("value") : innerText();
	}
}
