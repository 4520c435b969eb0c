// Stand-in for JxBrowser (not the library): how requests reach the network.
package com.teamdev.jxbrowser.net.proxy;

public interface ProxyConfig {
}
