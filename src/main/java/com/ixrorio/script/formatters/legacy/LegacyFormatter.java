/*
 * Writes the WebLegacy flow as one script.capture file in the script folder, its text built by
 * ScriptCaptureGenerator from the page map; pageList is not read.
 */
package com.ixrorio.script.formatters.legacy;

import com.ixrorio.browser.Utils;
import com.ixrorio.script.elements.AbstractElement;
import com.ixrorio.script.formatters.OutputFormatter;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Flow of the WebLegacy(HTTP/HTML) protocol: the captured pages in the single script.capture file.
 */
public class LegacyFormatter implements OutputFormatter {

	private String className = "LegacyFormatter";

	public void generateScripts(List<AbstractElement> pageList, Map urlMap) {
		// Runs before the try, so a null urlMap throws here instead of being logged.
		Utils.scriptLog.debugLog(className, "generateScripts", "", "", "Method called. Pages = " + urlMap.size());
		// Failures are logged with their stack trace and not rethrown, so callers see no error.
		try {
			File scriptDir = new File(Utils.getScriptNameWithPath());
			Utils.createFile(scriptDir + File.separator + ScriptCaptureGenerator.SCRIPT_CAPTURE, ScriptCaptureGenerator.getScriptCapture(urlMap));
		} catch (Exception e) {
			Utils.scriptLog.stackTraceLog(className, "generateScripts", "", "", "Exception ", e);
		}
	}
}
