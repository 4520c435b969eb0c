package com.ixrorio.script.formatters.c;

import com.ixrorio.browser.Utils;
import com.ixrorio.script.elements.AbstractElement;
import com.ixrorio.script.formatters.OutputFormatter;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * C flow of the WebC(HTTP/HTML), WebBrowser and WebJava(HTTP/HTML) protocols: one ns_web_url
 * call per captured page in <flow>.c, plus the support files of a new script.
 */
public class WebCFormattor implements OutputFormatter {

	private String className = "WebCFormattor";

	public void generateScripts(List<AbstractElement> pageList, Map urlMap) {
		Utils.scriptLog.debugLog(className, "generateScripts", "", "", "Method called. Pages = " + urlMap.size());
		try {
			File scriptDir = new File(Utils.getScriptNameWithPath());
			WebCGenerator.createSupportFiles(scriptDir, "WebC");
			Utils.createFile(scriptDir + File.separator + Utils.getFlowName() + ".c",
					WebCGenerator.getFlowStart() + WebCGenerator.getPages(urlMap) + "}\n");
		} catch (Exception e) {
			Utils.scriptLog.stackTraceLog(className, "generateScripts", "", "", "Exception ", e);
		}
	}
}
