// Stand-in for JxBrowser (not the library): a SELECT element; its value follows its options.
package com.teamdev.jxbrowser.dom;

import java.util.ArrayList;
import java.util.List;

public class SelectElement extends FormControlElement {
	SelectElement(Document doc, org.jsoup.nodes.Element element) {
		super(doc, element);
	}

	public boolean isMultiple() {
		return el().hasAttr("multiple");
	}

	public List<OptionElement> options() {
		List<OptionElement> list = new ArrayList<>();
		for (Element e : findElementsByTagName("option"))
			list.add((OptionElement) e);
		return list;
	}

	// The first selected option's value; a single select without one shows its first option.
	public String value() {
		List<OptionElement> options = options();
		for (OptionElement o : options)
			if (o.isSelected())
				return o.optionValue();
		return !isMultiple() && !options.isEmpty() ? options.get(0).optionValue() : "";
	}

	// Selects the first option with this value, unselecting the rest.
	public void value(String value) {
		boolean found = false;
		for (OptionElement o : options()) {
			if (!found && o.optionValue().equals(value)) {
				found = true;
				o.select();
			} else {
				o.unselect();
			}
		}
	}
}
