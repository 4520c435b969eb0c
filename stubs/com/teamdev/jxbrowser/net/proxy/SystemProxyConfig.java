// Stand-in for JxBrowser (not the library): requests use the system's proxy selection.
package com.teamdev.jxbrowser.net.proxy;

public final class SystemProxyConfig implements ProxyConfig {
	private SystemProxyConfig() {
	}

	public static SystemProxyConfig newInstance() {
		return new SystemProxyConfig();
	}
}
