/*
 * Records the HTTP traffic of the recorder's engine into URL trackers while the shared capture
 * switch in ChromeUtils is on. addAllSubscriptionsToEngine installs the network callbacks. For
 * each request, the start callback creates a tracker keyed by request id, the upload callback
 * fills in its body, the headers callback adds its response code, and the completion event drops
 * the id. The trackers map is the only state these callbacks share, so each later step looks the
 * tracker up by id and does nothing when there is none. The three capture callbacks return proceed
 * even when their own step throws.
 */
package com.ixrorio.chromium.browser;

import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.ixrorio.browser.URLTracker;
import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.ChromeUtils;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.MultipartFormData;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.TextData;
import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.callback.AuthenticateCallback;
import com.teamdev.jxbrowser.net.callback.BeforeSendUploadDataCallback;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.CanGetCookiesCallback;
import com.teamdev.jxbrowser.net.callback.CanSetCookieCallback;
import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback;
import com.teamdev.jxbrowser.net.event.RequestCompleted;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @depends: Jxbrowser lib
 *
 *             Attached to the Engine for the protocols that script the HTTP traffic (WebC, legacy,
 *             WebBrowser, WebJava): while capture is on, each request with its headers, body and
 *             response code goes into the URL tracker of the current page.
 */
public class ChromeRecordingHttpListener
{
	private static String className = ChromeRecordingHttpListener.class.getSimpleName();
	private ChromeMainFrame chromeMainFrame;
	/**
	 * The shared ChromeUtils instance: its capture switch is read at the start of each request, so
	 * turning it on or off applies from the next request without registering the callbacks again.
	 */
	private ChromeUtils chromeUtils = ChromeUtils.getChromeUtils();
	/** Trackers of the requests being captured, by request id. */
	private Map<Object, URLTracker> trackers = new ConcurrentHashMap<Object, URLTracker>();

	public ChromeRecordingHttpListener(ChromeMainFrame objChromeViewFrame)
	{
		Utils.scriptLog.debugLog(className, "", "", "", "constructor called.");
		this.chromeMainFrame = objChromeViewFrame;
	}

	/**
	 * Registers the network callbacks on the engine.
	 */
	public void addAllSubscriptionsToEngine()
	{
		ScriptBrowserSettings scriptBrowserSettings = Utils.getScriptBrowserSettings();
		// The main frame's engine must already exist when this runs, since its network is used
		// directly.
		Network network = chromeMainFrame.getEngine().network();

		network.set(BeforeStartTransactionCallback.class,
		        (BeforeStartTransactionCallback) (params) -> onBeforeStartTransaction(params));

		network.set(BeforeSendUploadDataCallback.class,
		        (BeforeSendUploadDataCallback) (params) -> onBeforeSendUploadData(params));

		network.set(ReceiveHeadersCallback.class, (ReceiveHeadersCallback) (params) -> onReceiveHeaders(params));

		// Dropping the id once the request completes keeps the map to requests in flight; any
		// later callback for that id finds no tracker and skips it.
		network.on(RequestCompleted.class, event -> trackers.remove(event.urlRequest().id()));

		// Challenges are answered as for click-and-script: proxy from config or profile, others
		// asked in a dialog.
		if (!scriptBrowserSettings.isEnableAuth())
		{
			// The challenge handler is installed only when isEnableAuth is false; otherwise no
			// AuthenticateCallback is set here.
			ChromeWebClickHttpListener authListener = new ChromeWebClickHttpListener(chromeMainFrame);
			network.set(AuthenticateCallback.class,
			        (AuthenticateCallback) (params, action) -> authListener.onAuthRequired(params, action));
		}

		// Cookies may always be read and set, whether or not capture is on.
		network.set(CanGetCookiesCallback.class,
		        (CanGetCookiesCallback) (params) -> CanGetCookiesCallback.Response.can());

		network.set(CanSetCookieCallback.class,
		        (CanSetCookieCallback) (params) -> CanSetCookieCallback.Response.can());
	}

	/**
	 * Starts a tracker for the request, with its method and headers, while capture is on.
	 */
	private BeforeStartTransactionCallback.Response onBeforeStartTransaction(BeforeStartTransactionCallback.Params params)
	{
		try
		{
			// With capture off nothing is stored, so the upload and headers callbacks find no
			// tracker for this request and leave it alone.
			if (chromeUtils.isCaptureRequestAndResponse())
			{
				// The URL is passed through Utils.checkUrlFormat before it is used, together with
				// the method and the "capture" tag, to obtain the tracker.
				String url = Utils.checkUrlFormat(params.urlRequest().url());
				String method = params.urlRequest().method();
				URLTracker tracker = Utils.getURLTracker(url, method, "capture");
				tracker.setMethod(method);
				// Request headers are kept as "Name: value" lines, e.g. Accept with text/html
				// becomes "Accept: text/html".
				tracker.setRequestHeaders(toLines(params.httpHeaders()));
				tracker.setStartTime(System.currentTimeMillis());
				// Keyed by the request id, which is what the later callbacks receive to find this
				// tracker.
				trackers.put(params.urlRequest().id(), tracker);
				Utils.scriptLog.debugLog(className, "onBeforeStartTransaction", "", "", "Capturing " + method + " " + url);
			}
		} catch (Exception e)
		{
			Utils.scriptLog.stackTraceLog(className, "onBeforeStartTransaction", "", "", "Exception-", e);
		}
		return BeforeStartTransactionCallback.Response.proceed();
	}

	/**
	 * Request body: the text as sent, or for multipart data name=value of each part (the file name
	 * for a file part), joined with '&'.
	 */
	private BeforeSendUploadDataCallback.Response onBeforeSendUploadData(BeforeSendUploadDataCallback.Params params)
	{
		try
		{
			URLTracker tracker = trackers.get(params.urlRequest().id());
			UploadData uploadData = params.uploadData();
			// Nothing is set when capture was off at the request's start or when the request has
			// no upload data; upload types other than text and multipart also leave the body
			// unset.
			if (tracker != null && uploadData != null)
			{
				if (uploadData instanceof TextData)
				{
					tracker.setRequestBody(((TextData) uploadData).data());
				} else if (uploadData instanceof MultipartFormData)
				{
					StringBuilder body = new StringBuilder();
					for (MultipartFormData.Part part : ((MultipartFormData) uploadData).data())
					{
						// A file part contributes its file name, and a part with neither text nor
						// file contributes an empty value; e.g. parts user=a and a file doc.pdf
						// named "file" give "user=a&file=doc.pdf".
						String value = part.textValue().orElseGet(() -> part.fileValue().map(file -> file.name()).orElse(""));
						// The '&' goes only before the second and later parts, since the builder
						// is empty only before the first one.
						body.append(body.length() > 0 ? "&" : "").append(part.name()).append("=").append(value);
					}
					tracker.setRequestBody(body.toString());
				}
			}
		} catch (Exception e)
		{
			Utils.scriptLog.stackTraceLog(className, "onBeforeSendUploadData", "", "", "Exception-", e);
		}
		return BeforeSendUploadDataCallback.Response.proceed();
	}

	private ReceiveHeadersCallback.Response onReceiveHeaders(ReceiveHeadersCallback.Params params)
	{
		try
		{
			URLTracker tracker = trackers.get(params.urlRequest().id());
			if (tracker != null)
			{
				// Only the response code is taken from the response headers.
				tracker.setResponseCode(params.responseCode());
			}
		} catch (Exception e)
		{
			Utils.scriptLog.stackTraceLog(className, "onReceiveHeaders", "", "", "Exception-", e);
		}
		return ReceiveHeadersCallback.Response.proceed();
	}

	/**
	 * Keeps the header order as given.
	 */
	private static List<String> toLines(List<HttpHeader> headers)
	{
		List<String> lines = new ArrayList<String>();
		for (HttpHeader header : headers)
			lines.add(header.name() + ": " + header.value());
		return lines;
	}
}
