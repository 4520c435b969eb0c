package com.ixrorio.browser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gives each distinct URL its page name: the URL's base name (as for step names), made unique with
 * a suffix _1, _2... The same URL always gets the same name.
 */
public class ScriptHashMap {

	private final Map<String, String> pageByUrl = new HashMap<String, String>();
	private final Set<String> names = new HashSet<String>();

	public synchronized String getPageFromURL(String url) {
		String page = pageByUrl.get(url);
		if (page == null) {
			page = Utils.uniqueName(Utils.baseName(url), names);
			pageByUrl.put(url, page);
		}
		return page;
	}
}
