/*
 * End-to-end tests of the recorder's browser window, run through helpers inherited from
 * RecorderHarness. Each test starts a recording with start, drives the Swing frame with find and
 * press or page elements with fire, and polls with waitFor because loading and UI updates are
 * asynchronous. The tests then check the browser's state, the steps recorded in Utils.clicks, the
 * requests the test server saw, and the script files written when the window closes. closeWindow
 * and idleAt hold the two shared sequences.
 */
package com.ixrorio.chromium.browser;

import static org.junit.Assert.*;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.tabbedFactory.ChromeToolBar;
import com.teamdev.jxbrowser.dom.event.EventType;

import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WindowBrowseTest extends RecorderHarness {

	@Test
	public void mainOpensTheWindowOnTheProfileUrl() throws Exception {
		start("WebClickAndScript", null);
		ChromeMainFrame frame = recorder.chromeMainFrame;
		assertEquals("Ixrorio Browser - default/scripts/demo/demoScript/demoFlow", frame.getTitle());
		// The tab caption is filled in from the page title only once loading ends, so it is polled
		// and not read at once.
		waitFor(() -> "Home Page".equals(find(frame.tabCaption, JLabel.class, l -> true).getText()));
		// Each tooltip is also the assertion message, so a failure names the button that is
		// missing.
		for (String tip : new String[] { "Backward Button", "Forward Button", "Refresh Button", "Stop Button", "zoomIn Button", "zoomOut Button",
				"Add Transaction", "Modify Headers", "Stop Recording", "Cancel Recording", "Pause Recording", "Resume Recording", "Comment Recording" })
			assertNotNull(tip, find(frame, JButton.class, b -> tip.equals(b.getToolTipText())));
		waitFor(() -> (base + "/index.html").equals(frame.tabContent.toolBar.addressBar.getText()));
		assertNotNull(find(frame, JMenuBar.class, m -> true));
		assertNotNull(find(frame, JProgressBar.class, p -> true));
		// The server's record of the start page's request must carry sessionId=abc123.
		assertTrue(seen.get("/index.html").contains("sessionId=abc123"));
		// Loading the start page is itself recorded as the first step, Home.
		assertEquals("Home", Utils.clicks.get(0).getUserAction());
		press("Pause Recording");
		// The Pause button stays enabled after it has been pressed once.
		assertTrue(find(frame, JButton.class, b -> "Pause Recording".equals(b.getToolTipText())).isEnabled());
	}

	@Test
	public void browseButtonsNavigateAndRecordBrowserSteps() throws Exception {
		start("WebClickAndScript", null);
		JTextField bar = recorder.chromeMainFrame.tabContent.toolBar.addressBar;
		// The text is set and the action event posted on the event thread, as typing an address
		// and pressing Enter would do.
		SwingUtilities.invokeAndWait(() -> {
			bar.setText(base + "/page2.html");
			bar.postActionEvent();
		});
		waitFor(() -> idleAt("/page2.html"));
		press("Backward Button");
		waitFor(() -> idleAt("/index.html"));
		press("Forward Button");
		waitFor(() -> idleAt("/page2.html"));
		// Dropping the entry lets the next wait prove that Refresh sent a new request and did not
		// just reuse the page already loaded.
		seen.remove("/page2.html");
		press("Refresh Button");
		waitFor(() -> seen.containsKey("/page2.html") && idleAt("/page2.html"));
		// arrived tells the test the server has the request, and gate holds the response open so
		// the load stays in progress until Stop; the 30-second limit frees the handler if the test
		// fails first.
		CountDownLatch arrived = new CountDownLatch(1), gate = new CountDownLatch(1);
		server.createContext("/slow", ex -> {
			arrived.countDown();
			try {
				gate.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		SwingUtilities.invokeAndWait(() -> {
			bar.setText(base + "/slow");
			bar.postActionEvent();
		});
		// The load must really be in progress, or Stop would have nothing to cancel.
		assertTrue(arrived.await(15, TimeUnit.SECONDS) && browser().navigation().isLoading());
		press("Stop Button");
		// After Stop the browser settles back on the page shown before the slow load.
		waitFor(() -> idleAt("/page2.html"));
		gate.countDown();
		// Typed addresses add no step, so the list holds Home and then one entry per button, in
		// the order pressed.
		assertEquals("[Home, Back, Forward, Refresh, Stop]", Utils.clicks.stream().map(c -> c.getUserAction()).collect(Collectors.toList()).toString());
		press("zoomIn Button");
		// From level 0, one zoom-in gives 0.5; two zoom-outs then give 0.5 - 1.0 = -0.5, so each
		// press moves the level by 0.5.
		assertEquals(0.5, browser().zoom().level().value(), 0);
		press("zoomOut Button");
		press("zoomOut Button");
		assertEquals(-0.5, browser().zoom().level().value(), 0);
	}

	@Test
	public void statusBarShowsTheLinkUnderThePointer() throws Exception {
		start("WebClickAndScript", null);
		fire("next", EventType.MOUSE_OVER);
		waitFor(() -> find(recorder.chromeMainFrame, JLabel.class, l -> (base + "/page2.html").equals(l.getText())) != null);
		// The label is kept so the check after MOUSE_OUT is made on this same label.
		JLabel status = find(recorder.chromeMainFrame, JLabel.class, l -> (base + "/page2.html").equals(l.getText()));
		fire("next", EventType.MOUSE_OUT);
		waitFor(() -> status.getText().isEmpty());
	}

	@Test
	public void devToolsButtonLoadsTheDebuggingUrl() throws Exception {
		start("WebClickAndScript", "{\"enableDevTool\":true}");
		press("DevTools");
		assertTrue(ChromeToolBar.debuggingFrame.isShowing());
		String url = browser().devTools().remoteDebuggingUrl().get();
		// The debugging page loads asynchronously, so its URL is polled until it matches the
		// engine's remote debugging URL.
		waitFor(() -> url.equals(ChromeToolBar.devToolsBrowser.url()));
	}

	@Test
	public void closingTheWindowGeneratesTheScripts() throws Exception {
		start("WebClickAndScript", null);
		ChromeMainFrame frame = closeWindow();
		assertTrue(browser().isClosed());
		assertFalse(frame.isDisplayable());
		assertTrue(scriptFile("demoFlow.c").contains("\"action=Home\""));
		// (?s) lets . match line breaks, so the pattern rejects a Stop= line ending in 1970
		// anywhere in the file.
		assertFalse(scriptFile("EventDetail.txt").matches("(?s).*Stop=[^\n]* 1970\n.*"));
	}

	@Test
	public void closingTheWindowEndsAnRdtRecordingWithItsScripts() throws Exception {
		start("RealDeviceTesting(RDT)", null);
		// In RDT mode the click on sp must appear in the script as an ns_rdt_click on index_1,
		// written out when the window closes.
		fire("sp", EventType.CLICK);
		closeWindow();
		assertTrue(scriptFile("demoFlow.c").contains("ns_rdt_click(\"index_1\""));
	}

	private ChromeMainFrame closeWindow() throws Exception {
		ChromeMainFrame frame = recorder.chromeMainFrame;
		// invokeAndWait returns only after the frame's own closing handling has run, so the
		// callers' assertions can see its effects.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		return frame;
	}

	private boolean idleAt(String path) {
		// Both conditions are needed, because the URL can already match while the load is still
		// running.
		return !browser().navigation().isLoading() && browser().url().equals(base + path);
	}
}
