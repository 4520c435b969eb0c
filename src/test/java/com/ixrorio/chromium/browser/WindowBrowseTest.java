package com.ixrorio.chromium.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrorio.browser.Utils;

import org.junit.Test;

public class WindowBrowseTest extends RecorderHarness {

	@Test
	public void mainOpensTheWindowOnTheProfileUrl() throws Exception {
		start("WebClickAndScript", null);
		assertEquals("Ixrorio Browser - default/scripts/demo/demoScript/demoFlow", recorder.chromeMainFrame.getTitle());
		assertTrue(seen.get("/index.html").contains("sessionId=abc123"));
		assertEquals("Home", Utils.clicks.get(0).getUserAction());
	}
}
