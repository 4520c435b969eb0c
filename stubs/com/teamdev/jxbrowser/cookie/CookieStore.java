// Stand-in for JxBrowser (not the library): an engine's cookies, kept in memory.
package com.teamdev.jxbrowser.cookie;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CookieStore {
	private final List<Cookie> cookies = new CopyOnWriteArrayList<>();

	// Stores the cookie for the URL, replacing one of the same name, domain and path; false when
	// the URL has no host or the cookie's domain is not the host's.
	public synchronized boolean put(String url, Cookie cookie) {
		String host;
		try {
			host = new URI(url).getHost();
		} catch (Exception e) {
			return false;
		}
		if (host == null)
			return false;
		String domain = cookie.domain().startsWith(".") ? cookie.domain().substring(1) : cookie.domain();
		if (domain.isEmpty())
			domain = host;
		else if (!matches(host, domain))
			return false;
		Cookie stored = new Cookie(cookie.name(), cookie.value(), domain, cookie.path().isEmpty() ? "/" : cookie.path());
		cookies.removeIf(c -> c.name().equals(stored.name()) && c.domain().equalsIgnoreCase(stored.domain()) && c.path().equals(stored.path()));
		cookies.add(stored);
		return true;
	}

	// The stand-in keeps cookies for the engine's life only: there is nothing to write.
	public void persist() {
	}

	public List<Cookie> cookies() {
		return List.copyOf(cookies);
	}

	private static boolean matches(String host, String domain) {
		return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase());
	}
}
