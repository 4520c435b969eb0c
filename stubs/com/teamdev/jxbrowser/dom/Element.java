// Stand-in for JxBrowser (not the library): a DOM element with listeners, dispatch and the few
// default actions that recording depends on (link click, file input click, form submit), and the
// status text of a link under the pointer.
package com.teamdev.jxbrowser.dom;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsoup.nodes.Attribute;

import com.teamdev.jxbrowser.browser.event.StatusChanged;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventTarget;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;

public class Element extends Node implements EventTarget {
	private record Listener(EventType type, Observer<Event> observer, boolean capture) {
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	Element(Document doc, org.jsoup.nodes.Element element) {
		super(doc, element);
	}

	org.jsoup.nodes.Element el() {
		return (org.jsoup.nodes.Element) node;
	}

	public String attributeValue(String name) {
		return el().attr(name);
	}

	public Map<String, String> attributes() {
		Map<String, String> map = new LinkedHashMap<>();
		for (Attribute a : el().attributes())
			map.put(a.getKey(), a.getValue());
		return map;
	}

	// Descendants only, as in the DOM.
	public List<Element> findElementsByTagName(String tagName) {
		List<Element> list = doc.elements(el().getElementsByTag(tagName));
		list.remove(this);
		return list;
	}

	public String innerText() {
		return el().text();
	}

	@Override
	public void addEventListener(EventType type, Observer<Event> listener, boolean useCapture) {
		Listener l = new Listener(type, listener, useCapture);
		if (!listeners.contains(l))
			listeners.add(l);
	}

	@Override
	public void removeEventListener(EventType type, Observer<Event> listener, boolean useCapture) {
		listeners.remove(new Listener(type, listener, useCapture));
	}

	// Capture listeners from the root element down, the target's own, then bubbling up; then the default action.
	@Override
	public boolean dispatch(Event event) {
		List<Element> path = new ArrayList<>();
		for (org.jsoup.nodes.Element p : el().parents())
			path.add((Element) doc.wrap(p));
		Collections.reverse(path);
		for (Element e : path)
			e.fire(event, this, Boolean.TRUE);
		fire(event, this, null);
		for (int i = path.size() - 1; i >= 0; i--)
			path.get(i).fire(event, this, Boolean.FALSE);
		event.setTargets(this, null);
		defaultAction(event);
		return true;
	}

	private void fire(Event event, Element target, Boolean capture) {
		for (Listener l : listeners) {
			if (l.type() != event.type() || (capture != null && l.capture() != capture))
				continue;
			event.setTargets(target, this);
			try {
				l.observer().on(event);
			} catch (RuntimeException e) {
				// as in a browser, a failing listener does not stop the others
				e.printStackTrace();
			}
		}
	}

	private void defaultAction(Event event) {
		Frame frame = doc.frame();
		if (frame == null)
			return;
		if (event.type() == EventType.SUBMIT && this instanceof FormElement form) {
			form.submit(frame);
			return;
		}
		if (event.type() == EventType.MOUSE_OVER || event.type() == EventType.MOUSE_OUT) {
			// The status text shows the link under the pointer, and is cleared when it leaves.
			org.jsoup.nodes.Element link = el().closest("a[href]");
			if (link != null)
				frame.browser().fire(new StatusChanged(event.type() == EventType.MOUSE_OVER ? link.absUrl("href") : ""));
			return;
		}
		if (event.type() != EventType.CLICK)
			return;
		String name = el().normalName(), type = attributeValue("type").toLowerCase();
		if (this instanceof InputElement input && type.equals("file")) {
			List<String> accept = new ArrayList<>();
			for (String a : attributeValue("accept").split(","))
				if (!a.isBlank())
					accept.add(a.trim());
			List<Path> files = frame.chooseFiles(el().hasAttr("multiple"), accept);
			input.files = files == null ? List.of() : files;
			return;
		}
		org.jsoup.nodes.Element form = el().closest("form");
		boolean submitter = name.equals("button") ? type.isEmpty() || type.equals("submit")
				: name.equals("input") && (type.equals("submit") || type.equals("image"));
		if (submitter && form != null) {
			FormElement f = (FormElement) doc.wrap(form);
			f.submitter = this;
			try {
				f.dispatch(doc.createEvent(EventType.SUBMIT));
			} finally {
				f.submitter = null;
			}
			return;
		}
		org.jsoup.nodes.Element link = el().closest("a[href]");
		if (link != null)
			frame.navigateFromPage(link.absUrl("href"), link.attr("target"));
	}
}
