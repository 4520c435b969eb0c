// Stand-in for JxBrowser (not the library): a browser's navigation: loads pages into the main frame,
// fires the navigation events in order and keeps the history.
package com.teamdev.jxbrowser.navigation;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.nodes.Entities;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectCssCallback;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Handlers;
import com.teamdev.jxbrowser.navigation.Loader.Page;
import com.teamdev.jxbrowser.navigation.Loader.Request;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.UploadData;

public final class Navigation extends Handlers {
	private final Browser browser;
	// loadUrl's loads run one after another on this thread, which ends when idle
	private final ThreadPoolExecutor thread = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
		Thread t = new Thread(r, "Stand-in navigation");
		t.setDaemon(true);
		return t;
	});
	private final AtomicInteger loading = new AtomicInteger();
	private final List<Request> history = new ArrayList<>();
	private int index = -1;
	private volatile Loader current;

	// Stand-in internal: made by its Browser.
	public Navigation(Browser browser) {
		this.browser = browser;
		thread.allowCoreThreadTimeOut(true);
	}

	public Browser browser() {
		return browser;
	}

	public void loadUrl(String url) {
		start(new Request(url, "GET", null, null, null), -1, false);
	}

	public void loadUrlAndWait(String url) {
		start(new Request(url, "GET", null, null, null), -1, true);
	}

	// Stand-in internal: a form's POST, from Frame.submitForm.
	public void loadPost(String url, String contentType, byte[] body, UploadData uploadData) {
		start(new Request(url, "POST", contentType, body, uploadData), -1, false);
	}

	public synchronized boolean canGoBack() {
		return index > 0;
	}

	public synchronized boolean canGoForward() {
		return index < history.size() - 1;
	}

	public synchronized void goBack() {
		if (canGoBack())
			start(history.get(index - 1), index - 1, false);
	}

	public synchronized void goForward() {
		if (canGoForward())
			start(history.get(index + 1), index + 1, false);
	}

	public synchronized void reload() {
		if (index >= 0)
			start(history.get(index), index, false);
	}

	// Stops the load in progress: it ends with FrameLoadFailed and keeps the page shown.
	public void stop() {
		Loader loader = current;
		if (loader != null)
			loader.stop();
	}

	public boolean isLoading() {
		return loading.get() > 0;
	}

	// entry: the history entry the load goes to (back, forward, reload), or -1 for a new one.
	private void start(Request request, int entry, boolean wait) {
		loading.incrementAndGet();
		Runnable load = () -> {
			try {
				load(request, entry);
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				loading.decrementAndGet();
			}
		};
		if (!wait) {
			thread.execute(load);
		} else if (EventQueue.isDispatchThread()) {
			// The Swing thread waits as a modal dialog does, still handling events (e.g. a dialog
			// that answers AuthenticateCallback).
			SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			thread.execute(() -> {
				try {
					load.run();
				} finally {
					EventQueue.invokeLater(loop::exit);
				}
			});
			loop.enter();
		} else {
			load.run();
		}
	}

	private void load(Request request, int entry) {
		Frame frame = browser.mainFrame().orElse(null);
		if (frame == null)
			return;
		if (request.url().startsWith("javascript:"))
			return; // there is no script engine
		String url = request.url().contains("://") || request.url().startsWith("about:") ? request.url() : "http://" + request.url();
		request = new Request(url, request.method(), request.contentType(), request.body(), request.upload());
		StartNavigationCallback start = callback(StartNavigationCallback.class);
		if (start != null && start.on(new StartNavigationCallback.Params(url, true)).ignored())
			return;
		// Only the fragment changes: the document stays.
		boolean sameDocument = request.body() == null && url.contains("#") && url.replaceAll("#.*", "").equals(browser.url().replaceAll("#.*", ""));
		fire(new NavigationStarted(url, sameDocument, true, this));
		if (sameDocument) {
			show(frame, frame.document().get(), url, browser.title(), request, entry);
			fire(new NavigationFinished(url, frame, false, this));
			return;
		}
		Loader loader = new Loader(browser, request);
		current = loader;
		Page page = null;
		Exception failure = null;
		try {
			page = loader.fetch();
		} catch (Exception e) {
			failure = e;
		} finally {
			if (current == loader)
				current = null;
		}
		if (browser.isClosed())
			return;
		if (failure != null) {
			if (!loader.stopped()) {
				String text = Entities.escape(url) + "<p>" + Entities.escape(String.valueOf(failure));
				show(frame, Document.parse("<html><head><title>" + Entities.escape(url) + "</title></head><body><h1>This page can't be loaded</h1><p>" + text
						+ "</body></html>", url, frame), url, url, request, entry);
			}
			fire(new FrameLoadFailed(frame, url));
			fire(new NavigationFinished(url, frame, !loader.stopped(), this));
			return;
		}
		Document document = Document.parse(page.html(), page.url(), frame);
		show(frame, document, page.url(), document.title().isEmpty() ? page.url() : document.title(), request, entry);
		InjectJsCallback injectJs = browser.callback(InjectJsCallback.class);
		if (injectJs != null)
			injectJs.on(new InjectJsCallback.Params(frame));
		// The stand-in draws the page's text only, so an injected style sheet changes nothing shown.
		InjectCssCallback injectCss = browser.callback(InjectCssCallback.class);
		if (injectCss != null)
			injectCss.on(new InjectCssCallback.Params(frame));
		fire(new FrameDocumentLoadFinished(frame, this));
		fire(new FrameLoadFinished(frame, page.url()));
		fire(new NavigationFinished(page.url(), frame, false, this));
	}

	// Shows the document: the frame's document, the history entry, the browser's URL and title.
	private void show(Frame frame, Document document, String url, String title, Request request, int entry) {
		if (frame.document().get() != document)
			frame.document(document);
		synchronized (this) {
			Request kept = url.equals(request.url()) ? request : new Request(url, "GET", null, null, null);
			if (entry >= 0 && entry < history.size()) {
				index = entry;
				history.set(entry, kept);
			} else {
				history.subList(index + 1, history.size()).clear();
				history.add(kept);
				index = history.size() - 1;
			}
		}
		browser.committed(url, title);
		browser.fire(new TitleChanged(browser, title));
	}
}
