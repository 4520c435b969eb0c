package com.ixrorio.script.formatters.html;

import com.ixrorio.browser.Utils;
import com.ixrorio.script.RDTelements.Click;
import com.ixrorio.script.formatters.RDTOutputFormatter;
import com.ixrorio.script.formatters.c.WebCGenerator;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pac1.Bean.ScriptFlowUtils;

/**
 * C flow of the RealDeviceTesting(RDT) protocol: each Click/SendKey step's line in <flow>.c with
 * the think time to the next step between them, the comments before the step that follows them
 * and the custom transactions placed as in the click-and-script flow, plus the support files of
 * a new script.
 */
public class GenerateRDTFlow implements RDTOutputFormatter {

	private String className = "GenerateRDTFlow";

	public void generateScripts(List<Click> steps, Map urlMap) {
		Utils.scriptLog.debugLog(className, "generateScripts", "", "", "Method called. Steps = " + steps.size());
		try {
			File scriptDir = new File(Utils.getScriptNameWithPath());
			WebCGenerator.createSupportFiles(scriptDir, "RDT");
			StringBuilder flow = new StringBuilder(WebCGenerator.getFlowStart());
			TreeMap<Long, String> comments = new TreeMap<Long, String>(Utils.eventComments);
			ClickAndScript transactions = new ClickAndScript();
			for (int index = 0; index < steps.size(); index++) {
				long time = steps.get(index).getPageTimeStamp();
				flow.append(transactions.addCustomEndTransactionToPages(time, "c", false, ScriptFlowUtils.appendIndent()));
				if (index > 0)
					flow.append("\n").append(WebCGenerator.getThinkTime(steps.get(index - 1).getPageTimeStamp(), time)).append("\n");
				flow.append(WebCGenerator.getComments(comments, time))
						.append(transactions.addCustomStartTransactionToPages(time, "c", ScriptFlowUtils.appendIndent()));
				flow.append(ScriptFlowUtils.appendIndent()).append(steps.get(index).toString()).append(Utils.END_OF_LINE);
			}
			flow.append(transactions.addCustomEndTransactionToPages(0, "c", true, ScriptFlowUtils.appendIndent()));
			flow.append(WebCGenerator.getComments(comments, Long.MAX_VALUE)).append("}\n");
			Utils.createFile(scriptDir + File.separator + Utils.getFlowName() + ".c", flow.toString());
		} catch (Exception e) {
			Utils.scriptLog.stackTraceLog(className, "generateScripts", "", "", "Exception ", e);
		}
	}
}
