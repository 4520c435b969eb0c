package com.ixrorio.script.formatters.legacy;

import com.ixrorio.script.formatters.c.WebCGenerator;

import java.util.Map;

/**
 * The legacy single-file layout: script.capture holds the header and the whole flow, with the
 * same page calls as the C flow.
 */
public class ScriptCaptureGenerator {

	public static final String TAB_LEVEL1 = "\t";
	public static final String TAB_LEVEL2 = "\t\t";
	static final String SCRIPT_CAPTURE = "script.capture";

	static String getScriptCapture(Map urlMap) {
		return WebCGenerator.getFlowStart() + WebCGenerator.getPages(urlMap) + "}\n";
	}
}
