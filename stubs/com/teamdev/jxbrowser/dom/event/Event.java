// Stand-in for JxBrowser (not the library): a DOM event; made by the Document's factories.
package com.teamdev.jxbrowser.dom.event;

import java.util.Optional;

public class Event {
	private final EventType type;
	private volatile EventTarget target;
	private volatile EventTarget currentTarget;

	public Event(EventType type) {
		this.type = type;
	}

	public EventType type() {
		return type;
	}

	public Optional<EventTarget> target() {
		return Optional.ofNullable(target);
	}

	public Optional<EventTarget> currentTarget() {
		return Optional.ofNullable(currentTarget);
	}

	// Stand-in only: set by Element.dispatch while the event travels.
	public void setTargets(EventTarget target, EventTarget currentTarget) {
		this.target = target;
		this.currentTarget = currentTarget;
	}
}
