// Stand-in for JxBrowser (not the library): an engine's proxy settings (the system's by default).
package com.teamdev.jxbrowser.net.proxy;

public final class Proxy {
	private volatile ProxyConfig config = SystemProxyConfig.newInstance();

	public void config(ProxyConfig config) {
		this.config = config;
	}

	// Stand-in internal: read by the page loader.
	public ProxyConfig config() {
		return config;
	}
}
