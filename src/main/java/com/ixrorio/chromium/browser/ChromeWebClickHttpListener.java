package com.ixrorio.chromium.browser;

import com.cavisson.ixrorio.gui.java.client.common.HeaderData;
import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.ixrorio.browser.Utils;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.File;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.MultipartFormData;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.callback.AuthenticateCallback;
import com.teamdev.jxbrowser.net.callback.BeforeSendUploadDataCallback;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.CanGetCookiesCallback;
import com.teamdev.jxbrowser.net.callback.CanSetCookieCallback;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.impl.xpath.regex.RegularExpression;

import pac1.Bean.ScriptUtilsBean;

/**
 * @depends: Jxbrowser lib
 *
 *             Attached this listener to Engine. This listener is capable to
 *             override header and can access content of upload data.
 */
public class ChromeWebClickHttpListener
{
	private static String className = ChromeWebClickHttpListener.class.getSimpleName();
	private Browser browser;
	private String proxyServerAuthenticationUser;
	private String proxyServerAuthenticationPassword;
	private ChromeMainFrame chromeMainFrame;

	public ChromeWebClickHttpListener(ChromeMainFrame chromeMainFrame)
	{
		Utils.scriptLog.debugLog(className, "", "", "", "constructor called.");
		this.chromeMainFrame = chromeMainFrame;
		this.browser = this.chromeMainFrame.getBrowserInstance();
		// Both setters write the same two fields: the HTTP setter chooses them, and a set HTTPS key
		// then overrides them.
		setProxyAuthenticationUserAndPasswordForHTTP();
		setProxyAuthenticationUserAndPasswordForHTTPS();

	}

	/**
	 * Registers the network callbacks on the engine.
	 */
	public void addAllSubscriptionsToEngine()
	{
		ScriptBrowserSettings scriptBrowserSettings = Utils.getScriptBrowserSettings();
		Network network = chromeMainFrame.getEngine().network();

		/**** Updating the user defined header *******/
		network.set(BeforeStartTransactionCallback.class,
		        (params) -> onBeforeSendHeaders(params));

		network.set(BeforeSendUploadDataCallback.class,
		        (params) -> formatUploadData(params));

		// The authenticate callback is registered only when isEnableAuth() is false.
		if (!scriptBrowserSettings.isEnableAuth())
		{
			network.set(AuthenticateCallback.class,
			        (params, action) -> onAuthRequired(params, action));
		}

		// Every cookie read and write is allowed, whatever the request.
		network.set(CanGetCookiesCallback.class,
		        (params) -> CanGetCookiesCallback.Response.can());

		network.set(CanSetCookieCallback.class,
		        (params) -> CanSetCookieCallback.Response.can());

	}

	/**
	 * @param browser
	 *            set browser instance.
	 */
	public void setBrowserInstance(Browser browser)
	{
		this.browser = browser;
	}

	/**
	 * @return current browser instance.
	 */
	public Browser getBrowserInstance()
	{
		return this.browser;
	}

	public String getProxyServerAuthenticationUser()
	{
		return this.proxyServerAuthenticationUser;
	}

	public void setProxyServerAuthenticationUser(String user)
	{
		this.proxyServerAuthenticationUser = user;
	}

	public String getProxyServerAuthenticationPassword()
	{
		return this.proxyServerAuthenticationPassword;
	}

	public void setProxyServerAuthenticationPassword(String password)
	{
		this.proxyServerAuthenticationPassword = password;
	}

	/**
	 * Each test converts the configured url pattern with getRegexStr, compiles a new Xerces
	 * expression and matches it against the whole request url.
	 */
	private BiPredicate<String, String> patternCheck = (pattern, url) -> {
		return new RegularExpression(ScriptUtilsBean.getRegexStr(pattern)).matches(url);
	};

	/**
	 * Add global header in request.
	 * 
	 * @param params
	 *            transaction parameters
	 * @return override response with the changed headers, or proceed
	 */
	public BeforeStartTransactionCallback.Response onBeforeSendHeaders(BeforeStartTransactionCallback.Params params)
	{
		try
		{
			final ScriptBrowserSettings scriptBrowserSettings = Utils.getScriptBrowserSettings();
			List<HttpHeader> list = params.httpHeaders();
			// The engine's header list is copied so entries can be set and appended by index
			// before being returned in an override.
			ArrayList<HttpHeader> httpHeader = new ArrayList<>(list);

			if (scriptBrowserSettings.getModifiedHeaderMap().size() > 0)
			{
				modifyHeaderMap(scriptBrowserSettings.getModifiedHeaderMap(), params, httpHeader);
			}

			// The copied list, with any change made by modifyHeaderMap, is returned for every
			// request, whether or not a user agent is configured.
			if (!scriptBrowserSettings.getUserAgent().equals(""))
			{
				// The configured User-Agent replaces any User-Agent entry already in the list.
				httpHeader.removeIf(header -> header.name().equalsIgnoreCase("User-Agent"));
				httpHeader.add(HttpHeader.of("User-Agent", scriptBrowserSettings.getUserAgent()));
			}
			return BeforeStartTransactionCallback.Response.override(httpHeader);
		} catch (Exception e)
		{
			// Any failure falls through to proceed, leaving the request untouched.
			e.printStackTrace();
		}
		return BeforeStartTransactionCallback.Response.proceed();
	}

	/**
	 * Adds the configured headers that are not already present in the request.
	 */
	private void addHeader(Collection<LinkedList<HeaderData>> values, BeforeStartTransactionCallback.Params params,
	        ArrayList<HttpHeader> headerList)
	{
		// Flattens all url-pattern groups. A configured header whose key matches a request header
		// name, ignoring case, is dropped, so only new names are added.
		List<HeaderData> allHeaderDataList = values.stream().flatMap(list -> list.stream()).collect(Collectors.toList());

		if (allHeaderDataList == null)
			return;

		for (HttpHeader entry : headerList)
		{
			// Example: configured keys [Accept, X-Id, accept] and request header "Accept" give
			// rmIdx [0, 2], removed as 2 then 0, leaving [X-Id].
			ArrayList<Integer> rmIdx = new ArrayList<>();
			for (int i = 0; i < allHeaderDataList.size(); i++)
			{
				// It should not comes here if entry is null

				if ((entry != null) && (entry.name().equalsIgnoreCase(allHeaderDataList.get(i).getHeaderKey())))
				{
					rmIdx.add(i);
				}
			}

			// remove from the highest index down so the remaining indexes stay valid
			Collections.reverse(rmIdx);
			rmIdx.stream().forEach(idx -> {
				// intValue() selects remove(int). Passing the Integer would call remove(Object),
				// which removes nothing from a list of HeaderData.
				allHeaderDataList.remove(idx.intValue());
			});
		}

		// Remaining headers are added only when their own url pattern matches the request url, and
		// each added one is recorded.
		allHeaderDataList.stream().filter(entry -> patternCheck.test(entry.getUrlPattern(), params.urlRequest().url()))
		        .map(entry -> HttpHeader.of(entry.getHeaderKey(), entry.getHeaderValue())).forEach(entry -> {
			        headerList.add(entry);
			        updateHeaderList("\"HEADER=" + entry.name() + ":" + entry.value());
		        });
	}

	/**
	 * Replaces or appends the configured headers for the request url.
	 * 
	 * @param httpHeaderMap
	 *            configured headers
	 * @param params
	 *            transaction parameters
	 * @param httpHeader
	 *            headers of the request, changed in place
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", })
	private void modifyHeaderMap(Map httpHeaderMap, BeforeStartTransactionCallback.Params params,
	        ArrayList<HttpHeader> httpHeader)
	{

		// Only the map's values are used. Configured headers are grouped by url pattern so each
		// pattern is tested once per request header.
		Map<String, LinkedList<HeaderData>> headerDataMap = new HashMap<>();
		for (Object entry : httpHeaderMap.keySet())
		{
			HeaderData hd = (HeaderData) httpHeaderMap.get(entry);
			LinkedList<HeaderData> headerDataList = null;
			if (headerDataMap.get(hd.getUrlPattern()) == null)
			{
				headerDataList = new LinkedList<HeaderData>();
				headerDataList.add(hd);
				headerDataMap.put(hd.getUrlPattern(), headerDataList);
			} else
			{
				headerDataMap.get(hd.getUrlPattern()).add(hd);
			}
		}

		// Headers are changed by index in the copied list
		for (int i = 0; i < httpHeader.size(); i++)
		{
			// Copies of i and the header are needed because the lambdas below can capture only
			// effectively final locals.
			int index = i;
			HttpHeader hdr = httpHeader.get(index);

			headerDataMap.keySet().stream().filter(entry -> patternCheck.test(entry, params.urlRequest().url()))
			        .map(entry -> headerDataMap.get(entry)).forEach(entry -> {

				        StringBuffer allHeadersTxt = new StringBuffer();

				        // Matching is by name, ignoring case. REPLACE sets the configured value,
				        // and any other mode appends it to the original value, e.g. "gzip" plus
				        // "br" gives "gzip, br". Because hdr stays the original header, several
				        // matching entries each start from it and the last one written wins.
				        entry.stream().filter(value -> (value.getHeaderKey().equalsIgnoreCase(hdr.name())))
				                .forEach(obj -> {
					                if (obj.getMode() == HeaderData.REPLACE)
					                {
						                allHeadersTxt.append("\"HEADER=" + obj.getHeaderKey() + ":" + obj.getHeaderValue()
						                        + "\n");
						                httpHeader.set(index, HttpHeader.of(obj.getHeaderKey(), obj.getHeaderValue()));
						                updateHeaderList("\"HEADER=" + obj.getHeaderKey() + ":" + obj.getHeaderValue());
					                } else
					                {
						                httpHeader.set(
						                        index,
						                        HttpHeader.of(obj.getHeaderKey(), hdr.value().toString() + ", "
						                                + obj.getHeaderValue()));
						                updateHeaderList("\"HEADER=" + obj.getHeaderKey() + ":"
						                        + hdr.value().toString() + ", " + obj.getHeaderValue());
					                }
				                });
			        });
		}

		// Runs after the replacements, so headers already present in the request are not added a
		// second time.
		addHeader(headerDataMap.values(), params, httpHeader);
	}

	public void updateHeaderList(String value)
	{
		// Records from all requests go into the one shared Utils.rbuHeaderSet.
		Utils.rbuHeaderSet.add(value);
	}

	/**
	 * It is required to modify headers like Referrer, ifModifiedSince.
	 * 
	 * @param header
	 */
	private void modifyHeaders(HttpHeader header)
	{
		final ScriptBrowserSettings scriptBrowserSettings = Utils.getScriptBrowserSettings();

		Object[] headerList = scriptBrowserSettings.getHeaderMap().keySet().toArray();
		String[] arguments;
		String value = "";
		for (int i = 0; i < scriptBrowserSettings.getHeaderMap().size(); i++)
		{
			String headerName = (String) headerList[i];
			arguments = scriptBrowserSettings.getHeaderMap().get(headerName);
			try
			{
				if (header.name().toString().toLowerCase().equals(headerName.toLowerCase()))
				{
					// modify headers value
					if (arguments[1].equals("true"))
						BeforeStartTransactionCallback.Response.override(Arrays.asList(HttpHeader.of(headerName, header.value().toString() + ", " + arguments[2])));
					else
						BeforeStartTransactionCallback.Response.override(Arrays.asList(HttpHeader.of(headerName, arguments[2])));

				}
			} catch (Exception e)
			{
				Utils.scriptLog.stackTraceLog(className, "setRequestHeader", "", "", "Exception-", e);

			}
		}
	}

	/**
	 * copy the file from given location to the recorded/edited Script location.
	 * 
	 * @param params
	 *            upload parameters
	 * @return proceed response
	 */
	public BeforeSendUploadDataCallback.Response formatUploadData(BeforeSendUploadDataCallback.Params params)
	{
		try
		{
			// Only POST, PUT and PATCH bodies are inspected, and only multipart form data. The
			// upload itself is never altered, and the callback always proceeds.
			if ("POST".equals(params.urlRequest().method()) || "PUT".equals(params.urlRequest().method())
			        || "PATCH".equals(params.urlRequest().method()))
			{
				StringBuffer fileToBeRenamed = new StringBuffer();
				UploadData uploadData = params.uploadData();
				if (uploadData == null)
				{
					return BeforeSendUploadDataCallback.Response.proceed();
				}

				if (uploadData instanceof MultipartFormData)
				{
					((MultipartFormData) uploadData).data().forEach(entry -> {
						String path = null;
						Optional<File> file = entry.fileValue();
						if (file.isPresent())
						{
							// An absent path makes get() throw. The outer catch then logs it, and
							// the remaining parts are not copied.
							path = file.get().pathValue().get();
							if (null != path)
							{
								java.io.File sourceFileLocation = new java.io.File(path);
								String recordScriptDirPath = Utils.getScriptNameWithPath();
								try
								{

									// Copies go into the directory from getScriptNameWithPath. A
									// failed copy is logged and the loop moves on to the next file
									// part.
									FileUtils.copyFileToDirectory(sourceFileLocation, new java.io.File(
									        recordScriptDirPath));
								} catch (IOException e)
								{
									Utils.scriptLog.stackTraceLog(className, "onBeforeSendUploadData", "", "",
									        "Exception-", e);
								}
							}
						}
					});
				}
			}
		} catch (Exception e)
		{
			Utils.scriptLog.stackTraceLog(className, "onBeforeSendUploadData", "", "", "Exception-", e);
		}
		return BeforeSendUploadDataCallback.Response.proceed();
	}

	/**
	 * Proxy authenticate call back.
	 * 
	 * @param params
	 * @param action
	 */
	public void onAuthRequired(final AuthenticateCallback.Params params, final AuthenticateCallback.Action action)
	{
		try
		{
			// Proxy challenges use the configured credentials, and a null or "NA" user cancels
			// the request. Other challenges prompt the user.
			if (params.isProxy())
			{
				if (getProxyServerAuthenticationUser() == null || getProxyServerAuthenticationUser().equals("NA"))
				{
					action.cancel();
					return;
				}
				action.authenticate(getProxyServerAuthenticationUser(), getProxyServerAuthenticationPassword());

			} else
			{
				showPopUpForAuthentication(action);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Display pop up to enter username and password for authentication.
	 * 
	 * @param action
	 */
	private void showPopUpForAuthentication(final AuthenticateCallback.Action action)
	{
		// The dialog runs on the Swing event thread, so this returns at once and the action is
		// completed later from there.
		SwingUtilities.invokeLater(() -> {
			JPanel panel = new JPanel();
			panel.setLayout(new GridLayout(2, 2));// 2 lines 2 columns

			JLabel labelUsername = new JLabel("Username:");
			JLabel labelPassword = new JLabel("Password:");
			JTextField username = new JTextField();
			JPasswordField password = new JPasswordField();

			panel.add(labelUsername);
			panel.add(username);
			panel.add(labelPassword);
			panel.add(password);
			int option = JOptionPane.showConfirmDialog(null, panel, "Enter your password:", JOptionPane.OK_CANCEL_OPTION,
			        JOptionPane.PLAIN_MESSAGE);
			// Any other result, including closing the dialog, cancels the request.
			if (option == JOptionPane.OK_OPTION)
			{
				action.authenticate(username.getText(), new String(password.getPassword()));
				try
				{
					// Stored in the form "AuthCredential=user:password".
					Utils.setAuthentication = "AuthCredential=" + username.getText() + ":"
					        + new String(password.getPassword());
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else
			{
				action.cancel();
			}
		});
	}

	private void setProxyAuthenticationUserAndPasswordForHTTP()
	{
		// With the system proxy, a config value other than "NA" is split at "/": "u/p/q" gives
		// user "u" and password "p". A value without "/" throws ArrayIndexOutOfBoundsException out
		// of the constructor. Otherwise the HTTP server credentials from the browser settings are
		// used.
		if (Utils.getScriptBrowserSettings().getProxySetting() == ScriptBrowserSettings.SYSTEMPROXY
		        && !Utils.scriptConfig.getValue("ixrorio.script.proxyServer.http.authentication").equals("NA"))
		{
			String auth[] = Utils.scriptConfig.getValue("ixrorio.script.proxyServer.http.authentication").split("/");
			setProxyServerAuthenticationUser(auth[0]);
			setProxyServerAuthenticationPassword(auth[1]);
		} else
		{
			setProxyServerAuthenticationUser(Utils.getScriptBrowserSettings().getHttpServerUserName());
			setProxyServerAuthenticationPassword(Utils.getScriptBrowserSettings().getHttpServerPassword());
		}
	}

	private void setProxyAuthenticationUserAndPasswordForHTTPS()
	{
		// Same rule with the HTTPS key. This runs last, so a set HTTPS key wins; otherwise what
		// the HTTP setter chose stays.
		if (Utils.getScriptBrowserSettings().getProxySetting() == ScriptBrowserSettings.SYSTEMPROXY
		        && !Utils.scriptConfig.getValue("ixrorio.script.proxyServer.https.authentication").equals("NA"))
		{
			String auth[] = Utils.scriptConfig.getValue("ixrorio.script.proxyServer.https.authentication").split("/");
			setProxyServerAuthenticationUser(auth[0]);
			setProxyServerAuthenticationPassword(auth[1]);
		}
	}

}
