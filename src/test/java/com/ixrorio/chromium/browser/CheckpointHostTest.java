/*
 * Drives the recorder through its checkpoint and host-toolbar paths, using the RecorderHarness
 * helpers to start it, fire DOM events and press toolbar buttons. The checkpoint test opens the
 * context menu with a right mouse press. It then calls the page's AddCheckPoint object directly
 * and checks that Utils.clicks grows by one ns_check_point step only when addCheckPoint runs. The
 * host tests start RecorderHostExample instead of main() and read its private nsBrowser field by
 * reflection into recorder. They then check toolbar enabling, comments, header rules, and that
 * cancelling an RDT recording writes no flow file.
 */
package com.ixrorio.chromium.browser;

import static org.junit.Assert.*;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.ChromeUtils;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.js.JsObject;

import host.RecorderHostExample;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CheckpointHostTest extends RecorderHarness {

	@Test
	public void rightClickOffersCheckpointAndThePageRecordsIt() throws Exception {
		start("WebClickAndScript", "{\"enableCheckPoint\":true}");
		Component view = ChromeBrowserConfigurationSettings.browserMap.get(browser());
		// The press is sent at (5,5) with the popup-trigger flag set and BUTTON3, so the view
		// handles it as a context-menu request; invokeAndWait keeps the Swing call on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		JMenuItem[] item = new JMenuItem[1];
		// The menu may show in any window and not at once, so every window is searched on each
		// poll; the one-element array lets the lambda keep the found item.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (item[0] == null)
					item[0] = find(w, JMenuItem.class, i -> i.isShowing() && "AddCheckPoint".equals(i.getText()));
			return item[0] != null;
		});
		// The step count before the menu click is the baseline for every later count check.
		int steps = Utils.clicks.size();
		SwingUtilities.invokeAndWait(item[0]::doClick);
		// The page's window.AddCheckPoint property holds a Java callback object, so the test can
		// act as the checkpoint modal would.
		AddCheckPointCallBack page = (AddCheckPointCallBack) ((JsObject) browser().mainFrame().get().executeJavaScript("window")).property("AddCheckPoint").get();
		page.openModal();
		// While the modal is open, a click on the span must add no step, which the next assert
		// checks against the baseline.
		fire("sp", EventType.CLICK);
		assertEquals(steps, Utils.clicks.size());
		// Adding the checkpoint clears the popup flag and appends exactly one step at index steps,
		// which must be an ns_check_point carrying value=Welcome.
		page.addCheckPoint("Welcome");
		assertFalse(ChromeUtils.isCheckPointPopUpEnabled);
		assertEquals(steps + 1, Utils.clicks.size());
		String step = Utils.clicks.get(steps).toString();
		assertTrue(step, step.startsWith("ns_check_point(") && step.contains("\"value=Welcome\""));
	}

	/**
	 * Clearing the browser held by Utils means recorder can only come from the host's own field.
	 * That field is re-read on each poll because host.start() fills it later. The wait also needs
	 * the main frame set and the index page fully loaded, and drain then lets listener set-up
	 * finish.
	 */
	private void startHost(String protocol) throws Exception {
		writeProfile(protocol, null);
		Utils.setNsChromeBrowser(null);
		RecorderHostExample host = new RecorderHostExample("test", "tester");
		Field f = RecorderHostExample.class.getDeclaredField("nsBrowser");
		f.setAccessible(true);
		host.start();
		waitFor(() -> (recorder = (NSChromeBrowser) f.get(host)) != null && recorder.chromeMainFrame != null
				&& browser().url().endsWith("/index.html") && !browser().navigation().isLoading());
		drain();
	}

	/**
	 * True when the toolbar button with this tool tip is enabled.
	 */
	private boolean enabled(String toolTip) {
		return find(recorder.chromeMainFrame, JButton.class, b -> toolTip.equals(b.getToolTipText())).isEnabled();
	}

	@Test
	public void hostPausesCommentsModifiesHeadersAndStops() throws Exception {
		startHost("WebClickAndScript");
		press("Pause Recording");
		assertTrue(!enabled("Pause Recording") && enabled("Resume Recording"));
		press("Resume Recording");
		assertTrue(enabled("Pause Recording") && !enabled("Resume Recording"));
		// The harness's dialog answerer types this text into the input dialog that Comment
		// Recording opens; the flow must then show it after ns_browser and before the span click
		// that follows.
		dialogInput = "hello";
		press("Comment Recording");
		fire("sp", EventType.CLICK);
		press("Modify Headers");
		Window d = null;
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && "Modify Headers".equals(((JDialog) w).getTitle()))
				d = w;
		Window dialog = d;
		SwingUtilities.invokeAndWait(() -> {
			// Each find returns the first field that is still empty, so the first call fills the
			// key field with Trace and the second, searching again, skips it and fills the next
			// empty field with v1.
			find(dialog, JTextField.class, t -> t.getText().isEmpty()).setText("Trace");
			find(dialog, JTextField.class, t -> t.getText().isEmpty()).setText("v1");
			buttonIn(dialog, "Add").doClick();
		});
		// The added rule lands in the script settings and is sent on the next load, as the
		// server's recorded headers for page3 show.
		assertEquals("v1", Utils.getScriptBrowserSettings().getModifiedHeaderMap().get("Trace").getHeaderValue());
		load("/page3.html");
		assertTrue(seen.get("/page3.html").contains("Trace: v1"));
		press("Stop Recording");
		String flow = scriptFile("demoFlow.c");
		assertTrue(flow, flow.indexOf("ns_browser(") < flow.indexOf("/* hello */") && flow.indexOf("/* hello */") < flow.indexOf("ns_span("));
	}

	@Test
	public void hostCancelOfAnRdtRecordingGeneratesNothing() throws Exception {
		startHost("RealDeviceTesting(RDT)");
		fire("sp", EventType.CLICK);
		press("Cancel Recording");
		// Cancel is expected to set RECORDER_STATE to 1 and dispose the browser while leaving no
		// demoFlow.c in the script folder.
		assertTrue(Utils.RECORDER_STATE == 1 && recorder.chromeMainFrame.isBrowserDisposed());
		assertFalse(new File(Utils.getScriptNameWithPath(), "demoFlow.c").exists());
	}
}
