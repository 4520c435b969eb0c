/*
 * Tests the recorder's rules: URL pattern matching and string escaping, header rules applied to
 * outgoing requests, unique page and step names, which page a request is filed under, think time
 * and transaction placement in the generated C flow, and URL cleanup and filtering. Some tests use
 * the harness's start, browser and load; others set up Utils' shared static state through init.
 */
package com.ixrorio.browser;

import static org.junit.Assert.*;

import com.cavisson.ixrorio.gui.java.client.common.HeaderData;
import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.cavisson.ixrorio.gui.java.client.common.ScriptConfig;
import com.cavisson.ixrorio.gui.java.client.common.ScriptLog;
import com.google.gson.Gson;
import com.ixrorio.chromium.browser.ChromeMainFrame;
import com.ixrorio.chromium.browser.ChromeWebClickHttpListener;
import com.ixrorio.chromium.browser.RecorderHarness;
import com.ixrorio.script.elements.AbstractElement;
import com.ixrorio.script.elements.Link;
import com.ixrorio.script.formatters.html.ClickAndScript;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback.Params;

import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.xerces.impl.xpath.regex.RegularExpression;
import org.junit.Test;

import pac1.Bean.ScriptUtilsBean;
import pac1.Bean.rptUtilsBean;

public class RulesTest extends RecorderHarness {

	/**
	 * Matches the URL against the regex built by getRegexStr, using Xerces, the syntax that regex
	 * is written for.
	 */
	private static boolean match(String pattern, String url) {
		return new RegularExpression(ScriptUtilsBean.getRegexStr(pattern)).matches(url);
	}

	private static ScriptBrowserSettings init() throws Exception {
		// Minimal settings: the click-and-script protocol, a nested script name and flow f, which
		// thinkTimeAndTransactionPlacement reads back as f.c.
		ScriptBrowserSettings s = new Gson().fromJson("{\"protocol\":\"WebClickAndScript\",\"scriptName\":\"a/b/c/d/e/s\",\"flowName\":\"f\"}",
				ScriptBrowserSettings.class);
		ScriptConfig c = new ScriptConfig();
		// Sets up the shared static state in Utils that the naming and flow tests read.
		Utils.initializeLists(new URL("http://h/"), s, c, new ScriptLog("d.log", "e.log", c));
		return s;
	}

	@Test
	public void patternsAndEscapes() {
		// A leading * gives no ^ anchor, so anything may come before page2 and the trailing * lets
		// the rest run up to $.
		assertTrue(match("*page2*", "http://h/page2.html"));
		assertTrue(match("http://h/a-b/*", "http://h/a-b/c?x=(1)"));
		// Fails because $ requires the URL to end right after page2, while .html follows.
		assertFalse(match("*page2", "http://h/page2.html"));
		// The dot is escaped, so it matches only a literal dot, not X.
		assertFalse(match("http://h/a.b", "http://h/aXb"));
		// Without a leading *, ^ anchors at the start, so the scheme must be part of the pattern.
		assertFalse(match("h/a", "http://h/a"));
		// Every regex metacharacter in the pattern is escaped and matched literally.
		assertTrue(match("http://h/p?x=[1]{2}+$", "http://h/p?x=[1]{2}+$"));
		assertEquals("a\\\"b\\\\c\\nd\\te\\r", ScriptUtilsBean.escapeStr("a\"b\\c\nd\te\r"));
		assertEquals("", ScriptUtilsBean.escapeStr(null));
		// handleSpecialChars escapes only quote and backslash; the newline stays as it is.
		assertEquals("a\\\"b\\\\c\n", rptUtilsBean.handleSpecialChars("a\"b\\c\n"));
	}

	/**
	 * headers holds name, value pairs; an odd count fails on the missing value. Returns the
	 * headers the listener sends, as "name: value".
	 */
	private List<String> send(ChromeWebClickHttpListener l, String url, String... headers) {
		List<HttpHeader> list = new ArrayList<>();
		for (int i = 0; i < headers.length; i += 2)
			list.add(HttpHeader.of(headers[i], headers[i + 1]));
		return l.onBeforeSendHeaders(new Params(new UrlRequest("1", url, "GET"), list)).httpHeaders().stream()
				.map(h -> h.name() + ": " + h.value()).collect(Collectors.toList());
	}

	@Test
	public void headerRules() throws Exception {
		start("WebClickAndScript", null);
		Map<String, HeaderData> map = Utils.getScriptBrowserSettings().getModifiedHeaderMap();
		map.put("Accept", new HeaderData("*/a*", "Accept", "X", HeaderData.REPLACE));
		map.put("Accept-Encoding", new HeaderData("*/a*", "accept-encoding", "br", HeaderData.APPEND));
		map.put("X-New", new HeaderData("*/a*", "X-New", "1", HeaderData.REPLACE));
		// This pattern matches neither URL below, so X-Other never appears.
		map.put("X-Other", new HeaderData("*/zzz*", "X-Other", "2", HeaderData.REPLACE));
		// Cleared so the recorded set holds only the modifications of the requests below.
		Utils.rbuHeaderSet.clear();
		ChromeWebClickHttpListener l = new ChromeWebClickHttpListener((ChromeMainFrame) java.util.Arrays.stream(java.awt.Frame.getFrames()).filter(f -> f instanceof ChromeMainFrame && f.isShowing()).findFirst().get());
		// Replaced and appended headers keep their place but take the rule's name case, untouched
		// ones pass through and the added X-New comes last.
		assertEquals(List.of("Accept: X", "accept-encoding: gzip, br", "User-Agent: u", "X-New: 1"),
				send(l, "http://h/a.html", "Accept", "text/html", "Accept-Encoding", "gzip", "User-Agent", "u"));
		// Only modified headers are recorded, each as the start of a script HEADER argument.
		assertEquals(List.of("\"HEADER=Accept:X", "\"HEADER=accept-encoding:gzip, br", "\"HEADER=X-New:1"), new ArrayList<>(Utils.rbuHeaderSet));
		// b.html matches no rule, so its request headers pass through unchanged.
		assertEquals(List.of("Accept: text/html", "X-New: 0"), send(l, "http://h/b.html", "Accept", "text/html", "X-New", "0"));
		// Names match case-insensitively: x-new is replaced under the rule's case, and the missing
		// Accept and accept-encoding are added with just the rule value.
		assertEquals(List.of("X-New: 1", "Accept: X", "accept-encoding: br"), send(l, "http://h/a.html", "x-new", "0"));
	}

	@Test
	public void pageAndStepNamesAreUnique() throws Exception {
		init();
		// The step name is the last path segment without extension or query; a repeat gets _1.
		assertEquals("login", Utils.addStepName("http://h/x/login.html?a=1"));
		assertEquals("login_1", Utils.addStepName("http://h/x/login.html"));
		assertEquals("page", Utils.scriptHashMap.getPageFromURL("http://h/x/page"));
		assertEquals("page_1", Utils.scriptHashMap.getPageFromURL("http://h/y/page"));
		// The same URL as the first call still gets a new suffix rather than the earlier page
		// name.
		assertEquals("page_2", Utils.scriptHashMap.getPageFromURL("http://h/x/page"));
	}

	private static List<String> urls(String page) {
		// The last path segment of each tracker filed under page, in tracker order.
		return Utils.clickUrlMapFinal.get(page).stream().map(t -> t.getUrl().replaceAll(".*/", "")).collect(Collectors.toList());
	}

	@Test
	public void trackersBeforeTheNewPageGoToTheLastPage() throws Exception {
		start("WebClickAndScript", null);
		String base = browser().url().replace("/index.html", "");
		// A request made before page2 loads is filed under the page current at that moment, index.
		Utils.getURLTracker(base + "/api", "GET", "test");
		load("/page2.html");
		assertEquals(List.of("index.html", "api"), urls("index"));
		assertEquals(List.of("page2.html"), urls("page2"));
	}

	/**
	 * Builds a Link step and also records its time by name in Utils.clickListVsTimeList.
	 */
	private static AbstractElement step(String name, long time, long loadTime) {
		Link l = new Link();
		l.setStepName(name);
		l.setPageTimeStamp(time);
		l.setPageLoadTime(loadTime);
		Utils.clickListVsTimeList.put(name, (double) time);
		return l;
	}

	@Test
	public void thinkTimeAndTransactionPlacement() throws Exception {
		// A fresh work folder, so config.properties is absent and every config value is "".
		System.setProperty("ixrorio.workPath", Files.createTempDirectory("rules").toString());
		init();
		long t = 1_000_000;
		// T1 starts 0.5 s after s1, before s2, and ends 2.5 s after s1, between s2 and s3.
		Utils.customTrxList.add(new CustomTransaction("T1", t + 500));
		Utils.customTrxList.get(0).setEndTime(t + 2500);
		Locale locale = Locale.getDefault();
		// The German locale uses a comma as decimal separator, so the expected "0.75" checks that
		// think times are written with a dot anyway.
		Locale.setDefault(Locale.GERMANY);
		try {
			// s1 finished loading 250 ms after its click, so its gap to s2 is 1000 - 250 = 750 ms,
			// 0.75 s; s2 has no load time, giving 3000 - 1000 = 2 s to s3.
			new ClickAndScript().generateScripts(List.of(step("s1", t, t + 250), step("s2", t + 1000, 0), step("s3", t + 3000, 0)), Utils.clickUrlMapFinal);
		} finally {
			Locale.setDefault(locale);
		}
		String flow = Files.readString(new java.io.File(Utils.getScriptNameWithPath(), "f.c").toPath());
		// T1 starts after the think time before s2 and ends right after s2, before the next think
		// time.
		assertInOrder(flow, "ns_link(\"s1\"", "ns_page_think_time(0.75);", "ns_start_transaction(\"T1\");", "ns_link(\"s2\"",
				"ns_end_transaction(\"T1\", NS_AUTO_STATUS);", "ns_page_think_time(2);", "ns_link(\"s3\"");
	}

	@Test
	public void urlFilterAndFormat() {
		// The trailing slash before the query and the fragment are both dropped.
		assertEquals("http://h/a?q=1", Utils.checkUrlFormat("http://h/a/?q=1#x"));
		// A fragment starting with #/ is dropped along with its slashes.
		assertEquals("http://h/a", Utils.checkUrlFormat("http://h/a#/b/"));
		assertEquals("about:blank", Utils.checkUrlFormat("about:blank"));
		// Static resources are filtered even with a query string, as are data URLs and null.
		assertTrue(Utils.isFiltered("http://h/s.css?v=1"));
		assertTrue(Utils.isFiltered("data:text/html,x"));
		assertTrue(Utils.isFiltered(null));
		// The path decides: an image name inside the query does not filter the page, and file URLs
		// are kept.
		assertFalse(Utils.isFiltered("http://h/a.html?f=x.png"));
		assertFalse(Utils.isFiltered("file:/tmp/a.html"));
	}
}
