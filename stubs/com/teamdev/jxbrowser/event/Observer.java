// Stand-in for JxBrowser (not the library): receives the events it is registered for.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<T> {
	void on(T event);
}
