/*
 * Checks the script files the recorder writes when recording stops, for each protocol. It covers
 * the C and Java click-and-script flows, WebC and legacy page flows, RDT flows, cancel, custom
 * transactions and comments. Tests start the recorder and perform steps. stop() then presses Stop
 * Recording, waits for the browser to be disposed and reads the named file from the script folder.
 * assertInOrder checks step order in the text, and transactions are driven through the Add
 * Transaction dialog with short sleeps around Start and End.
 */
package com.ixrorio.chromium.browser;

import static org.junit.Assert.*;

import com.ixrorio.browser.Utils;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.TextAreaElement;
import com.teamdev.jxbrowser.dom.event.EventType;

import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ScriptGenerationTest extends RecorderHarness {

	private String clickNextAndStop(String protocol, String file) throws Exception {
		start(protocol, null);
		clickNext();
		return stop(file);
	}

	private void clickNext() throws Exception {
		fire("next", EventType.CLICK);
		// Waits for page2 to finish loading, then drains so the new page's listeners are set.
		waitFor(() -> browser().url().endsWith("/page2.html") && !browser().navigation().isLoading());
		drain();
	}

	private String stop(String file) throws Exception {
		press("Stop Recording");
		// The file is read only after the browser is disposed, and scriptFile also waits for the
		// file to appear.
		waitFor(recorder.chromeMainFrame::isBrowserDisposed);
		return scriptFile(file);
	}

	private JButton button(String toolTip) {
		return find(recorder.chromeMainFrame, JButton.class, b -> toolTip.equals(b.getToolTipText()));
	}

	private boolean has(String file) {
		return new File(Utils.getScriptNameWithPath(), file).exists();
	}

	@Test
	public void stopWritesTheCFlowAndItsFiles() throws Exception {
		String flow = clickNextAndStop("WebClickAndScript", "demoFlow.c");
		// After stop, Stop and Pause are both disabled. The index page's ns_browser comes before
		// the link step named index_1.
		assertFalse(button("Stop Recording").isEnabled() || button("Pause Recording").isEnabled());
		assertTrue(flow, flow.indexOf("ns_browser(\"index\"") < flow.indexOf("ns_link(\"index_1\""));
		for (String f : new String[] { "init_script.c", "exit_script.c", ".script.type", "registrations.spec", "runlogic.c",
				"EventDetail.txt", "UrlInfoListDetail.txt", "PageList.txt" })
			assertTrue(f, has(f));
	}

	@Test
	public void stopWritesTheJavaFlow() throws Exception {
		// The Java protocol writes demoFlow.java with nsApi calls, plus init, exit and NsFlow
		// classes.
		assertTrue(clickNextAndStop("WebClickAndScript(JAVA)", "demoFlow.java").contains("status = nsApi.ns_link(\"index_1\""));
		assertTrue(has("init_script.java") && has("exit_script.java") && has("NsFlow.java"));
	}

	@Test
	public void webCFlowHasAPagePerVisitAndTheClickBeforeItsPage() throws Exception {
		start("WebC(HTTP/HTML)", null);
		clickNext();
		load("/index.html");
		// Each page visit gets its own ns_web_url, so the return to index is named index_1. The
		// link comment comes right before page2's call, with think time between pages.
		assertInOrder(stop("demoFlow.c"), "ns_web_url(\"index\"", "ns_page_think_time(", "/* Link 'Next' Clicked by User */\n\tns_web_url(\"page2\"",
				"ns_page_think_time(", "ns_web_url(\"index_1\"");
	}

	@Test
	public void legacyWritesTheCapture() throws Exception {
		assertTrue(clickNextAndStop("WebLegacy(HTTP/HTML)", "script.capture").contains("ns_web_url(\"page2\""));
	}

	@Test
	public void rdtFlowHasSendKeyAndClick() throws Exception {
		start("RealDeviceTesting(RDT)", null);
		((InputElement) element("name")).value("bob");
		fire("name", EventType.CHANGE);
		((SelectElement) element("s1")).value("b");
		fire("s1", EventType.CHANGE);
		((TextAreaElement) element("ta")).value("tv");
		fire("ta", EventType.CHANGE);
		fire("sp", EventType.CLICK);
		assertInOrder(stop("demoFlow.c"), "ns_rdt_send_key(\"index_1\"", "\"value=bob\");", "ns_rdt_send_key(\"index_2\"", "\"value=b\");",
				"ns_rdt_send_key(\"index_3\"", "\"value=tv\");", "ns_rdt_click(\"index_4\"");
	}

	@Test
	public void cancelGeneratesNothing() throws Exception {
		start("WebClickAndScript", null);
		fire("sp", EventType.CLICK);
		press("Cancel Recording");
		assertEquals(1, Utils.RECORDER_STATE);
		// Cancel sets state 1; the test then closes the engine itself and waits for disposal
		// before checking that no flow was written.
		recorder.chromeMainFrame.getEngine().close();
		waitFor(recorder.chromeMainFrame::isBrowserDisposed);
		assertFalse(has("demoFlow.c"));
	}

	private static final String START_T1 = "ns_start_transaction(\"T1\");", END_T1 = "ns_end_transaction(\"T1\", NS_AUTO_STATUS);";

	/** Starts transaction T1 in the Add Transaction dialog, which it returns. */
	private JDialog startT1() throws Exception {
		press("Add Transaction");
		JDialog d = (JDialog) window("Add Transaction");
		SwingUtilities.invokeAndWait(() -> {
			find(d, JTextField.class, f -> true).setText("T1");
			buttonIn(d, "Start").doClick();
		});
		// The few milliseconds of sleep give Start, the next step and End distinct timestamps.
		Thread.sleep(5);
		return d;
	}

	private void end(JDialog d) throws Exception {
		Thread.sleep(5);
		SwingUtilities.invokeAndWait(() -> buttonIn(d, "End").doClick());
		Thread.sleep(5);
	}

	@Test
	public void customTransactionWrapsTheStepsBetweenStartAndEnd() throws Exception {
		start("WebClickAndScript", null);
		JDialog d = startT1();
		fire("sp", EventType.CLICK);
		end(d);
		fire("bt", EventType.CLICK);
		// T1 wraps only the span click; the button click after End stays outside.
		assertInOrder(stop("demoFlow.c"), "ns_browser(", START_T1, "ns_span(", END_T1, "ns_button(");
	}

	@Test
	public void customTransactionWrapsThePagesOfTheWebCFlow() throws Exception {
		start("WebC(HTTP/HTML)", null);
		JDialog d = startT1();
		clickNext();
		end(d);
		load("/page3.html");
		// In the WebC flow T1 wraps only page2; page3, loaded after End, stays outside.
		assertInOrder(stop("demoFlow.c"), "ns_web_url(\"index\"", START_T1, "ns_web_url(\"page2\"", END_T1, "ns_web_url(\"page3\"");
	}

	@Test
	public void rdtFlowHasCommentsAndTheTransactionOpenAtStopEndingThere() throws Exception {
		start("RealDeviceTesting(RDT)", null);
		fire("bt", EventType.CLICK);
		// A comment made now lands after the first click. T1 is still open at stop, so its end is
		// written just before the flow's closing brace.
		NSChromeBrowser.createComments("note", System.currentTimeMillis());
		startT1();
		fire("sp", EventType.CLICK);
		assertInOrder(stop("demoFlow.c"), "ns_rdt_click(\"index_1\"", "/* note */", START_T1, "ns_rdt_click(\"index_2\"", END_T1 + "\n}");
	}

	@Test
	public void addTransactionGivesEveryStepItsOwn() throws Exception {
		// The addTransaction flag hides the Add Transaction button and wraps every step in a
		// transaction named after that step.
		start("WebClickAndScript", "{\"addTransaction\":true}");
		assertNull(button("Add Transaction"));
		fire("sp", EventType.CLICK);
		String flow = stop("demoFlow.c");
		assertTrue(flow, flow.contains("ns_start_transaction(\"index_1\");\n\tns_span(\"index_1\"") && flow.contains("ns_end_transaction(\"index_1\", NS_AUTO_STATUS);"));
	}

	@Test
	public void commentGoesBeforeTheNextStep() throws Exception {
		start("WebClickAndScript", null);
		NSChromeBrowser.createComments("note", System.currentTimeMillis());
		fire("sp", EventType.CLICK);
		NSChromeBrowser.createComments("done here", System.currentTimeMillis());
		// A comment made after the last step lands just before the flow's closing brace.
		assertInOrder(stop("demoFlow.c"), "ns_browser(", "/* note */", "ns_span(", "/* done here */\n}");
	}

	/**
	 * Waits up to 15 s for a showing JDialog with this title; when several match, the last one
	 * found is returned.
	 */
	private static Window window(String title) throws Exception {
		Window[] w = new Window[1];
		waitFor(() -> {
			for (Window x : Window.getWindows())
				if (x.isShowing() && x instanceof JDialog && title.equals(((JDialog) x).getTitle()))
					w[0] = x;
			return w[0] != null;
		});
		return w[0];
	}
}
