package com.ixrorio.chromium.browser;

import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.ixrorio.browser.Utils;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.net.proxy.DirectProxyConfig;
import com.teamdev.jxbrowser.net.proxy.SystemProxyConfig;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the engine (DevTools port and proxy from the profile) and the recorder's browser with its
 * view.
 */
public class ChromeBrowserConfigurationSettings
{
	private static final String className = "ChromeBrowserConfigurationSettings";
	private static final int REMOTE_DEBUGGING_PORT = 9222;

	/** The view of each browser the recorder shows (main browser and popups). */
	public static Map<Browser, BrowserView> browserMap = new ConcurrentHashMap<Browser, BrowserView>();

	private Engine engine;

	public static Map<Browser, BrowserView> getBrowserMap()
	{
		return browserMap;
	}

	public Browser getBrowserWithConfiguration()
	{
		ScriptBrowserSettings settings = Utils.getScriptBrowserSettings();
		EngineOptions.Builder builder = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED);
		// The DevTools window loads its page from this port.
		if (settings.isEnableDevTool())
			builder.remoteDebuggingPort(REMOTE_DEBUGGING_PORT);

		// Refused without a valid licence: the exception goes to the caller, which logs it.
		engine = Engine.newInstance(builder.build());

		if (settings.getProxySetting() == ScriptBrowserSettings.SYSTEMPROXY)
			engine.proxy().config(SystemProxyConfig.newInstance());
		else
			engine.proxy().config(DirectProxyConfig.newInstance());

		Browser browser = engine.newBrowser();
		browserMap.put(browser, BrowserView.newInstance(browser));
		Utils.scriptLog.debugLog(className, "getBrowserWithConfiguration", "", "", "Browser created, proxy setting = " + settings.getProxySetting()
		        + ", DevTools = " + settings.isEnableDevTool());
		return browser;
	}

	public Engine getEngine()
	{
		return engine;
	}
}
