// Stand-in for JxBrowser (not the library): a FORM element; its submit hands the fields to the frame.
package com.teamdev.jxbrowser.dom;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.teamdev.jxbrowser.frame.Frame;

public class FormElement extends Element {
	// The button or input whose click started the submit, while it runs.
	volatile Element submitter;

	FormElement(Document doc, org.jsoup.nodes.Element element) {
		super(doc, element);
	}

	// Fields {name, value} of the named controls (checkbox/radio when checked), files {name, path}.
	void submit(Frame frame) {
		List<String[]> fields = new ArrayList<>();
		List<String[]> files = new ArrayList<>();
		for (Element e : doc.elements(el().select("input, select, textarea"))) {
			String name = e.attributeValue("name"), type = e.attributeValue("type").toLowerCase();
			if (name.isEmpty() || e.el().hasAttr("disabled"))
				continue;
			if (e instanceof SelectElement s) {
				if (!s.isMultiple() && !s.options().isEmpty())
					fields.add(new String[] {name, s.value()});
				else
					for (OptionElement o : s.options())
						if (o.isSelected())
							fields.add(new String[] {name, o.optionValue()});
			} else if (e instanceof TextAreaElement t) {
				fields.add(new String[] {name, t.value()});
			} else if (e instanceof InputElement i) {
				if (type.equals("file")) {
					for (Path p : i.files)
						files.add(new String[] {name, p.toAbsolutePath().toString()});
				} else if (type.equals("checkbox") || type.equals("radio")) {
					// Only the checked attribute of the parsed HTML counts here, whereas a browser
					// submits a checkbox or radio button by its current checked state.
					if (i.el().hasAttr("checked"))
						fields.add(new String[] {name, i.value()});
				} else if (!List.of("submit", "image", "button", "reset").contains(type)) {
					fields.add(new String[] {name, i.value()});
				}
			}
		}
		Element by = submitter;
		if (by != null && !by.attributeValue("name").isEmpty())
			fields.add(new String[] {by.attributeValue("name"), by.attributeValue("value")});
		String action = el().hasAttr("action") && !attributeValue("action").isBlank() ? el().absUrl("action") : doc.baseUrl();
		String method = attributeValue("method").isEmpty() ? "GET" : attributeValue("method").toUpperCase();
		String enctype = attributeValue("enctype").isEmpty() ? "application/x-www-form-urlencoded" : attributeValue("enctype");
		frame.submitForm(action, method, enctype, fields, files);
	}
}
