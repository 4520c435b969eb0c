// Stand-in for JxBrowser (not the library): the network callbacks and events of an engine.
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.internal.Handlers;

public final class Network extends Handlers {
}
