// Stand-in for JxBrowser (not the library): a DOM node that takes event listeners.
package com.teamdev.jxbrowser.dom.event;

import com.teamdev.jxbrowser.event.Observer;

public interface EventTarget {
	void addEventListener(EventType type, Observer<Event> listener, boolean useCapture);

	void removeEventListener(EventType type, Observer<Event> listener, boolean useCapture);

	boolean dispatch(Event event);
}
