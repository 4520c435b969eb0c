package com.ixrorio.script.formatters.c;

import com.ixrorio.browser.URLTracker;
import com.ixrorio.browser.Utils;
import com.ixrorio.script.formatters.html.ClickAndScript;
import com.ixrorio.script.formatters.legacy.ScriptCaptureGenerator;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import pac1.Bean.ScriptFlowUtils;
import pac1.Bean.ScriptUtilsBean;

/**
 * The C flow writing shared by WebCFormattor, LegacyFormatter and GenerateRDTFlow: one ns_web_url
 * call per captured page with the click comments before it, think times between pages, the flow
 * start and the support files of a C script. Custom transactions are placed by ClickAndScript's
 * rules. With a debug mode above 0 each page call is followed by a comment with the response
 * codes of its URLs.
 */
public class WebCGenerator
{
	private static String className = "WebCGenerator";
	private static int debugMode = 0;
	private static final String T1 = ScriptCaptureGenerator.TAB_LEVEL1;
	private static final String T2 = ScriptCaptureGenerator.TAB_LEVEL2;

	public static void setDebugMode(int mode)
	{
		debugMode = mode;
	}

	/** Header comment and the opening of "void <flow>()". */
	public static String getFlowStart()
	{
		return ScriptFlowUtils.getHeaders(Utils.getFlowName(), true, Utils.getScriptBrowserSettings().getUserName(),
				Utils.getScriptBrowserSettings().getBuildVersion()) + "void " + Utils.getFlowName() + "()\n{\n";
	}

	/** init_script.c, exit_script.c, .script.type, registrations.spec and the run logic of a new C script. */
	public static void createSupportFiles(File scriptDir, String scriptType)
	{
		if (Utils.isRecordToExistedScript())
			return;
		String user = Utils.getScriptBrowserSettings().getUserName();
		String build = Utils.getScriptBrowserSettings().getBuildVersion();
		Utils.createFile(scriptDir + File.separator + "init_script.c", ScriptFlowUtils.getDataForFile("init_script", true, user, build));
		Utils.createFile(scriptDir + File.separator + "exit_script.c", ScriptFlowUtils.getDataForFile("exit_script", true, user, build));
		Utils.createFile(scriptDir + File.separator + ".script.type", ScriptFlowUtils.getDataForScriptTypeFile("C", scriptType));
		Utils.createFile(scriptDir + File.separator + "registrations.spec", "\n\n");
		Utils.createRunlogicFiles("C");
	}

	/**
	 * The think time line for the seconds from start to next (ms). A missing time (0) or a
	 * negative gap gives 0, e.g. 10000 and 12500 give "ns_page_think_time(2.5);".
	 */
	public static String getThinkTime(long start, long next)
	{
		double secs = (start <= 0 || next <= start) ? 0 : (next - start) / 1000.0;
		DecimalFormat df = new DecimalFormat("###.###", DecimalFormatSymbols.getInstance(Locale.US));
		return T1 + "ns_page_think_time(" + df.format(secs) + ");\n";
	}

	/**
	 * The body of the flow for the pages of urlMap (page name -> List of URLTracker, in page
	 * order). Null and empty pages are skipped. Each click comment goes before the first page
	 * that starts after it; comments later than the last page go at the end. Custom transactions
	 * start and end around the pages as around the steps of the click-and-script flow.
	 */
	public static String getPages(Map urlMap)
	{
		Utils.scriptLog.debugLog(className, "getPages", "", "", "Method called.");
		StringBuilder sb = new StringBuilder();
		TreeMap<Long, String> comments = new TreeMap<Long, String>(Utils.eventComments);
		ClickAndScript transactions = new ClickAndScript();
		long lastStart = -1;
		for (Object obj : urlMap.entrySet())
		{
			Map.Entry entry = (Map.Entry) obj;
			List<URLTracker> trackers = (List<URLTracker>) entry.getValue();
			if (trackers == null || trackers.isEmpty())
				continue;
			long start = trackers.get(0).getStartTime();
			sb.append(transactions.addCustomEndTransactionToPages(start, "c", false, T1));
			if (lastStart != -1)
				sb.append("\n").append(getThinkTime(lastStart, start)).append("\n");
			lastStart = start;
			sb.append(getComments(comments, start)).append(transactions.addCustomStartTransactionToPages(start, "c", T1));
			sb.append(getPage(String.valueOf(entry.getKey()), trackers));
		}
		sb.append(transactions.addCustomEndTransactionToPages(0, "c", true, T1));
		return sb.append(getComments(comments, Long.MAX_VALUE)).toString();
	}

	/** The comments dated before time, taken out of comments (time -> text). */
	public static String getComments(TreeMap<Long, String> comments, long time)
	{
		StringBuilder sb = new StringBuilder();
		while (!comments.isEmpty() && comments.firstKey() < time)
			sb.append(comment(comments.pollFirstEntry().getValue()));
		return sb.toString();
	}

	private static String comment(String text)
	{
		return T1 + text + (text.endsWith("\n") ? "" : "\n");
	}

	private static boolean isWebSocket(URLTracker tracker)
	{
		return tracker.getWebsocketApiType() >= 0;
	}

	/** One ns_web_url call for the page (main URL, its method, headers and body, the other URLs inline), then its WebSocket calls. */
	private static String getPage(String pageName, List<URLTracker> trackers)
	{
		URLTracker main = null;
		List<URLTracker> webSockets = new ArrayList<URLTracker>();
		for (URLTracker tracker : trackers)
		{
			if (isWebSocket(tracker))
				webSockets.add(tracker);
			else if (tracker.getUrl() != null && (main == null || (tracker.isMain() && !main.isMain())))
				main = tracker;
		}
		StringBuilder sb = new StringBuilder();
		if (main != null)
		{
			List<String> args = new ArrayList<String>();
			args.add(quote("URL=" + main.getUrl()));
			String method = main.getMethod();
			args.add(quote("METHOD=" + (method == null || method.isEmpty() ? "GET" : method)));
			if (main.getRequestHeaders() != null)
				for (String header : main.getRequestHeaders())
					args.add(quote("HEADER=" + header));
			if (main.getRequestBody() != null && !main.getRequestBody().isEmpty())
				args.add(quote("BODY=" + main.getRequestBody()));
			StringBuilder codes = new StringBuilder(main.getUrl() + " " + main.getResponseCode());
			List<String> inline = new ArrayList<String>();
			for (URLTracker tracker : trackers)
			{
				if (tracker == main || tracker.getUrl() == null || isWebSocket(tracker))
					continue;
				inline.add(quote("URL=" + tracker.getUrl()));
				codes.append(", ").append(tracker.getUrl()).append(" ").append(tracker.getResponseCode());
			}
			if (!inline.isEmpty())
			{
				args.add("INLINE_URLS");
				args.addAll(inline);
				args.add("END_INLINE");
			}
			sb.append(T1 + "ns_web_url(" + quote(pageName) + ",\n" + T2 + String.join(",\n" + T2, args) + "\n" + T1 + ");\n");
			if (debugMode > 0)
				sb.append(T1 + "/* " + pageName + ": " + codes.toString().replace("*/", "* /") + " */\n");
		}
		for (URLTracker ws : webSockets)
		{
			String id = "\"ID=" + ws.getWebSocketId() + "\"";
			if (ws.getWebsocketApiType() == 0)
				sb.append(T1 + "ns_web_websocket_connect(" + id + ", " + quote("URL=" + ws.getUrl()) + ");\n");
			else if (ws.getWebsocketApiType() == 1)
				sb.append(T1 + "ns_web_websocket_send(" + id + ", " + quote("BUFFER=" + ws.getWebSocketMsgData()) + ");\n");
			else if (ws.getWebsocketApiType() == 4)
				sb.append(T1 + "ns_web_websocket_close(" + id + ", \"CODE=" + ws.getWebSocketCloseCode() + "\", "
						+ quote("REASON=" + ws.getWebSocketCloseReason()) + ");\n");
		}
		return sb.toString();
	}

	private static String quote(String text)
	{
		return "\"" + ScriptUtilsBean.escapeStr(text) + "\"";
	}
}
