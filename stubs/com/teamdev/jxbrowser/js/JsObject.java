// Stand-in for JxBrowser (not the library): a JavaScript object, here a plain property map.
package com.teamdev.jxbrowser.js;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class JsObject {
	private final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<>());

	public JsObject() {
	}

	public Optional<Object> property(String name) {
		return Optional.ofNullable(properties.get(name));
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}
}
