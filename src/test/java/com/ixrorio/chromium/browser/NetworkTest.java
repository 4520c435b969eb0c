/*
 * Checks the recorder's network handling against the harness's local server: header rules and user
 * agent, basic server and proxy authentication, file upload copying, popup windows and WebSocket
 * callbacks. Each test starts the recorder on a profile and drives the page through DOM events or
 * direct callback calls. It then reads the outcome from the server's seen headers, from Utils
 * state, or from files written on Stop Recording. inWindows finds Swing components inside whatever
 * dialog the recorder opens.
 */
package com.ixrorio.chromium.browser;

import static org.junit.Assert.*;

import com.ixrorio.browser.Utils;
import com.ixrorio.script.elements.AbstractElement;
import com.ixrorio.script.elements.NsBrowseFile;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.net.callback.AuthenticateCallback;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class NetworkTest extends RecorderHarness {

	/**
	 * Returns the first component of the type inside any showing JDialog, or null while none is
	 * showing, so it works as a waitFor condition.
	 */
	private static <T extends java.awt.Component> T inWindows(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) {
				T t = find(w, type, c -> true);
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void headerModificationAndUserAgent() throws Exception {
		// The rule's urlPattern *page2* limits X-A to page2, so the index request must not carry
		// it, while the profile's user agent applies to every request.
		start("WebClickAndScript", "{\"userAgent\":\"UA-t4\",\"modifiedHeaderMap\":{\"X-A\":{\"urlPattern\":\"*page2*\",\"headerKey\":\"X-A\",\"headerValue\":\"v\",\"mode\":0}}}");
		// Comparisons are lower-cased because the server's header map stores names with only the
		// first letter capitalised, which is also why the user agent shows as "User-agent".
		assertFalse(seen.get("/index.html").toLowerCase().contains("x-a"));
		fire("next", EventType.CLICK);
		waitFor(() -> browser().url().endsWith("/page2.html") && !browser().navigation().isLoading());
		assertTrue(seen.get("/page2.html").toLowerCase().contains("x-a: v"));
		assertTrue(seen.get("/page2.html").contains("User-agent: UA-t4\n"));
		// The same rule is kept as a HEADER= argument in rbuHeaderSet and, after stop, written
		// into demoFlow.c.
		assertTrue(Utils.rbuHeaderSet.contains("\"HEADER=X-A:v"));
		press("Stop Recording");
		waitFor(recorder.chromeMainFrame::isBrowserDisposed);
		assertTrue(scriptFile("demoFlow.c").contains("\"HEADER=X-A:v\","));
	}

	@Test
	public void serverChallengeAsksTheUserAndProxyChallengeWithoutCredentialsFails() throws Exception {
		start("WebClickAndScript", null);
		// /auth.html answers 401 until Basic user:pass is sent, so the recorder must prompt with a
		// JOptionPane holding a password field.
		browser().navigation().loadUrl(base + "/auth.html");
		waitFor(() -> inWindows(JPasswordField.class) != null);
		SwingUtilities.invokeAndWait(() -> {
			JOptionPane pane = inWindows(JOptionPane.class);
			// JPasswordField extends JTextField, so it is excluded to reach the plain user-name
			// field.
			find(pane, JTextField.class, f -> !(f instanceof JPasswordField)).setText("user");
			find(pane, JPasswordField.class, f -> true).setText("pass");
			buttonIn(pane, "OK").doClick();
		});
		waitFor(() -> browser().title().equals("Page /auth.html"));
		assertTrue(seen.get("/auth.html").contains("Authorization: Basic"));
		// Credentials typed into the prompt are kept in Utils.setAuthentication in the form
		// AuthCredential=user:pass.
		assertEquals("AuthCredential=user:pass", Utils.setAuthentication);
		// No proxy credentials are configured here, so the server answers 407; the wait expects
		// the title to be the URL rather than the server's Denied page.
		browser().navigation().loadUrl(base + "/proxy.html");
		waitFor(() -> browser().title().equals(base + "/proxy.html") && !browser().navigation().isLoading());
	}

	/**
	 * Calls the recorder's auth handler directly with a challenge for base, built with its flag
	 * true. It collects what the handler answers: "user/password" when it authenticates, or
	 * "cancel".
	 */
	private List<String> proxyAnswer() {
		List<String> got = new ArrayList<>();
		new ChromeWebClickHttpListener(recorder.chromeMainFrame).onAuthRequired(new AuthenticateCallback.Params(base, true), new AuthenticateCallback.Action() {
			public void authenticate(String u, String p) {
				got.add(u + "/" + p);
			}

			public void cancel() {
				got.add("cancel");
			}
		});
		return got;
	}

	@Test
	public void proxyChallengeAnsweredFromConfigOrProfile() throws Exception {
		// proxySetting 1 with profile credentials pu/pp. The config is switched to cuser/cpass,
		// which is what the server wants for /proxy.html, so the first load passes with the config
		// credentials.
		writeProfile("WebClickAndScript", "{\"proxySetting\":1,\"httpServerUserName\":\"pu\",\"httpServerPassword\":\"pp\"}");
		Path config = work.resolve("etc/config.properties");
		Files.writeString(config, Files.readString(config).replace("http.authentication=NA", "http.authentication=cuser/cpass"));
		launch();
		load("/proxy.html");
		assertEquals("Page /proxy.html", browser().title());
		// With http.authentication back to NA the handler falls back to the profile's pu/pp.
		// Setting https.authentication to u/p/x then yields u/p, so only the first two
		// slash-separated parts are used.
		Files.writeString(config, Files.readString(config).replace("http.authentication=cuser/cpass", "http.authentication=NA"));
		assertEquals(List.of("pu/pp"), proxyAnswer());
		Files.writeString(config, Files.readString(config).replace("https.authentication=NA", "https.authentication=u/p/x"));
		assertEquals(List.of("u/p"), proxyAnswer());
	}

	@Test
	public void fileUploadCopiesAndRecordsTheFile() throws Exception {
		start("WebClickAndScript", null);
		File up = Files.writeString(Files.createTempDirectory("up").resolve("up.txt"), "data").toFile();
		// Clicking the file input blocks until the chooser closes, so it runs on its own daemon
		// thread while the test answers the chooser.
		Thread t = new Thread(() -> fire("file", EventType.CLICK));
		t.setDaemon(true);
		t.start();
		waitFor(() -> inWindows(JFileChooser.class) != null);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = inWindows(JFileChooser.class);
			chooser.setSelectedFile(up);
			chooser.approveSelection();
		});
		t.join(15000);
		File copy = new File(Utils.getScriptNameWithPath(), "up.txt");
		// The chosen file is copied into the script folder as up.txt. Deleting it both proves the
		// copy exists and lets the later wait see a fresh copy made on submit.
		assertTrue(copy.delete());
		AbstractElement last = Utils.clicks.get(Utils.clicks.size() - 1);
		assertTrue(last instanceof NsBrowseFile);
		// The recorded step names the copy under /home/appuser/work/<scriptName>/, not the
		// temporary path the user picked.
		assertTrue(last.toString().contains("\"value=/home/appuser/work/" + Utils.scriptName + "/up.txt\""));
		fire("sub", EventType.CLICK);
		waitFor(copy::exists);
	}

	@Test
	public void popupOpensInItsOwnFrameAndRecords() throws Exception {
		start("WebClickAndScript", null);
		fire("pop", EventType.CLICK);
		// The _blank link opens a new frame and browser, tracked in ChromeMainFrame's static
		// lists.
		waitFor(() -> !ChromeMainFrame.popUpFrameList.isEmpty() && !ChromeMainFrame.popUpBrowserList.isEmpty());
		Browser popup = ChromeMainFrame.popUpBrowserList.get(0);
		assertTrue(ChromeMainFrame.popUpFrameList.get(0).isShowing());
		waitFor(() -> popup.url().endsWith("/page2.html") && !popup.navigation().isLoading());
		// The click is redispatched on every poll because the popup's listeners may not be
		// attached yet. The wait ends once a step with id p and a page2 href is recorded.
		waitFor(() -> {
			popup.mainFrame().get().document().get().findElementById("p").get()
					.dispatch(popup.mainFrame().get().document().get().createMouseEvent(EventType.CLICK, com.teamdev.jxbrowser.ui.Point.of(1, 1)));
			return Utils.clicks.stream().anyMatch(c -> "p".equals(c.getId()) && c.getHref().endsWith("/page2.html"));
		});
	}

	@Test
	public void webSocketEventsBecomeTrackers() throws Exception {
		start("WebClickAndScript", null);
		// The page exposes window.websocketCallback as a Java object. The test builds JS objects
		// standing for the socket and its close event, and calls the callbacks in open, send,
		// message, close order.
		JsObject window = (JsObject) browser().mainFrame().get().executeJavaScript("window");
		ChromeWebSocketCallback cb = (ChromeWebSocketCallback) window.property("websocketCallback").get();
		JsObject socket = new JsObject(), close = new JsObject();
		socket.putProperty("url", "ws://127.0.0.1:1/s");
		close.putProperty("currentTarget", socket);
		// JS numbers arrive as doubles; 1000.0 is written as closeCode=1000.
		close.putProperty("code", 1000.0);
		close.putProperty("reason", "");
		cb.onOpen(socket);
		cb.onSend(socket, "hi\n");
		cb.onMessage(socket, "yo");
		cb.onClose(close);
		press("Stop Recording");
		// Only one socket is opened, so the single value in webSocketUrlIdMap is the id the
		// recorder gave its URL.
		String id = " id=" + Utils.webSocketUrlIdMap.values().iterator().next();
		// Expected in order: open as apiType 0, send as 1 with its newline escaped as \n, message
		// as 2, and close as 4 with the empty reason written as ANY.
		assertInOrder(scriptFile("UrlInfoListDetail.txt"), "Page=index\n", "ws://127.0.0.1:1/s main=false websocketApiType=0" + id,
				"websocketApiType=1" + id + " msgDataType=0 msg=hi\\n", "websocketApiType=2" + id + " msgDataType=0 msg=yo",
				"websocketApiType=4" + id + " msgDataType=0 msg= closeCode=1000 closeReason=ANY\n");
	}
}
