/*
 * Shared base for the recorder tests: a local HttpServer serves the fixed index page and echo
 * pages, and each test writes a work folder and profile, launches the recorder and drives it
 * through helpers. writeProfile, or start, must run before launch, since launch relies on the work
 * path property and the profile it set. drain must follow navigation so listeners are attached
 * before events fire. server, base and seen are static and shared by every subclass, while
 * recorder, work and the dialog thread are per test and torn down in closeRecorder. find searches
 * Swing trees depth-first for all subclasses.
 */
package com.ixrorio.chromium.browser;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixrorio.browser.Utils;
import com.sun.net.httpserver.HttpServer;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.ui.Point;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * Runs the recorder as its main() does, behind the licence check, on a profile that points at
 * pages served from 127.0.0.1, and plays the user: toolbar buttons, dialogs and DOM events.
 */
public abstract class RecorderHarness {

	/**
	 * Created once per JVM and reused by every subclass.
	 */
	static HttpServer server;
	static String base;
	/** Request headers seen by the server, by path. */
	static Map<String, String> seen = new ConcurrentHashMap<>();
	/**
	 * Defines every element id the tests fire at; only /index.html serves it, and other paths get
	 * an echo page.
	 */
	static final String INDEX = "<html><head><title>Home Page</title></head><body>"
			+ "<a id='next' href='/page2.html'>Next</a> <img id='logo' alt='Logo' src='x.png'>"
			+ "<span id='sp' class='c'>Span</span><button id='bt'>Press</button><div id='dv'>Div</div>"
			+ "<map name='m'><area id='ar' alt='Area' href='/page2.html'></map>"
			+ "<svg id='sv'><circle id='ci'></circle></svg>"
			+ "<form id='f' action='/page2.html' method='post' enctype='multipart/form-data'>"
			+ "<input id='name' name='user' type='text'><input id='pw' name='pw' type='password'>"
			+ "<input id='ra' type='radio' name='r' value='r1'><input id='cb' type='checkbox' name='c' value='c1' autocomplete='off'>"
			+ "<input id='rs' type='reset'><input id='ib' type='button' value='Go'><input id='im' type='image' alt='Img'>"
			+ "<select id='s1' name='s1'><option value='a'>A</option><option value='b'>B</option></select>"
			+ "<select id='s2' name='s2' multiple><option>X,1</option><option>Y</option></select>"
			+ "<textarea id='ta' name='ta'>t</textarea><input id='file' type='file' name='up'>"
			+ "<input id='sub' type='submit' value='Send'></form>"
			+ "<a id='pop' href='/page2.html' target='_blank'>Popup</a></body></html>";

	protected Path work;
	protected NSChromeBrowser recorder;
	/**
	 * Value set on each answered JOptionPane.
	 */
	protected volatile int dialogAnswer = JOptionPane.YES_OPTION;
	/**
	 * Text put into input dialogs; tests set it before triggering the dialog.
	 */
	protected volatile String dialogInput = "";
	private Thread dialogAnswerer;

	@BeforeClass
	public static void serve() throws Exception {
		Engine.startBehindLicenceCheck();
		// serve runs before each test class; the early return skips creating a second server,
		// while the Engine call is still made every time.
		if (server != null)
			return;
		// Port 0 binds a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			StringBuilder headers = new StringBuilder();
			// Headers become lines of "Name: v1,v2", stored under the path and replacing the
			// previous request's entry for that path.
			exchange.getRequestHeaders().forEach((k, v) -> headers.append(k).append(": ").append(String.join(",", v)).append("\n"));
			seen.put(path, headers.toString());
			// The request body is read fully before replying, as for the multipart form post.
			exchange.getRequestBody().readAllBytes();
			boolean proxy = path.equals("/proxy.html");
			String auth = exchange.getRequestHeaders().getFirst(proxy ? "Proxy-Authorization" : "Authorization");
			int code = 200;
			// /auth.html needs Authorization Basic user:pass and /proxy.html needs
			// Proxy-Authorization Basic cuser:cpass; anything else gets a Basic challenge with 401
			// or 407.
			if ((proxy || path.equals("/auth.html")) && !("Basic " + Base64.getEncoder().encodeToString((proxy ? "cuser:cpass" : "user:pass").getBytes())).equals(auth)) {
				exchange.getResponseHeaders().add(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"r\"");
				code = proxy ? 407 : 401;
			}
			// The echo page's title is "Page <path>" on 200, otherwise "Denied". Its p#p holds the
			// path and a pre holds the headers, so tests can click p on any non-index page.
			String body = path.equals("/index.html") ? INDEX
					: "<html><head><title>" + (code == 200 ? "Page " + path : "Denied") + "</title></head><body><p id='p'>" + path + "</p><pre>" + headers + "</pre></body></html>";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// Content length is the exact UTF-8 byte count of the body.
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Writes a profile for the protocol (with extra settings as JSON) and starts main() on it. */
	protected NSChromeBrowser start(String protocol, String extraJson) throws Exception {
		writeProfile(protocol, extraJson);
		return launch();
	}

	/** Starts main() on the profile written before. */
	protected NSChromeBrowser launch() throws Exception {
		NSChromeBrowser.main(new String[] { "test", "tester" });
		// main() stores the recorder in Utils, where it is read back.
		recorder = Utils.getNsChromeBrowser();
		waitFor(() -> !browser().navigation().isLoading() && browser().url().endsWith("/index.html"));
		drain();
		return recorder;
	}

	/** A work folder with profile "test" for the protocol on the served index page; dialogs get answered. */
	protected void writeProfile(String protocol, String extraJson) throws Exception {
		// Each call gets a fresh temp folder copied from stubs/workpath. cavisson.prof is the
		// base, with url and protocol overridden, and the result is saved as test.prof to match
		// the "test" argument to main().
		work = Files.createTempDirectory("ixrorio-work");
		FileUtils.copyDirectory(new File("stubs/workpath"), work.toFile());
		Path prof = work.resolve(".recordProfile/cavisson.prof");
		JsonObject json = new Gson().fromJson(Files.readString(prof), JsonObject.class);
		json.addProperty("url", base + "/index.html");
		json.addProperty("protocol", protocol);
		// Extra keys act at top level only, each replacing the base key of the same name; e.g.
		// {"addTransaction":true} adds or overwrites addTransaction.
		new Gson().fromJson(extraJson == null ? "{}" : extraJson, JsonObject.class).entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
		Files.writeString(work.resolve(".recordProfile/test.prof"), json.toString());
		System.setProperty("ixrorio.workPath", work.toString());
		answerDialogs();
	}

	/** Answers every JOptionPane that shows up with dialogAnswer, as a user would. */
	private void answerDialogs() {
		dialogAnswerer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows())
							if (window instanceof JDialog && window.isShowing()) {
								// Panes whose message is a Component, such as the credentials
								// prompt, are skipped so the test can fill them itself.
								JOptionPane pane = find(window, JOptionPane.class, p -> !(p.getMessage() instanceof Component));
								if (pane != null) {
									if (pane.getWantsInput())
										pane.setInputValue(dialogInput);
									// Setting the value ends the pane's wait for an answer, and
									// dispose removes the window.
									pane.setValue(dialogAnswer);
									window.dispose();
								}
							}
					});
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
				}
			}
		});
		dialogAnswerer.setDaemon(true);
		dialogAnswerer.start();
	}

	@After
	public void closeRecorder() throws Exception {
		if (dialogAnswerer != null)
			dialogAnswerer.interrupt();
		if (recorder != null && recorder.chromeMainFrame != null) {
			// Every window is disposed so the next test starts with none showing, because several
			// helpers scan Window.getWindows(). The formatter lists are static and are cleared for
			// the next main().
			Utils.RECORDER_STATE = 1;
			recorder.chromeMainFrame.getEngine().close();
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
		}
		NSChromeBrowser.formatters.clear();
		NSChromeBrowser.rdtFormatters.clear();
	}

	protected Browser browser() {
		return recorder.chromeMainFrame.getBrowserInstance();
	}

	/** Waits until the listener set-up queued on the recorder's single worker thread has run. */
	protected void drain() throws Exception {
		// Submits a no-op and blocks on it; the worker runs tasks in order, so everything queued
		// earlier has finished when get() returns.
		recorder.chromeMainFrame.browserExecutor.submit(() -> null).get();
	}

	protected Element element(String id) {
		return browser().mainFrame().get().document().get().findElementById(id).get();
	}

	protected void fire(String id, EventType type) {
		Element element = element(id);
		// Click and mouse-down events are mouse events at (12,7), the point the svg test expects
		// back; other types are plain events.
		element.dispatch(type == EventType.CLICK || type == EventType.MOUSE_DOWN
				? element.document().createMouseEvent(type, Point.of(12, 7))
				: element.document().createEvent(type));
	}

	/** Loads a page as the user does through the address bar, and waits until its listeners are set. */
	protected void load(String path) throws Exception {
		browser().navigation().loadUrlAndWait(base + path);
		drain();
	}

	/** Clicks the toolbar button with this tool tip on the event thread. */
	protected void press(String toolTip) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(recorder.chromeMainFrame, JButton.class, b -> toolTip.equals(b.getToolTipText())).doClick());
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 15 s; an exception from the condition propagates at once.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	protected String scriptFile(String name) throws Exception {
		File file = new File(Utils.getScriptNameWithPath(), name);
		// Files written on stop may appear later, so the read waits for the file to exist.
		waitFor(file::exists);
		return Files.readString(file.toPath());
	}

	/** Each part is found in text after the one before it. */
	protected static void assertInOrder(String text, String... parts) {
		// Each search starts one past the previous match's start, not its end; e.g. in "ab", parts
		// "ab" then "b" pass, found at 0 and 1.
		int at = -1;
		for (String part : parts) {
			at = text.indexOf(part, at + 1);
			assertTrue(part + " in order in\n" + text, at >= 0);
		}
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test((T) root))
			return (T) root;
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * First button under root whose text equals text exactly.
	 */
	protected static AbstractButton buttonIn(Component root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}
}
