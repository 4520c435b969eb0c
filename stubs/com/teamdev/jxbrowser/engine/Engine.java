// Stand-in for JxBrowser (not the library): the engine whose browsers share network, cookies and proxy.
package com.teamdev.jxbrowser.engine;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.internal.Handlers;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.proxy.Proxy;

public final class Engine {
	private static volatile boolean behindLicenceCheck;
	private final Handlers handlers = new Handlers();
	private final Network network = new Network();
	private final CookieStore cookieStore = new CookieStore();
	private final Proxy proxy = new Proxy();
	private final List<Browser> browsers = new CopyOnWriteArrayList<>();
	private final Optional<String> remoteDebuggingUrl;
	private volatile boolean closed;

	private Engine(EngineOptions options) {
		remoteDebuggingUrl = Optional.ofNullable(options.remoteDebuggingPort).map(port -> "http://localhost:" + port + "/json");
	}

	// The licence check: no key is valid here, so every engine is refused unless a test or try
	// started behind the check with startBehindLicenceCheck().
	public static Engine newInstance(EngineOptions options) {
		String key = options.licenseKey != null ? options.licenseKey : System.getProperty("jxbrowser.license.key", "(none)");
		if (!behindLicenceCheck)
			throw new IllegalStateException("Licence check failed: the licence key \"" + key + "\" is refused, no engine is created");
		return new Engine(options);
	}

	// Test-only: lets engines start in this JVM. Only tests and tries call it.
	public static void startBehindLicenceCheck() {
		behindLicenceCheck = true;
	}

	public Browser newBrowser() {
		if (closed)
			throw new IllegalStateException("The engine is closed");
		Browser browser = new Browser(this, remoteDebuggingUrl);
		browsers.add(browser);
		return browser;
	}

	public Network network() {
		return network;
	}

	public CookieStore cookieStore() {
		return cookieStore;
	}

	public Proxy proxy() {
		return proxy;
	}

	public <E> void on(Class<E> type, Observer<E> observer) {
		handlers.on(type, observer);
	}

	public boolean isClosed() {
		return closed;
	}

	// Closes every browser (BrowserClosed each), then fires EngineClosed, on the calling thread.
	public void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		for (Browser browser : browsers)
			browser.close();
		browsers.clear();
		handlers.fire(new EngineClosed());
	}
}
