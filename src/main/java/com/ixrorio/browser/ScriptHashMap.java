package com.ixrorio.browser;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives each page visit its page name: the URL's base name (as for step names), made unique with
 * a suffix _1, _2..., so a URL visited again is a page of its own.
 */
public class ScriptHashMap {

	private final Set<String> names = new HashSet<String>();

	public synchronized String getPageFromURL(String url) {
		return Utils.uniqueName(Utils.baseName(url), names);
	}
}
