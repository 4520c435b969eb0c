// Stand-in for JxBrowser (not the library): the callbacks and event observers of a browser, navigation or network.
package com.teamdev.jxbrowser.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.teamdev.jxbrowser.event.Observer;

public class Handlers {
	private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
	private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();

	public <C> void set(Class<C> type, C callback) {
		if (callback == null)
			callbacks.remove(type);
		else
			callbacks.put(type, callback);
	}

	public <E> void on(Class<E> type, Observer<E> observer) {
		observers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(observer);
	}

	// Stand-in internal: the callback set for the type, or null.
	public <C> C callback(Class<C> type) {
		return type.cast(callbacks.get(type));
	}

	// Stand-in internal: hands the event to its observers; one that throws does not stop the others.
	@SuppressWarnings("unchecked")
	public void fire(Object event) {
		for (Observer<?> observer : observers.getOrDefault(event.getClass(), List.of())) {
			try {
				((Observer<Object>) observer).on(event);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
