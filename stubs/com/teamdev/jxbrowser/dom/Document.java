// Stand-in for JxBrowser (not the library): a frame's DOM document, parsed by jsoup.
package com.teamdev.jxbrowser.dom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.dom.event.KeyEvent;
import com.teamdev.jxbrowser.dom.event.MouseEvent;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.ui.Point;

/**
 * Unlike a JxBrowser document, which is Chromium's live DOM of the loaded frame, this tree is
 * built once from the page's HTML text and never changes through scripts.
 */
public class Document {
	private final org.jsoup.nodes.Document jdoc;
	private final Frame frame;
	private final Map<org.jsoup.nodes.Node, Node> wrappers = new IdentityHashMap<>();

	private Document(org.jsoup.nodes.Document jdoc, Frame frame) {
		this.jdoc = jdoc;
		this.frame = frame;
	}

	// Stand-in only: builds the DOM of a page loaded into the frame.
	public static Document parse(String html, String baseUrl, Frame frame) {
		return new Document(Jsoup.parse(html, baseUrl), frame);
	}

	public Optional<Element> documentElement() {
		return Optional.ofNullable(jdoc.firstElementChild()).map(e -> (Element) wrap(e));
	}

	public List<Element> findElementsByTagName(String tagName) {
		return elements(jdoc.getElementsByTag(tagName));
	}

	public Optional<Element> findElementById(String id) {
		return Optional.ofNullable(jdoc.getElementById(id)).map(e -> (Element) wrap(e));
	}

	public String title() {
		return jdoc.title();
	}

	public Frame frame() {
		return frame;
	}

	public Event createEvent(EventType type) {
		return new Event(type);
	}

	public KeyEvent createKeyEvent(EventType type, DomKeyCode keyCode) {
		return new KeyEvent(type, keyCode);
	}

	public MouseEvent createMouseEvent(EventType type, Point clientLocation) {
		return new MouseEvent(type, clientLocation);
	}

	String baseUrl() {
		return jdoc.location();
	}

	List<Element> elements(Elements list) {
		List<Element> result = new ArrayList<>();
		for (org.jsoup.nodes.Element e : list)
			result.add((Element) wrap(e));
		return result;
	}

	// The same wrapper for the same jsoup node, the subtype chosen by tag.
	synchronized Node wrap(org.jsoup.nodes.Node n) {
		return wrappers.computeIfAbsent(n, k -> {
			if (!(k instanceof org.jsoup.nodes.Element e))
				return new Node(this, k);
			switch (e.normalName()) {
			case "input": return new InputElement(this, e);
			case "select": return new SelectElement(this, e);
			case "option": return new OptionElement(this, e);
			case "textarea": return new TextAreaElement(this, e);
			case "form": return new FormElement(this, e);
			default: return new Element(this, e);
			}
		});
	}
}
