/*
 * Launches and tears down a browser-based script recorder. main reads a profile file and a version
 * file to build the settings, registers the instance in Utils, and calls init. init sets system
 * properties and the look-and-feel, builds the ChromeMainFrame that loads the configured URL, and
 * registers output formatters chosen by the recording protocol. stopRecord later closes the pop-up
 * and dev-tools browsers, waits for page loading and engine disposal, disposes the frames and
 * returns the recording status text. The formatter lists and userName are static, so every
 * instance shares them.
 */
package com.ixrorio.chromium.browser;

import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.cavisson.ixrorio.gui.java.client.common.ScriptConfig;
import com.cavisson.ixrorio.gui.java.client.common.ScriptLog;
import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.tabbedFactory.ChromeToolBar;
import com.ixrorio.script.formatters.OutputFormatter;
import com.ixrorio.script.formatters.RDTOutputFormatter;
import com.ixrorio.script.formatters.c.WebCFormattor;
import com.ixrorio.script.formatters.c.WebCGenerator;
import com.ixrorio.script.formatters.html.ClickAndScript;
import com.ixrorio.script.formatters.html.GenerateRDTFlow;
import com.ixrorio.script.formatters.legacy.LegacyFormatter;
import com.teamdev.jxbrowser.browser.Browser;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import pac1.Bean.Config;
import pac1.Bean.Log;
import pac1.Bean.RecorderSettingsUtility;
import pac1.Bean.XPRAUtil;

public class NSChromeBrowser {

	private static final String className = "NSChromeBrowser";

	/**
	 * Stays null until setParamertesAndInitializeMainFrame succeeds, and stopRecord dereferences
	 * it without a check.
	 */
	protected ChromeMainFrame chromeMainFrame = null;

	/**
	 * Taken from the frame after its URL is loaded; stopRecord fetches it again if it is still
	 * null.
	 */
	private Browser browser;

	/**
	 * Filled by addFormattersForProtocol; because the lists are static, entries from every init
	 * call accumulate here.
	 */
	protected static List<OutputFormatter> formatters = new ArrayList<OutputFormatter>();
	protected static List<RDTOutputFormatter> rdtFormatters = new ArrayList<RDTOutputFormatter>();
	private ScriptBrowserSettings scriptBrowserSettings;
	private ScriptConfig scriptConfig;
	private ScriptLog scriptLog;
	private URL urlCodeBase;
	public static String userName;
	static {
    System.setProperty("jxbrowser.license.key", "YOUR_JXBROWSER_LICENSE_KEY");
  }	
	/**
	 * True only for a string that is neither null nor empty; main uses it to fall back to a
	 * default profile name.
	 */
	static Predicate<String> chkEmpty = value -> !(Objects.isNull(value) || value.isEmpty());

	/**
	 * Only stores the collaborators and resets Utils.RECORDER_STATE to 0; nothing else is set up
	 * until init runs.
	 */
	public NSChromeBrowser(URL urlCodeBase, ScriptBrowserSettings scriptBrowserSettings, ScriptConfig scriptConfig, ScriptLog scriptLog) {
		Log.debugLog(className, "", "", "", "Constructor called.");
		this.urlCodeBase = urlCodeBase;
		this.scriptBrowserSettings = scriptBrowserSettings;
		this.scriptConfig = scriptConfig;
		this.scriptLog = scriptLog;
		Utils.RECORDER_STATE = 0;
	}

	/**
	 * Only the exact value "on" enables full browser logging; any other value logs errors only.
	 * The log file and crash dumps go under the directory returned by Utils.createTempDir.
	 * Look-and-feel failures are ignored, so startup continues with the default Swing look.
	 */
	public void initEnvironment() {
		Utils.initializeLists(this.urlCodeBase, this.scriptBrowserSettings, this.scriptConfig, this.scriptLog);
		
		if (scriptConfig.getValue("ixrorio.script.debugMode").equals("on")){
			System.setProperty("jxbrowser.logging.level", "ALL");
		}
		else
			System.setProperty("jxbrowser.logging.level", "ERROR");
		
	  System.setProperty("jxbrowser.logging.file", Utils.createTempDir() + "/jxBrowser.log");
		System.setProperty("jxbrowser.crash.dmp.dir", Utils.createTempDir() + "/crash-dumps");
		System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("jxbrowser.ie.compatibility-disabled", "true");
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// Makes Swing popups heavyweight windows, so menus are not drawn underneath a native
			// heavyweight component.
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
		}
	}

	/**
	 * Any exception is only logged, so chromeMainFrame and browser can remain null after this
	 * returns.
	 */
	private void setParamertesAndInitializeMainFrame() {
		scriptLog.debugLog(className, "setParamertesAndInitializeMainFrame", "", "", "Method called.");
		try {
			String url;
			scriptLog.setLogFilePath(Utils.createTempDir());
	    
			WebCGenerator.setDebugMode(this.scriptBrowserSettings.getDebugMode());

			// Start time is taken just before the frame is created; stopRecord records the
			// matching stop time.
			Utils.setStartRecordTime(new Date().getTime());

			url = this.scriptBrowserSettings.getUrl();

			this.chromeMainFrame = new ChromeMainFrame(url);
			this.chromeMainFrame.loadUrlToBrowser();
			this.browser=this.chromeMainFrame.getBrowserInstance();
		} catch (Exception e) {
			Log.stackTraceLog(className, "constructor", "", "", "Exception in NSChromeBrowser constructor ", e);
		}

	}

	/**
	 * Matches the protocol by exact string, for example "WebBrowser" selects WebCFormattor. RDT
	 * uses the separate rdtFormatters list. An unknown protocol is only logged. The method always
	 * returns true.
	 */
	private boolean addFormattersForProtocol() {

		if (Utils.getProtocol().equals("WebLegacy(HTTP/HTML)")) {
			this.addFormatter(new LegacyFormatter());
		} else if (Utils.getProtocol().equals("WebC(HTTP/HTML)") || Utils.getProtocol().equals("WebBrowser")
				|| Utils.getProtocol().equals("WebJava(HTTP/HTML)")) {
			this.addFormatter(new WebCFormattor());
		} else if (Utils.getProtocol().equals("WebClickAndScript") || Utils.getProtocol().equals("WebClickAndScript(JAVA)")) {
			this.addFormatter(new ClickAndScript());
		} else if (Utils.getProtocol().equals("RealDeviceTesting(RDT)")) {
			this.addRDTFormatter(new GenerateRDTFlow());
		}else
		{
			Log.debugLog(className, "addFormattersForProtocol", "", "", "No formatter found for protocol " + Utils.getProtocol());
		}
		return true;
	}

	private void addRDTFormatter(RDTOutputFormatter formatter)
	{
		this.rdtFormatters.add(formatter);
	}
	
	private void addFormatter(OutputFormatter formatter) {
		this.formatters.add(formatter);
	}

	/**
	 * Properties and logging are set before the frame is built, and formatters are registered
	 * last.
	 */
	public void init() {
		scriptLog.debugLog(className, "init", "", "", "Method called.");
		this.initEnvironment();
		this.setParamertesAndInitializeMainFrame();
		this.addFormattersForProtocol();
	}

	/**
	 * Static, so it can be called without an instance, but it relies on Utils.scriptLog being set.
	 * A NullPointerException from storing the comment is logged, not rethrown.
	 */
	public static void createComments(String comments, long logCommentTime) { 
		Utils.scriptLog.debugLog(className, "createComments", "", "", "Method called. comments = " + comments);
		try {
			Utils.setRecordingComments(logCommentTime, comments);
		} catch (NullPointerException e) {
			Log.stackTraceLog(className, "constructor", "", "", "Exception in creating comments ", e);
		}
	}

	/**
	 * Tears down in order: pop-up browsers, the dev-tools browser, the page-load wait, the engine
	 * close and dispose wait, then the frame and pop-up frame disposal.
	 */
	public String stopRecord() {
		Utils.scriptLog.debugLog(className, "stopRecord", "", "", "Method called.");

		try {
			 // Background-Script-startup Handling close pop up browser when we stop recording
  	 		if (ChromeMainFrame.popUpBrowserList.size()>0)
			 {
  	 			for(int i=0;i<ChromeMainFrame.popUpBrowserList.size();i++)
  	 			{		  	 			
  	 				Browser popUpBrowser = ChromeMainFrame.popUpBrowserList.get(i);
  	 				popUpBrowser.close();
  	 			}
			 }
  	 		
			Utils.setStopRecordTime(new Date().getTime());

			try {
				if (Utils.getScriptBrowserSettings().isEnableDevTool() && (null!=ChromeToolBar.devToolsBrowser))
				{
						if(!ChromeToolBar.devToolsBrowser.isClosed()){
							ChromeToolBar.devToolsBrowser.close();
				    }
				}
				// Recovers the browser reference when setup did not store it, so the loading
				// checks below have something to test.
				if(null==this.browser && chromeMainFrame.getBrowserInstance()!=null)
				{
					this.browser=chromeMainFrame.getBrowserInstance();
				}
			} catch (Exception e) {
				Utils.scriptLog.stackTraceLog(className, "stopRecord", "", "", "Exception in method", e);
			}

			// Wait for page loading to finish; every 20 seconds ask the user whether to stop forcefully
			if(!this.browser.isClosed())
			{
			// count is measured in milliseconds. After 800 sleeps of 25 ms it equals exactly 20000
			// and the user is asked. Answering No resets it to zero, so the next prompt comes
			// another 20 seconds later.
			int count=0;
			while (this.browser.navigation().isLoading())
			{
				TimeUnit.MILLISECONDS.sleep(25);
				count=count+25;
				if (count == 20000) {
					Utils.scriptLog.debugLog(className, "stopRecord", "", "", "20 second is completed and page is not loaded properly");
					String message = "Script recording could not stop because page loading is in progress. \nDo you want to stop recording forcefully.";
					if (JOptionPane.showConfirmDialog(null, message, "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
						break;
					} else {
						count = 0;
						Utils.scriptLog.debugLog(className, "stopRecord", "", "", "Waiting for no option to stop record force fully.");
					}
				}
				}
			try
			{
					// After closing the engine, the frame's dispose flag is polled once a second
					// with no timeout. Every fifth poll is logged, for example at 5 and 10.
					this.chromeMainFrame.getEngine().close();
					int count2=0;
					// Wait until the dispose listener reports the browser as disposed
					while (true) {
						count2++;
						if(count2 % 5 ==0)
							Utils.scriptLog.debugLog(className, "stopRecord", "", "",	" Thread is waiting for dispose listener finish event. "+count2);
						if (this.chromeMainFrame.isBrowserDisposed())
							break;
						Thread.sleep(1000);
					}

				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			try
			{
				// The frame is disposed only after the engine has closed. The debugging frame is
				// disposed only when dev tools are enabled.
				this.chromeMainFrame.dispose();
				this.chromeMainFrame.dispose();
				if (Utils.getScriptBrowserSettings().isEnableDevTool()) {
					ChromeToolBar.debuggingFrame.dispose();
				}
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Background-Script-startup Handling close pop up browser when we stop recording
			if (ChromeMainFrame.popUpFrameList.size()>0)
			{
				for(int i=0;i<ChromeMainFrame.popUpFrameList.size();i++)
			  	 {		  	 			
			  	 	ChromeMainFrame.popUpFrameList.get(i).dispose();
			  	 }
			}
		} catch (Exception e) {
			// Any failure during teardown returns this error text instead of the recording status.
			Utils.scriptLog.stackTraceLog(className, "stopRecord", "", "", "Exception in method", e);
			return "Error: Script can not be stopped successfully. Please refer to logs for more details.";
		}
		
		// The success dialog and the XPRA shutdown happen only when an instance was registered in
		// Utils, as main does.
		if(Utils.getNsChromeBrowser()!=null)	{
			JOptionPane.showMessageDialog(null, "Script Recorded successfully. Click OK to exit recorder.","INFO",JOptionPane.INFORMATION_MESSAGE);
			XPRAUtil.stopXpraInstance(userName);
		}
		// Returns an empty string when no recording status was set.
		return Utils.recStatus != null ? Utils.recStatus.toString() : "";
	}

	/**
	 * Expects args[0] as the profile name, which may be empty, and args[1] as the user name. Fewer
	 * than two arguments throws.
	 */
	public static void main(String[] args) throws Exception {


		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> throwable.printStackTrace());

		// For example, args[0] "demo" gives the path <work path>/.recordProfile/demo.prof.
		String profileFile = Config.getWorkPath() + "/.recordProfile/" + (chkEmpty.test(args[0]) ? args[0] : "cavisson") + ".prof";
		String userName = args[1];
		ScriptBrowserSettings scriptBrowserSettings = RecorderSettingsUtility.getBrowserSettingsByProfile(profileFile,
				ScriptBrowserSettings.class).orElseThrow(() -> new Exception("Invalid profile settings ..."));

		// Conversion of body up to cavinclude in KB to Bytes
		scriptBrowserSettings.setBodyInCavinclude(scriptBrowserSettings.getBodyInCavinclude()*1024.0);
		scriptBrowserSettings.setUserName(userName);

		Path versionFile = Paths.get(Config.getWorkPath(), "etc", "version");

		// Each version file line is split on spaces, and its first token is replaced by its second
		// in this template. For example, lines "VERSION x" and "BUILD y" produce "x (build# y)". A
		// line with fewer than two tokens throws.
		String toReplace = "VERSION (build# BUILD)";

		for (String line : Files.readAllLines(versionFile)) {
			String[] tokens = line.split(" ");
			toReplace = toReplace.replace(tokens[0], tokens[1]);
		}
		scriptBrowserSettings.setBuildVersion(toReplace);

		URL url = new URL("http://localhost:8080/ixrorio/recorder/");

		ScriptConfig scriptconfig = new ScriptConfig();
		scriptconfig.addConfigParam("debugFlag", Config.getValue("debugFlag"));

		ScriptLog scriptLog = new ScriptLog("ScriptRecorder_debug.log", "ScriptRecorder_error.log", scriptconfig);
		NSChromeBrowser nsBrowser = new NSChromeBrowser(url, scriptBrowserSettings, scriptconfig, scriptLog);
		// The local userName shadows this static field. It is copied here so stopRecord can stop
		// the matching XPRA instance.
		NSChromeBrowser.userName = userName;
		// Registered before init so that stopRecord and other code can reach the browser and
		// settings through Utils.
		Utils.setNsChromeBrowser(nsBrowser);
		Utils.setScriptBrowserSettings(scriptBrowserSettings);

		scriptLog.setLogFilePath(Utils.createTempDir());
		nsBrowser.init();
	}
}
