/*
 * Writes a recording's script files into the script directory: support files for a new recording,
 * then a flow file with one API call per recorded element, each followed by a think-time call.
 * Steps are wrapped either in one transaction per step or in custom transactions taken from
 * Utils.customTrxList. Custom transactions are started before the first step whose time exceeds
 * their start time. Their end times wait in two parallel sorted lists kept on this instance, and
 * each is ended after the step that precedes the first step whose time exceeds it. Whatever is
 * still open after the last step is ended there.
 */
package com.ixrorio.script.formatters.html;

import com.ixrorio.browser.Utils;
import com.ixrorio.script.elements.AbstractElement;
import com.ixrorio.script.formatters.OutputFormatter;
import com.ixrorio.script.formatters.legacy.ScriptCaptureGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pac1.Bean.ScriptFlowUtils;

public class ClickAndScript implements OutputFormatter {

	private String className = "ClickAndScript";

	/**
	 * Path separators and script lines in this class use this line ending for the text written
	 * between calls.
	 */
	public static String CLICK_AND_SCRIPT_DIR = "clickAndScript";
	public static String END_OF_LINE = "\n";
	/**
	 * Pending custom-transaction end times, kept ascending by fillDataInSortedOrder; index i here
	 * pairs with index i of endTrxListName.
	 */
	private ArrayList<Double> endTrxListTime = new ArrayList<Double>();
	private ArrayList<String> endTrxListName = new ArrayList<String>();
	File scriptDir;
	private String scriptType;
	private String nsAPiAppend = "";

	/**
	 * scriptType is "java" only for protocol "WebClickAndScript(JAVA)" in any letter case; every
	 * other protocol gives "c", which also becomes the flow file's extension.
	 */
	public ClickAndScript() {
		if(Utils.getProtocol().equalsIgnoreCase("WebClickAndScript(JAVA)"))
			scriptType= "java";
		else
			scriptType= "c";
		 
		// In Java flows each API call assigns its result to status, which the flow method returns
		// at its end.
		nsAPiAppend = scriptType.equalsIgnoreCase("java") ? 
								"status = nsApi." : 
								"";
		// The directory is created up front so the file writers below can create files in it; an
		// existing directory is left as it is.
		scriptDir = new File (Utils.getScriptNameWithPath());
		scriptDir.mkdirs();
	}

	/**
	 * Writes the flow file: header, function or class opening, then for each element its comments,
	 * its call and a think time, and finally leftover comments and the closing text. A write
	 * failure is logged rather than thrown, and the writer is closed in finally in every case.
	 */
	private void generateFlowFile(List<AbstractElement> pageList){
		Utils.scriptLog.debugLog(className, "generateEventsCapture","" ,"" ,"Method called.");
		FileWriter FlowwriterStream = null;

		try {
			String cEnd = "}" + Utils.END_OF_LINE;
			// The Java closing returns status and closes both the execute method and the class;
			// the C closing only closes the function.
			String javaEnd = ScriptCaptureGenerator.TAB_LEVEL2 + "return status;" + Utils.END_OF_LINE + ScriptCaptureGenerator.TAB_LEVEL1 + "}" + Utils.END_OF_LINE + "}" +
					Utils.END_OF_LINE;
			String cStart = "void " + Utils.getFlowName() + "()" + Utils.END_OF_LINE + "{" + Utils.END_OF_LINE; 
			String javaStart = "public class " +Utils.getFlowName() + " implements NsFlow"+Utils.END_OF_LINE+"{"+Utils.END_OF_LINE+ 
					ScriptCaptureGenerator.TAB_LEVEL1 + "public int execute(NSApi nsApi) throws Exception"+Utils.END_OF_LINE+
					ScriptCaptureGenerator.TAB_LEVEL1 + "{"+Utils.END_OF_LINE+
					ScriptCaptureGenerator.TAB_LEVEL2 + "int status = 0;"+Utils.END_OF_LINE+Utils.END_OF_LINE;
					
			// For flow name "flow1" and type "java" this creates flow1.java in the script
			// directory, replacing any earlier file of that name.
			FlowwriterStream   = new FileWriter(new File(scriptDir + File.separator + Utils.getFlowName() + "."+scriptType));
			FlowwriterStream.write( scriptType.equalsIgnoreCase("java") ? 
								 ScriptFlowUtils.getHeadersForJavaType(
															  Utils.getFlowName(),
									 			        	  Utils.getScriptName(),
									 			        	  true,
									 			        	  Utils.getScriptBrowserSettings().getUserName(),
									 			        	  Utils.getScriptBrowserSettings().getBuildVersion(),
									 			        	  "",
									 			        	  Utils.getScriptBrowserSettings().isScriptOldPackageType() ) : 
									 			        	  ScriptFlowUtils.getHeaders(Utils.getFlowName(),
									 			        		true,
									 			        		Utils.getScriptBrowserSettings().getUserName(),
									 			        		Utils.getScriptBrowserSettings().getBuildVersion()));
			FlowwriterStream.write(scriptType.equalsIgnoreCase("java") ? 
						javaStart : cStart );

			for (int index = 0; index < pageList.size(); index++) {
				AbstractElement element = pageList.get(index);
				
					// Comments are written as stored, each after an indent, and before the step
					// they belong to; no line break is added here.
					if(element.getCommentList()!=null ){
						for(String comment : element.getCommentList()){
							FlowwriterStream.write(ScriptFlowUtils.appendIndent() + comment);
						}
					}
				
				// With per-step transactions each call is wrapped in a transaction named after its
				// step, and the custom transaction lists are not touched.
				if( Utils.getScriptBrowserSettings().isAddTransaction()){
					addTransactionToFlow(FlowwriterStream, element);
				} 
				else
				{
					// Custom transactions whose start time lies before this step's recorded time
					// are opened just before the step's call.
					if(Utils.clickListVsTimeList!=null){
					FlowwriterStream.write(addCustomStartTransactionToPages(  Utils.clickListVsTimeList.get(element.getStepName()) , 
																			  scriptType,
																			  ScriptFlowUtils.appendIndent()
																		   ));
					}
					FlowwriterStream.write(ScriptFlowUtils.appendIndent() + nsAPiAppend+element.toString());
					FlowwriterStream.write(END_OF_LINE);

					//end trx code
					if(Utils.clickListVsTimeList!=null){
					// After a step, transactions ending before the next step's time are closed;
					// after the last step, every remaining one is closed.
					if((index+1)<pageList.size()){
						FlowwriterStream.write(addCustomEndTransactionToPages( Utils.clickListVsTimeList.get(pageList.get(index+1).getStepName()), 
								scriptType,false,ScriptFlowUtils.appendIndent())); 
					}
					else if(index==(pageList.size()-1)){
						FlowwriterStream.write(addCustomEndTransactionToPages(Utils.clickListVsTimeList.get(element.getStepName()), 
								scriptType,true,ScriptFlowUtils.appendIndent()));
						}
					}
				}
				
				// A think time follows every step in both transaction modes.
				addThikTimeToPage(FlowwriterStream, index, pageList);
				FlowwriterStream.write(END_OF_LINE);
				FlowwriterStream.write(END_OF_LINE);
			}
			// Comments made after the last step were handed to no step: they go at the end.
			for (String comment : Utils.eventComments.values())
				FlowwriterStream.write(ScriptFlowUtils.appendIndent() + comment + END_OF_LINE);
			//end of flow file
			FlowwriterStream.write(scriptType.equalsIgnoreCase("java") ? 
									  javaEnd : cEnd );
		} catch (IOException ie) {
			Utils.scriptLog.stackTraceLog(className, "generateEventsCapture", "" ,"" ,
					"IOException in creating file ", ie);
		}finally {
			try {
				if (null != FlowwriterStream) {
					FlowwriterStream.close();
				}
			} catch (IOException ioe) {
				Utils.scriptLog.stackTraceLog(className, "generateEventsCapture", "" ,"" ,
						"Exception in closing stream for file ", ioe);
			}
		}
	}

	/**
	 * Wraps one step call in ns_start_transaction and ns_end_transaction named after the step.
	 * Failures other than write errors, such as one thrown by the element's toString, are logged,
	 * the rest of this step is skipped, and the flow goes on.
	 */
	private void addTransactionToFlow(FileWriter FlowwriterStream,AbstractElement element) throws IOException{
		Utils.scriptLog.debugLog(className, "addTransactionToFlow ","" ,"" ,"Method called.");
		try {


			FlowwriterStream.write(END_OF_LINE);
			FlowwriterStream.write(ScriptFlowUtils.appendIndent());
			FlowwriterStream.write(nsAPiAppend + "ns_start_transaction(\""+ element.getStepName() +"\");"+END_OF_LINE);
			FlowwriterStream.write(ScriptFlowUtils.appendIndent() + nsAPiAppend+element.toString());
			FlowwriterStream.write(END_OF_LINE);
			FlowwriterStream.write(ScriptFlowUtils.appendIndent());
			FlowwriterStream.write(nsAPiAppend + "ns_end_transaction(\""+ element.getStepName() +"\", NS_AUTO_STATUS);"+END_OF_LINE);

		} catch (IOException e) {
			// A failed write stops the flow file, as in generateFlowFile.
			throw e;
		} catch (Exception e) {
			Utils.scriptLog.stackTraceLog(className, "addTransactionToFlow ","" ,"" ,
					"Exception occurs in adding transactrion. ", e);
		}
	}

	/**
	 * Think time is the seconds from this page's start to the next page's timestamp. The start is
	 * the page load time when it is positive, else the page timestamp. Example: load time 12500,
	 * next timestamp 15000 gives (15000-12500)/1000 = 2.5, written as ns_page_think_time(2.5);.
	 * Non-write failures are logged and no think time is written.
	 */
	private void addThikTimeToPage(FileWriter FlowwriterStream, int index,List<AbstractElement> pageList) throws IOException{
		Utils.scriptLog.debugLog(className, "addThikTimeToPage ","" ,"" ,"Method called.");
		try {
			double pageEndTime = 0;
			long pageStartTime = pageList.get(index).getPageTimeStamp();
			if(pageList.get(index).getPageLoadTime()>0)
				pageStartTime=pageList.get(index).getPageLoadTime();	

			// The last page has no successor, so its think time runs up to the moment the file is
			// generated.
			if (index == (pageList.size()-1)) 			
				pageEndTime = (System.currentTimeMillis() - pageStartTime) / 1000.0;
			else
				pageEndTime = (pageList.get(index+1).getPageTimeStamp() - pageStartTime) /1000.0;

			// Keeps at most three decimals and drops trailing zeros: 3.0 prints as "3" and 1.23456
			// as "1.235", with a point whatever the default locale.
			DecimalFormat df = new DecimalFormat ( "###.###", DecimalFormatSymbols.getInstance(Locale.US) );

			FlowwriterStream.write(END_OF_LINE);
			FlowwriterStream.write(ScriptFlowUtils.appendIndent());
			FlowwriterStream.write(nsAPiAppend + "ns_page_think_time("+df.format(pageEndTime)+");"+END_OF_LINE);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			Utils.scriptLog.stackTraceLog(className, "addThikTimeToPage", "" ,"" ,
					"Exception occurs in adding pagethink time. ", e);
		}
	}

	/**
	 * Produces all script files for one recording; any exception is logged and the remaining steps
	 * are skipped.
	 */
	public void generateScripts(List<AbstractElement> pageList ,Map urlMap) {
		try{
			// Both protocol checks here are exact, case-sensitive matches, and support files are
			// written only when not recording into an existing script.
			if ( !Utils.isRecordToExistedScript() && Utils.getProtocol().equals("WebClickAndScript")){

			String FILE_init_script     = scriptDir + File.separator + "init_script.c";
			String FILE_exit_script     = scriptDir + File.separator + "exit_script.c";
			String FILE_SCRIPT_TYPE     = scriptDir + File.separator + ".script.type";
			String globalSpecFile       = scriptDir + File.separator + "registrations.spec";
			
			String dataToWriteInFile = ScriptFlowUtils.getDataForFile("init_script",
						                                               true,
				                                                   Utils.getScriptBrowserSettings().getUserName(),
						                                               Utils.getScriptBrowserSettings().getBuildVersion());
			Utils.createFile(FILE_init_script, dataToWriteInFile); 
			
			String dataToWriteInFileExit = ScriptFlowUtils.getDataForFile("exit_script",
						                                                true,
				                                                    Utils.getScriptBrowserSettings().getUserName(),
						                                                Utils.getScriptBrowserSettings().getBuildVersion());
			Utils.createFile(FILE_exit_script, dataToWriteInFileExit);

			String dataToWriteInFileType = ScriptFlowUtils.getDataForScriptTypeFile("C",
		                                                                     "ClickAndScript");
			Utils.createFile(FILE_SCRIPT_TYPE, dataToWriteInFileType);

			// registrations.spec holds just two blank lines.
			Utils.createFile(globalSpecFile, "\n\n");

			}
			
			if ( !Utils.isRecordToExistedScript() && 
					Utils.getProtocol().equals("WebClickAndScript(JAVA)")){

				String FILE_init_script     = scriptDir + File.separator + "init_script.java";
				String FILE_exit_script     = scriptDir + File.separator + "exit_script.java";
				String FILE_SCRIPT_TYPE     = scriptDir + File.separator + ".script.type";
				String globalSpecFile       = scriptDir + File.separator + "registrations.spec";
				String nsFlowFile			= scriptDir + File.separator + "NsFlow.java";
				String dataToWriteInFile = ScriptFlowUtils.getDataForJavaTypeFile("init_script",
											Utils.getScriptName() ,true,
											Utils.getScriptBrowserSettings().getUserName(),
											Utils.getScriptBrowserSettings().getBuildVersion());
				Utils.createFile(FILE_init_script, dataToWriteInFile); 
				
				String dataToWriteInFileExit = ScriptFlowUtils.getDataForJavaTypeFile("exit_script",
											  Utils.getScriptName() ,true,
											  Utils.getScriptBrowserSettings().getUserName(),
											  Utils.getScriptBrowserSettings().getBuildVersion());
				Utils.createFile(FILE_exit_script, dataToWriteInFileExit);

				Utils.createFile(globalSpecFile, "\n\n");
				
				String dataToWriteInFileType = ScriptFlowUtils.getDataForScriptTypeFile("JAVA",
														  "ClickAndScript(JAVA)");
				Utils.createFile(FILE_SCRIPT_TYPE, dataToWriteInFileType);
				String dataToWriteInNsFlow = ScriptFlowUtils.getDataForJavaTypeFile("NsFlow",
											 Utils.getScriptName() ,true,
											 Utils.getScriptBrowserSettings().getUserName(),
											 Utils.getScriptBrowserSettings().getBuildVersion());
				Utils.createFile(nsFlowFile, dataToWriteInNsFlow);
			}


			// The flow file is rewritten even when recording into an existing script, whereas
			// run-logic files are created only for a new one.
			generateFlowFile(pageList);
			if ( !Utils.isRecordToExistedScript() )
			   Utils.createRunlogicFiles(scriptType.toUpperCase());

			Utils.generateEventDetail(scriptDir, urlMap);
			Utils.generateUrlInfoListDetail(scriptDir, urlMap,pageList);
			Utils.generatePageAndPageListDetail(scriptDir.toString());
		}catch(Exception e){
			Utils.scriptLog.stackTraceLog(className, "generateScripts","" ,"" ,"Exception ", e);
		}
	}
	/**
	 * Consumes transactions from the head of Utils.customTrxList while their start time is
	 * strictly below stopAddTime, stopping at the first that is not. Each consumed one yields a
	 * start line and has its end time queued in sorted order. Example: starts 1.0, 3.0, 7.0 with
	 * stopAddTime 5.0 give two start lines and leave 7.0 for a later step.
	 */
	public String addCustomStartTransactionToPages(double stopAddTime , String scriptType , String indentLevel ){
		Utils.scriptLog.debugLog(className, "addCustomStartTransactionToPages ","" ,"" ,"Method called.");
		StringBuffer strBuff = new StringBuffer();
		double startTime;
		String nsAPI,trxName;
		
		// the head of the list is consumed each time, so the index stays at 0
		for(int i=0 ; i< Utils.customTrxList.size();){
			startTime = Utils.customTrxList.get(0).getStartTime();
			trxName = Utils.customTrxList.get(0).getTransactionName();
			if(startTime<stopAddTime){
				nsAPI =scriptType.equalsIgnoreCase("java") ?
						"status = nsApi." : "" ;
				strBuff.append(indentLevel+nsAPI+"ns_start_transaction(\""+trxName+"\");"+END_OF_LINE);
				 //fill transaction for pages.
				fillDataInSortedOrder(Utils.customTrxList.get(0).getEndTime(),trxName, endTrxListTime, endTrxListName);				
				Utils.customTrxList.remove(0);
			}
			else
				break;
		}
		return strBuff.toString();
	}
	
	/**
	 * Pops pending ends from the front of the sorted lists while their time is strictly below
	 * stopAddTime; for the last element it pops all of them. Example: pending A at 4.0 and B at
	 * 9.0 with stopAddTime 6.0 ends only A, but as last element ends A then B.
	 */
	public String addCustomEndTransactionToPages(double stopAddTime , String scriptType , boolean isLastelement,String indentLevel ){
		Utils.scriptLog.debugLog(className, "addCustomEndTransactionToPages ","" ,"" ,"Method called.");
		StringBuffer strBuff = new StringBuffer();
		double endTime;
		String nsAPI,trxName;
		for(int i=0 ; i< endTrxListTime.size();){
			endTime = endTrxListTime.get(0);
			trxName = endTrxListName.get(0);
			if(endTime<stopAddTime){
				nsAPI =scriptType.equalsIgnoreCase("java") ?
						"status = nsApi." : "" ;
				strBuff.append(indentLevel+nsAPI+"ns_end_transaction(\""+trxName+"\", NS_AUTO_STATUS);"+END_OF_LINE);
				// Both lists are removed from together so names stay aligned with their times.
				endTrxListTime.remove(0);
				endTrxListName.remove(0);
				i=0;
			}
			else if(isLastelement){
				nsAPI =scriptType.equalsIgnoreCase("java") ?
						"status = nsApi." : "" ;
				strBuff.append(indentLevel+nsAPI+"ns_end_transaction(\""+trxName+"\", NS_AUTO_STATUS);"+END_OF_LINE);
				endTrxListTime.remove(0);
				endTrxListName.remove(0);
				i=0;
			}
			else{
				break;
			}
		}
		return strBuff.toString();
	}
	/**
	 * Inserts before the first strictly greater time, or appends when none is greater, keeping
	 * both lists ascending and aligned. Equal times keep arrival order. Example: [2.0, 5.0] plus
	 * 3.0 gives [2.0, 3.0, 5.0]; plus another 5.0 appends it after the existing 5.0.
	 */
	void fillDataInSortedOrder(double endtime,String trxName, ArrayList<Double> endTrxListTime, ArrayList<String> endTrxListName){
		Utils.scriptLog.debugLog(className, "fillDataInSortedOrder ","" ,"" ,"Method called.");
		boolean isAdded = false;
		for(int index=0 ; index< endTrxListTime.size();index++)
		{
			if(endtime<endTrxListTime.get(index)){
				endTrxListTime.add(index,endtime);
				endTrxListName.add(index,trxName);
				isAdded=true;
				break;
			}
		}
		if(!isAdded){
			endTrxListName.add(trxName);
			endTrxListTime.add(endtime);
		}
	}
}
