// Stand-in for JxBrowser (not the library): requests go direct, through no proxy.
package com.teamdev.jxbrowser.net.proxy;

public final class DirectProxyConfig implements ProxyConfig {
	private DirectProxyConfig() {
	}

	public static DirectProxyConfig newInstance() {
		return new DirectProxyConfig();
	}
}
