/*
 * Checks which step objects the recorder appends to Utils.clicks, or to Utils.clickRDT in RDT
 * mode. The inputs are clicks, changes, focus moves, key presses, mouse downs, page loads and form
 * submits on the harness index page. steps() reduces the list to class simple names so a whole
 * sequence compares as one string. The remaining tests check page names, trackers with snapshots
 * and load time, and WebC comments with HTTP details.
 */
package com.ixrorio.chromium.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrorio.browser.URLTracker;
import com.ixrorio.browser.Utils;
import com.ixrorio.script.RDTelements.Click;
import com.ixrorio.script.RDTelements.SendKey;
import com.ixrorio.script.elements.AbstractElement;
import com.ixrorio.script.elements.Link;
import com.ixrorio.script.elements.NsBrowseFile;
import com.teamdev.jxbrowser.dom.DomKeyCode;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.TextAreaElement;
import com.teamdev.jxbrowser.dom.event.EventType;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RecordStepsTest extends RecorderHarness {

	/**
	 * Class simple names joined by spaces, e.g. "ScriptElement EditField".
	 */
	private String steps() {
		return Utils.clicks.stream().map(c -> c.getClass().getSimpleName()).collect(Collectors.joining(" "));
	}

	private String last() {
		return Utils.clicks.get(Utils.clicks.size() - 1).toString();
	}

	/**
	 * Sets the value without firing any event; tests fire CHANGE or FOCUS afterwards themselves.
	 */
	private void value(String id, String v) {
		((InputElement) element(id)).value(v);
	}

	/**
	 * Waits for page2 to finish loading, then drains the worker queue so the new page's listeners
	 * are set before the next action.
	 */
	private void waitPage2() throws Exception {
		waitFor(() -> browser().url().endsWith("/page2.html") && !browser().navigation().isLoading());
		drain();
	}

	@Test
	public void clicksBecomeStepsByTag() throws Exception {
		start("WebClickAndScript", null);
		for (String id : new String[] { "logo", "ib", "rs", "ar", "sp", "bt", "dv" })
			fire(id, EventType.CLICK);
		// Clicking the file input blocks until the chooser closes, so it runs on a daemon thread.
		Thread t = new Thread(() -> fire("file", EventType.CLICK));
		t.setDaemon(true);
		t.start();
		// The file input is remembered in lastBrowseElement as an NsBrowseFile with id file before
		// the chooser is answered.
		waitFor(() -> Utils.lastBrowseElement instanceof NsBrowseFile);
		assertEquals("file", Utils.lastBrowseElement.getId());
		AtomicReference<JFileChooser> chooser = new AtomicReference<>();
		// Windows are scanned on the event thread on each poll until a showing JFileChooser is
		// found.
		waitFor(() -> {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && chooser.get() == null)
						chooser.set(find(w, JFileChooser.class, c -> true));
			});
			return chooser.get() != null;
		});
		// Cancelling must let the blocked click return, which the isAlive check confirms after the
		// 15 s join.
		SwingUtilities.invokeAndWait(() -> chooser.get().cancelSelection());
		t.join(15000);
		assertFalse(t.isAlive());
		fire("im", EventType.CLICK);
		waitPage2();
		load("/index.html");
		fire("next", EventType.CLICK);
		waitPage2();
		assertEquals("ScriptElement ImageLink Button Button ImageMap Span Button ScriptElement ImageLink Link", steps());
		// Entry 8 is the image input's step, marked type=IMAGE.
		assertTrue(Utils.clicks.get(8).toString().contains("\"type=IMAGE\""));
	}

	@Test
	public void changesRecordTypesAndValues() throws Exception {
		start("WebClickAndScript", null);
		// Each recorded value is escaped: the quote in a"b becomes \". The textarea newline
		// becomes \n. Reset records an empty value and s1's second option records b. Selecting
		// both s2 options gives "X%2C1, Y", the comma inside an option URL-encoded and options
		// joined by ", ".
		value("name", "a\"b");
		value("pw", "p");
		((SelectElement) element("s1")).options().get(1).select();
		((SelectElement) element("s2")).options().forEach(o -> o.select());
		((TextAreaElement) element("ta")).value("l1\nl2");
		StringBuilder got = new StringBuilder();
		for (String id : new String[] { "name", "pw", "ra", "cb", "rs", "s1", "s2", "ta" }) {
			fire(id, EventType.CHANGE);
			// (?s) lets .* cross lines between type= and value=, and the lazy value ends at the
			// first quote followed by a comma and newline.
			Matcher m = Pattern.compile("(?s)\"type=(\\w*)\".*\"value=(.*?)\",\n").matcher(last());
			assertTrue(last(), m.find());
			got.append(m.group(1)).append('=').append(m.group(2)).append(';');
		}
		assertEquals("TEXT=a\\\"b;PASSWORD=p;RADIO=r1;CHECKBOX=c1;RESET=;SELECT=b;SELECT=X%2C1, Y;TEXTAREA=l1\\nl2;", got.toString());
		// Text, password and reset inputs all record as EditField.
		assertEquals("ScriptElement EditField EditField Radio CheckBox EditField Select Select TextArea", steps());
	}

	@Test
	public void focusLeavingRecordsValueOnce() throws Exception {
		start("WebClickAndScript", null);
		// The change and focus listeners keep static lists; clearing them drops entries from page
		// load so focus tracking starts empty.
		ChromeIxrorioChangeListener.onChangeElementList.clear();
		ChromeIxrorioFocusListener.onFocusElementList.clear();
		long before = System.currentTimeMillis();
		// Focusing name, setting v1 and moving focus to pw records name once, as an EditField
		// stamped no earlier than the test start.
		fire("name", EventType.FOCUS);
		value("name", "v1");
		fire("pw", EventType.FOCUS);
		assertEquals("ScriptElement EditField", steps());
		assertTrue(Utils.clicks.get(1).getPageTimeStamp() >= before);
		assertTrue(last(), last().contains("\"id=name\"") && last().contains("\"value=v1\""));
		// pw gets both a CHANGE and a focus loss, yet only one more EditField appears, so the
		// value is recorded once.
		value("pw", "p");
		fire("pw", EventType.CHANGE);
		fire("name", EventType.FOCUS);
		assertEquals("ScriptElement EditField EditField", steps());
		assertTrue(last(), last().contains("\"id=pw\""));
		fire("cb", EventType.FOCUS);
		fire("name", EventType.FOCUS);
		assertTrue(steps(), steps().endsWith(" CheckBox"));
	}

	@Test
	public void enterRecordsKeyDown() throws Exception {
		start("WebClickAndScript", null);
		Element name = element("name");
		// The TAB key down adds nothing; ENTER adds a KeyDownEvent with value 13, the Enter key
		// code. The wait is needed because the step may arrive later.
		name.dispatch(name.document().createKeyEvent(EventType.KEY_DOWN, DomKeyCode.TAB));
		name.dispatch(name.document().createKeyEvent(EventType.KEY_DOWN, DomKeyCode.ENTER));
		waitFor(() -> Utils.clicks.size() > 1);
		assertEquals("ScriptElement KeyDownEvent", steps());
		assertTrue(last().contains("\"value=13\""));
	}

	@Test
	public void mouseDownInSvgRecordsCoordinatesAndSnapshot() throws Exception {
		start("WebClickAndScript", null);
		// Only the mouse down on the circle inside the svg adds a step. It carries the point fire
		// uses, [[12, 7]], and a snapshot file name that must exist in the script folder.
		fire("dv", EventType.MOUSE_DOWN);
		fire("ci", EventType.MOUSE_DOWN);
		drain();
		assertEquals("ScriptElement ScriptElement", steps());
		assertTrue(last(), last().contains("\"ClickCoordinates=[[12, 7]]\""));
		Matcher m = Pattern.compile("Snapshots=(.+?)\"").matcher(last());
		assertTrue(m.find() && new File(Utils.getScriptNameWithPath(), m.group(1)).isFile());
	}

	@Test
	public void pagesGetNamesTrackersSnapshotsAndLoadTime() throws Exception {
		// Both snapshot flags are on, so the page2 tracker has a before and an after image, and
		// their bytes must differ.
		start("WebClickAndScript", "{\"enableSnapshot\":true,\"enablePreSnapshot\":true}");
		fire("next", EventType.CLICK);
		waitPage2();
		assertEquals("page2", Utils.getCurrentPage());
		// Pages are keyed by name, index and page2, the file name without .html.
		assertEquals("[index, page2]", Utils.clickUrlMapFinal.keySet().toString());
		URLTracker t = Utils.clickUrlMapFinal.get("page2").get(0);
		assertEquals(base + "/page2.html", t.getUrl());
		String before = t.getSnapshotImageBeforeAction(), after = t.getSnapshotImageAfterAction();
		assertFalse(Arrays.equals(Files.readAllBytes(new File(Utils.getScriptNameWithPath(), before).toPath()),
				Files.readAllBytes(new File(Utils.getScriptNameWithPath(), after).toPath())));
		AbstractElement link = Utils.clicks.get(Utils.clicks.size() - 1);
		assertTrue(link instanceof Link && link.getPageLoadTime() > 0);
		press("Stop Recording");
		// After stop, UrlInfoListDetail.txt lists page2 as main=true with both snapshot names.
		assertTrue(scriptFile("UrlInfoListDetail.txt").contains("/page2.html main=true snapshotBeforeAction=" + before + " snapshotAfterAction=" + after + "\n"));
	}

	@Test
	public void rdtRecordsClicksAndSendKeysWithPageChange() throws Exception {
		// In RDT mode five entries are expected. Entry 2 is the send-key with value v and entry 1
		// is not a send-key. Among the entries on page2, the first click at entry 3 is flagged as
		// a page change while the repeat at entry 4 is not.
		start("RealDeviceTesting(RDT)", null);
		fire("bt", EventType.CLICK);
		value("name", "v");
		fire("name", EventType.CHANGE);
		load("/page2.html");
		fire("p", EventType.CLICK);
		fire("p", EventType.CLICK);
		List<Click> s = Utils.clickRDT;
		assertEquals(5, s.size());
		assertTrue(s.get(0).isPageChange() && !s.get(1).isPageChange() && !s.get(2).isPageChange());
		assertTrue(s.get(3).isPageChange() && !s.get(4).isPageChange());
		assertFalse(s.get(1) instanceof SendKey);
		assertEquals("v", ((SendKey) s.get(2)).getValue());
		assertEquals("p", s.get(4).getId());
	}

	@Test
	public void webCRecordsCommentsAndHttpTraffic() throws Exception {
		// In WebC mode clicks become comments naming the element kind and its label, and each page
		// tracker holds URL, method, response code and request headers.
		start("WebC(HTTP/HTML)", null);
		fire("ib", EventType.CLICK);
		fire("next", EventType.CLICK);
		waitPage2();
		assertEquals("[/* Button 'Go' Clicked by User */, /* Link 'Next' Clicked by User */]", Utils.eventComments.values().toString());
		URLTracker index = Utils.clickUrlMapFinal.get("index").get(0), page2 = Utils.clickUrlMapFinal.get("page2").get(0);
		assertEquals(base + "/index.html", index.getUrl());
		assertEquals(base + "/page2.html", page2.getUrl());
		assertEquals("GET", page2.getMethod());
		assertEquals(200, page2.getResponseCode());
		assertFalse(page2.getRequestHeaders().isEmpty());
	}

	@Test
	public void formSubmitListenerRecordsForm() throws Exception {
		start("WebClickAndScript", null);
		// The submit listener is attached to the current document by hand before SUBMIT is fired.
		// The Form step must hold id f and the page URL, and the form then posts to page2.
		new ChromeFormSubmitListener(browser()).addHTMLFormsListeners(browser().mainFrame().get().document().get());
		fire("f", EventType.SUBMIT);
		assertEquals("ScriptElement Form", steps());
		assertTrue(last().contains("\"id=f\"") && last().contains("\"url=" + base + "/index.html\""));
		waitPage2();
	}
}
