package com.ixrorio.browser;

import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.cavisson.ixrorio.gui.java.client.common.ScriptConfig;
import com.cavisson.ixrorio.gui.java.client.common.ScriptLog;
import com.ixrorio.chromium.browser.NSChromeBrowser;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.RDTelements.Click;
import com.ixrorio.script.elements.AbstractElement;
import com.ixrorio.script.elements.ScriptElement;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Element;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

import pac1.Bean.Config;
import pac1.Bean.ScriptFlowUtils;
import pac1.Bean.ScriptUtilsBean;

/**
 * The recorder's shared state (recorded steps, URL trackers per page, comments, transactions) and
 * the rules the listeners and formatters share. Everything is static: one recording per JVM.
 */
public class Utils {

	private static final String className = "Utils";
	public static final String END_OF_LINE = "\n";
	public static final int USER_CLICK = 1;
	private static final String[] STATIC_EXTENSIONS = { ".css", ".js", ".png", ".jpg", ".jpeg", ".gif", ".ico", ".svg", ".woff", ".woff2" };

	public static ScriptLog scriptLog;
	public static ScriptConfig scriptConfig;
	public static String scriptName = "";
	public static int RECORDER_STATE = 0;
	public static List<AbstractElement> clicks = new ArrayList<AbstractElement>();
	public static List<Click> clickRDT = new ArrayList<Click>();
	public static Map<String, List<URLTracker>> clickUrlMap = Collections.synchronizedMap(new LinkedHashMap<String, List<URLTracker>>());
	public static Map<String, List<URLTracker>> clickUrlMapFinal = Collections.synchronizedMap(new LinkedHashMap<String, List<URLTracker>>());
	public static Map<String, String> urlSeen = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public static Map<String, String> urlSeenAfter = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public static ScriptHashMap scriptHashMap = new ScriptHashMap();
	public static Set<String> rbuHeaderSet = Collections.synchronizedSet(new LinkedHashSet<String>());
	public static List<CustomTransaction> customTrxList = new ArrayList<CustomTransaction>();
	public static Map<String, Double> clickListVsTimeList = new HashMap<String, Double>();
	public static int webSocketPageId = 0;
	public static Map<String, Integer> webSocketUrlIdMap = new HashMap<String, Integer>();
	public static AbstractElement lastBrowseElement;
	public static String recStatus;
	public static String setAuthentication;
	public static TreeMap<Long, String> eventComments = new TreeMap<Long, String>();

	private static ScriptBrowserSettings scriptBrowserSettings;
	private static NSChromeBrowser nsChromeBrowser;
	private static String currentPage = "";
	private static final Set<String> stepNames = new HashSet<String>();
	/** Steps recorded when the current page was set: a load after more steps marks the last one as navigating. */
	private static int clicksAtPageChange = 0;
	/** The URL on which the last RDT step was recorded (its own url is later updated by the listeners). */
	private static String lastRDTStepUrl;
	private static long startRecordTime;
	private static long stopRecordTime;

	/** Resets all recording state and takes the settings of a new recording. */
	public static synchronized void initializeLists(URL url, ScriptBrowserSettings settings, ScriptConfig config, ScriptLog log) {
		scriptBrowserSettings = settings;
		scriptConfig = config;
		scriptLog = log;
		scriptName = settings.getScriptName();
		clicks.clear();
		clickRDT.clear();
		clickUrlMap.clear();
		clickUrlMapFinal.clear();
		urlSeen.clear();
		urlSeenAfter.clear();
		scriptHashMap = new ScriptHashMap();
		rbuHeaderSet.clear();
		customTrxList.clear();
		clickListVsTimeList.clear();
		webSocketPageId = 0;
		webSocketUrlIdMap.clear();
		lastBrowseElement = null;
		recStatus = null;
		setAuthentication = null;
		eventComments.clear();
		currentPage = "";
		stepNames.clear();
		clicksAtPageChange = 0;
		lastRDTStepUrl = null;
		scriptLog.debugLog(className, "initializeLists", "", "", "Recording of " + scriptName + " (" + getProtocol() + ") from " + url);
	}

	public static ScriptBrowserSettings getScriptBrowserSettings() {
		return scriptBrowserSettings;
	}

	public static void setScriptBrowserSettings(ScriptBrowserSettings settings) {
		scriptBrowserSettings = settings;
	}

	public static NSChromeBrowser getNsChromeBrowser() {
		return nsChromeBrowser;
	}

	public static void setNsChromeBrowser(NSChromeBrowser browser) {
		nsChromeBrowser = browser;
	}

	public static String getProtocol() {
		return scriptBrowserSettings == null ? "" : scriptBrowserSettings.getProtocol();
	}

	public static String getFlowName() {
		return scriptBrowserSettings == null ? "" : scriptBrowserSettings.getFlowName();
	}

	/** The last segment of the script path. */
	public static String getScriptName() {
		return scriptName.substring(scriptName.lastIndexOf('/') + 1);
	}

	/** The script folder: <workPath>/<scriptName>. */
	public static String getScriptNameWithPath() {
		return Config.getWorkPath() + "/" + scriptName;
	}

	public static boolean isRecordToExistedScript() {
		return scriptBrowserSettings != null && scriptBrowserSettings.isRecordToExistedScript();
	}

	public static boolean getIsEnableCheckPoint() {
		return scriptBrowserSettings != null && scriptBrowserSettings.isEnableCheckPoint();
	}

	private static boolean isClickAndScript() {
		return getProtocol().equals("WebClickAndScript") || getProtocol().equals("WebClickAndScript(JAVA)");
	}

	/** Appends a step; for click-and-script it takes the comments made up to its time. */
	public static synchronized void addClick(Browser browser, AbstractElement element) {
		if (isClickAndScript()) {
			Map<Long, String> due = eventComments.headMap(element.getPageTimeStamp(), true);
			for (String comment : due.values())
				element.getCommentList().add(comment + END_OF_LINE);
			due.clear();
		}
		element.setPageName(currentPage);
		clicks.add(element);
		clickListVsTimeList.put(element.getStepName(), (double) element.getPageTimeStamp());
		scriptLog.debugLog(className, "addClick", "", "", "Step " + element.getStepName() + " (" + element.getType() + ") added.");
	}

	public static synchronized void addClickRDT(Browser browser, Click click) {
		clickRDT.add(click);
		clickListVsTimeList.put(click.getName(), (double) click.getPageTimeStamp());
		lastRDTStepUrl = click.getUrl();
		scriptLog.debugLog(className, "addClickRDT", "", "", "Step " + click.getName() + " added.");
	}

	/** Records a browser step: Home (first page), Back, Forward, Refresh or Stop. */
	public static void addBrowserElement(Browser browser, String action) {
		ScriptElement element = new ScriptElement();
		element.setType(ScriptElement.BROWSER);
		element.setUserAction(action);
		element.setEventType(action);
		element.setHref(browser.url());
		element.setStepName(addStepName(browser.url()));
		element.setPageTimeStamp(System.currentTimeMillis());
		addClick(browser, element);
	}

	public static void addRDTBrowserElement(Browser browser, String action) {
		Click click = new Click();
		click.setType(Click.BROWSER);
		click.setUserAction(action);
		click.setEventType(action);
		click.setUrl(browser.url());
		click.setName(addStepName(browser.url()));
		click.setPageChange(true);
		click.setPageTimeStamp(System.currentTimeMillis());
		addClickRDT(browser, click);
	}

	/** A unique step name from the URL, e.g. "login", then "login_1". */
	public static synchronized String addStepName(String url) {
		return uniqueName(baseName(url), stepNames);
	}

	/**
	 * The URL's last path segment without extension ("index" for "/", the host when there is no
	 * path), with characters other than letters, digits and '_' turned into '_'.
	 */
	static String baseName(String url) {
		String u = url == null ? "" : url;
		int cut = u.indexOf('?') >= 0 ? u.indexOf('?') : u.indexOf('#');
		if (cut >= 0)
			u = u.substring(0, cut);
		String host = "";
		String path = u;
		int scheme = u.indexOf("://");
		if (scheme >= 0) {
			String rest = u.substring(scheme + 3);
			int slash = rest.indexOf('/');
			host = slash < 0 ? rest : rest.substring(0, slash);
			path = slash < 0 ? "" : rest.substring(slash);
		}
		String name;
		if (path.equals("")) {
			name = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
		} else {
			while (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			name = path.substring(path.lastIndexOf('/') + 1);
			if (path.equals(""))
				name = "index";
			else if (name.lastIndexOf('.') > 0)
				name = name.substring(0, name.lastIndexOf('.'));
		}
		name = name.replaceAll("[^A-Za-z0-9_]", "_");
		return name.equals("") ? "page" : name;
	}

	/** base, or base_1, base_2... whichever is not in used yet (it is added). */
	static String uniqueName(String base, Set<String> used) {
		String name = base;
		for (int i = 1; !used.add(name); i++)
			name = base + "_" + i;
		return name;
	}

	public static String getXPath(Element element) {
		return element.xPath();
	}

	/**
	 * The index of the element among the document's elements with the same tag and the same text,
	 * or "" when there is no other such element.
	 */
	public static String getOrdinalValue(Element element, Browser browser) {
		try {
			String text = element.textContent().trim();
			List<Element> same = new ArrayList<Element>();
			for (Element e : element.document().findElementsByTagName(element.nodeName().toLowerCase())) {
				if (e.textContent().trim().equals(text))
					same.add(e);
			}
			if (same.size() > 1) {
				String xpath = element.xPath();
				for (int i = 0; i < same.size(); i++) {
					if (same.get(i).xPath().equals(xpath))
						return String.valueOf(i);
				}
			}
		} catch (Exception e) {
			scriptLog.stackTraceLog(className, "getOrdinalValue", "", "", "Exception : ", e);
		}
		return "";
	}

	public static Map<String, String> getAllAttributes(Element element) {
		return new LinkedHashMap<String, String>(element.attributes());
	}

	public static String dumpAllAttributes(Element element) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : element.attributes().entrySet())
			sb.append(" ").append(entry.getKey()).append("=").append(entry.getValue());
		return sb.toString();
	}

	/** The attributes as written in a flow line: {name:value;name:value} and the closing quote. */
	public static String getMapString(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("{");
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (sb.length() > 1)
					sb.append(";");
				sb.append(ScriptUtilsBean.escapeStr(entry.getKey())).append(":").append(ScriptUtilsBean.escapeStr(entry.getValue()));
			}
		}
		return sb.append("}\"").toString();
	}

	/** Drops a "#fragment" and a trailing "/" after the path (about:blank is kept as it is). */
	public static String checkUrlFormat(String url) {
		if (url == null)
			return "";
		if (url.equalsIgnoreCase("about:blank"))
			return url;
		if (url.indexOf('#') >= 0)
			url = url.substring(0, url.indexOf('#'));
		int q = url.indexOf('?');
		String base = q < 0 ? url : url.substring(0, q);
		int scheme = base.indexOf("://");
		if (base.endsWith("/") && base.length() > (scheme < 0 ? 1 : scheme + 3))
			base = base.substring(0, base.length() - 1);
		return q < 0 ? base : base + url.substring(q);
	}

	/** True for URLs that are not pages to record: not http(s)/file, or a static resource. */
	public static boolean isFiltered(String url) {
		if (url == null)
			return true;
		String u = url.toLowerCase();
		if (!(u.startsWith("http://") || u.startsWith("https://") || u.startsWith("file:")))
			return true;
		int cut = u.indexOf('?') >= 0 ? u.indexOf('?') : u.indexOf('#');
		if (cut >= 0)
			u = u.substring(0, cut);
		for (String ext : STATIC_EXTENSIONS) {
			if (u.endsWith(ext))
				return true;
		}
		return false;
	}

	/** The current page's tracker for url, created and appended when there is none yet. */
	public static synchronized URLTracker getURLTracker(String url, String method, String purpose) {
		List<URLTracker> list = currentPageTrackers();
		for (URLTracker tracker : list) {
			if (url.equals(tracker.getUrl())) {
				if (method != null && !method.equals("") && tracker.getMethod().equals(""))
					tracker.setMethod(method);
				return tracker;
			}
		}
		URLTracker tracker = newTracker();
		tracker.setUrl(url);
		tracker.setMethod(method == null ? "" : method);
		list.add(tracker);
		urlSeen.put(url, currentPage);
		scriptLog.debugLog(className, "getURLTracker", "", "", "New tracker (" + purpose + ") on page '" + currentPage + "' for " + url);
		return tracker;
	}

	public static synchronized URLTracker createUrlTrackerForWebSocket() {
		URLTracker tracker = newTracker();
		currentPageTrackers().add(tracker);
		return tracker;
	}

	private static URLTracker newTracker() {
		URLTracker tracker = new URLTracker();
		tracker.setPageName(currentPage);
		tracker.setStartTime(System.currentTimeMillis());
		return tracker;
	}

	private static List<URLTracker> currentPageTrackers() {
		List<URLTracker> list = clickUrlMap.get(currentPage);
		if (list == null) {
			list = Collections.synchronizedList(new ArrayList<URLTracker>());
			clickUrlMap.put(currentPage, list);
		}
		return list;
	}

	public static String getCurrentPage() {
		return currentPage;
	}

	/** Sets the page just loaded; the last step recorded since the previous load led to it. */
	public static synchronized void setPageName(String pageName) {
		if (clicks.size() > clicksAtPageChange)
			clicks.get(clicks.size() - 1).setNavigation(1);
		clicksAtPageChange = clicks.size();
		currentPage = pageName;
	}

	/** True when the browser is on another URL than the one the last RDT step was recorded on. */
	public static synchronized boolean isPageChange(Browser browser) {
		return lastRDTStepUrl == null || !lastRDTStepUrl.equals(browser.url());
	}

	public static synchronized void updateHrefOfLastClick(String url) {
		if (!clicks.isEmpty())
			clicks.get(clicks.size() - 1).setHref(url);
	}

	public static synchronized void updateHrefOfLastClickRDT(String url) {
		if (!clickRDT.isEmpty())
			clickRDT.get(clickRDT.size() - 1).setUrl(url);
	}

	/** A click description (protocols without click steps) as a comment line at its time. */
	public static void setEventComments(long time, String text, int type, String url) {
		putComment(time, text);
	}

	/** A comment the user typed while recording. */
	public static void setRecordingComments(long time, String text) {
		putComment(time, text);
	}

	private static synchronized void putComment(long time, String text) {
		while (eventComments.containsKey(time))
			time++;
		eventComments.put(time, "/* " + String.valueOf(text).replace("*/", "* /") + " */");
	}

	/** Puts the header changes made on live requests on the last step. */
	public static synchronized void addHeadersToLastElement() {
		synchronized (rbuHeaderSet) {
			if (!clicks.isEmpty() && !rbuHeaderSet.isEmpty())
				clicks.get(clicks.size() - 1).setHeaders(new ArrayList<String>(rbuHeaderSet));
			rbuHeaderSet.clear();
		}
	}

	public static String getScreenShot(Browser browser, String url) {
		return ChromeUtils.getChromeUtils().getChomeScreenShot(browser, url);
	}

	/** <java.io.tmpdir>/ixrorio-<user.name>, created when missing. */
	public static String createTempDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "ixrorio-" + System.getProperty("user.name"));
		dir.mkdirs();
		return dir.getPath();
	}

	public static void setStartRecordTime(long time) {
		startRecordTime = time;
	}

	public static void setStopRecordTime(long time) {
		stopRecordTime = time;
	}

	/**
	 * Before the scripts are written: the current page's trackers that no later page start has
	 * filed (e.g. WebSocket events after its load) go under it, and a recording ended without
	 * stopRecord (the window closed, the host stopped) gets its stop time.
	 */
	public static synchronized void endRecording() {
		List<URLTracker> rest = clickUrlMap.remove(currentPage);
		List<URLTracker> filed = clickUrlMapFinal.get(currentPage);
		if (rest != null && filed != null)
			filed.addAll(rest);
		else if (rest != null)
			clickUrlMapFinal.put(currentPage, rest);
		if (stopRecordTime < startRecordTime)
			stopRecordTime = System.currentTimeMillis();
	}

	/** The remembered AuthCredential=user:password as one argument line, or "". */
	public static String getRealBrowserOptionData() {
		if (setAuthentication == null || setAuthentication.equals(""))
			return "";
		return ScriptFlowUtils.appendIndent(ScriptFlowUtils.indent) + "\"" + setAuthentication + "\",\n";
	}

	/** Writes data to path (UTF-8), making the parent folders. */
	public static void createFile(String path, String data) {
		try {
			FileUtils.writeStringToFile(new File(path), data, StandardCharsets.UTF_8);
		} catch (IOException e) {
			scriptLog.stackTraceLog(className, "createFile", "", "", "Exception in writing " + path, e);
		}
	}

	/** The run logic of the script ("C" or "JAVA"): runlogic.c / runlogic.java running the flow. */
	public static void createRunlogicFiles(String type) {
		String flow = getFlowName();
		String user = scriptBrowserSettings.getUserName();
		String build = scriptBrowserSettings.getBuildVersion();
		String dir = getScriptNameWithPath() + File.separator;
		if (type.equalsIgnoreCase("JAVA")) {
			createFile(dir + "runlogic.java", ScriptFlowUtils.getHeadersForJavaType("runlogic", getScriptName(), true, user, build, "",
					scriptBrowserSettings.isScriptOldPackageType())
					+ "public class runlogic implements NsFlow" + END_OF_LINE + "{" + END_OF_LINE
					+ "\tpublic int execute(NSApi nsApi) throws Exception" + END_OF_LINE + "\t{" + END_OF_LINE
					+ "\t\treturn new " + flow + "().execute(nsApi);" + END_OF_LINE + "\t}" + END_OF_LINE + "}" + END_OF_LINE);
		} else {
			createFile(dir + "runlogic.c", ScriptFlowUtils.getHeaders("runlogic", true, user, build)
					+ "extern void " + flow + "();" + END_OF_LINE + END_OF_LINE
					+ "void runlogic()" + END_OF_LINE + "{" + END_OF_LINE + "\t" + flow + "();" + END_OF_LINE + "}" + END_OF_LINE);
		}
	}

	/** EventDetail.txt: the recording times and each step (name, type, action, url, time). */
	public static void generateEventDetail(File dir, Map urlMap) {
		StringBuilder sb = new StringBuilder();
		sb.append("Start=").append(new Date(startRecordTime)).append(END_OF_LINE);
		sb.append("Stop=").append(new Date(stopRecordTime)).append(END_OF_LINE);
		sb.append("Pages=").append(urlMap == null ? 0 : urlMap.size()).append(END_OF_LINE);
		for (AbstractElement element : clicks) {
			sb.append(element.getStepName()).append("|").append(element.getType()).append("|").append(element.getUserAction())
					.append("|").append(element.getHref()).append("|").append(element.getPageTimeStamp()).append(END_OF_LINE);
		}
		for (Click click : clickRDT) {
			sb.append(click.getName()).append("|").append(click.getType()).append("|").append(click.getUserAction())
					.append("|").append(click.getUrl()).append("|").append(click.getPageTimeStamp()).append(END_OF_LINE);
		}
		createFile(new File(dir, "EventDetail.txt").getPath(), sb.toString());
	}

	/** UrlInfoListDetail.txt: per page, its steps and its URLs (method, url, main flag, snapshots, WebSocket fields). */
	public static void generateUrlInfoListDetail(File dir, Map urlMap, List<AbstractElement> pageList) {
		StringBuilder sb = new StringBuilder();
		for (Object obj : urlMap.entrySet()) {
			Map.Entry entry = (Map.Entry) obj;
			sb.append("Page=").append(entry.getKey()).append(END_OF_LINE);
			for (AbstractElement element : pageList) {
				if (String.valueOf(entry.getKey()).equals(element.getPageName()))
					sb.append("\tStep=").append(element.getStepName()).append(END_OF_LINE);
			}
			List<URLTracker> trackers = (List<URLTracker>) entry.getValue();
			if (trackers == null)
				continue;
			for (URLTracker t : new ArrayList<URLTracker>(trackers)) {
				sb.append("\tURL=").append(t.getMethod()).append(" ").append(t.getUrl()).append(" main=").append(t.isMain());
				if (!t.getSnapshotImageBeforeAction().equals("") || !t.getSnapshotImageAfterAction().equals(""))
					sb.append(" snapshotBeforeAction=").append(t.getSnapshotImageBeforeAction()).append(" snapshotAfterAction=")
							.append(t.getSnapshotImageAfterAction());
				if (t.getWebsocketApiType() >= 0)
					sb.append(" websocketApiType=").append(t.getWebsocketApiType()).append(" id=").append(t.getWebSocketId())
							.append(" msgDataType=").append(t.getMsgDataType()).append(" msg=").append(t.getWebSocketMsgData())
							.append(" closeCode=").append(t.getWebSocketCloseCode()).append(" closeReason=").append(t.getWebSocketCloseReason());
				sb.append(END_OF_LINE);
			}
		}
		createFile(new File(dir, "UrlInfoListDetail.txt").getPath(), sb.toString());
	}

	/** PageList.txt: the page names in the order they were visited. */
	public static void generatePageAndPageListDetail(String dir) {
		StringBuilder sb = new StringBuilder();
		synchronized (clickUrlMapFinal) {
			for (String page : clickUrlMapFinal.keySet()) {
				if (!page.equals(""))
					sb.append(page).append(END_OF_LINE);
			}
		}
		createFile(dir + File.separator + "PageList.txt", sb.toString());
	}
}
