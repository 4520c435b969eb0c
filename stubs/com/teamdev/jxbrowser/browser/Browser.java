// Stand-in for JxBrowser (not the library): a browser of an engine, with one main frame and its navigation.
package com.teamdev.jxbrowser.browser;

import java.util.Optional;

import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.devtools.DevTools;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Handlers;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.zoom.Zoom;

public final class Browser extends Handlers {
	private final Engine engine;
	private final DevTools devTools;
	private final Zoom zoom = new Zoom();
	private final Frame mainFrame;
	private final Navigation navigation;
	private volatile String url = "about:blank", title = "about:blank";
	private volatile boolean closed;

	// Stand-in internal: browsers are made by Engine.newBrowser().
	public Browser(Engine engine, Optional<String> remoteDebuggingUrl) {
		this.engine = engine;
		devTools = new DevTools(remoteDebuggingUrl);
		mainFrame = new Frame(this);
		navigation = new Navigation(this);
	}

	public Engine engine() {
		return engine;
	}

	public String url() {
		return url;
	}

	public String title() {
		return title;
	}

	public Optional<Frame> mainFrame() {
		return closed ? Optional.empty() : Optional.of(mainFrame);
	}

	public Navigation navigation() {
		return navigation;
	}

	public Zoom zoom() {
		return zoom;
	}

	public DevTools devTools() {
		return devTools;
	}

	// The stand-in's page takes the size Swing gives its BrowserView, so there is nothing to resize.
	public void resize(int width, int height) {
	}

	public boolean isClosed() {
		return closed;
	}

	// Stops the current load and fires BrowserClosed, once.
	public void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		navigation.stop();
		fire(new BrowserClosed());
	}

	// Stand-in internal: the navigation has shown a page.
	public void committed(String url, String title) {
		this.url = url;
		this.title = title;
	}
}
