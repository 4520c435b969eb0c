// Stand-in for JxBrowser (not the library): a mouse DOM event.
package com.teamdev.jxbrowser.dom.event;

import com.teamdev.jxbrowser.ui.Point;

public class MouseEvent extends Event {
	private final Point clientLocation;

	public MouseEvent(EventType type, Point clientLocation) {
		super(type);
		this.clientLocation = clientLocation;
	}

	public Point clientLocation() {
		return clientLocation;
	}
}
