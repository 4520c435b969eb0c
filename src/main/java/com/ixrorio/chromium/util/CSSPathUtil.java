package com.ixrorio.chromium.util;

import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.Node;

import java.util.LinkedList;
import java.util.Optional;

/**
 * Builds a CSS selector path for an element, e.g. "html > body > div:nth-child(2) > a:nth-child(1)",
 * or from the nearest ancestor with a usable id: "div#main > a:nth-child(3)".
 */
public class CSSPathUtil {

	/** The path from the root (or from the nearest element with an id) down to element. */
	public String cssPath(Element element, boolean optimized) {
		LinkedList<String> steps = new LinkedList<String>();
		Node node = element;
		while (node instanceof Element) {
			Element current = (Element) node;
			String tag = current.nodeName().toLowerCase();
			String id = current.attributeValue("id");
			if (id != null && id.matches("[A-Za-z][\\w-]*")) {
				steps.addFirst(tag + "#" + id);
				break;
			}
			Optional<Node> parent = current.parent();
			if (!parent.isPresent() || !(parent.get() instanceof Element)) {
				steps.addFirst(tag);
				break;
			}
			int index = 0;
			for (Node sibling : parent.get().children()) {
				if (sibling instanceof Element)
					index++;
				if (sibling == current)
					break;
			}
			steps.addFirst(tag + ":nth-child(" + index + ")");
			node = parent.get();
		}
		return String.join(" > ", steps);
	}
}
