/*
 * Injects checkpoint support into the browser's main frame. It loads the bundled jQuery and jQuery
 * UI and moves them under a CavCP namespace with noConflict(true), which restores the page's
 * earlier jQuery. It then loads Console.js and exposes an AddCheckPointCallBack as
 * window.AddCheckPoint. Nothing runs when there is no main frame.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.resources.ReadJsFileFromJar;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

/**
 * @Objective: To record AddCheckPoint Function in script
 * @dependency: Jxbrowser lib
 */

public class ExecuteAddCheckPointJs
{

	private Browser browser;

	ExecuteAddCheckPointJs(Browser browser)
	{
		this.browser = browser;
	}

	public void executeAddCheckPointJs()
	{
		try
		{
			final String addCheckPointJs = "if(typeof jQuery != 'undefined')\r\n" + "{\r\n"
			        + "console.log('*************************************************')\r\n"
			        + "window.CavCP = {};\r\n" + "}\r\n";
			ReadJsFileFromJar readJsFileFromJar = new ReadJsFileFromJar();
			AddCheckPointCallBack addCheckPointCallBack = new AddCheckPointCallBack(browser);

			browser.mainFrame().ifPresent(mainFrame -> {
				String jqueryType = (String) mainFrame.executeJavaScript("typeof jQuery;");
				try
				{
					// CavCP starts as window. If the page already has jQuery, it becomes an empty
					// object, so the bundled jQuery lands under CavCP.jQuery rather than on the
					// page's window.
					mainFrame.executeJavaScript("var CavCP = window;");
					mainFrame.executeJavaScript(addCheckPointJs);
					mainFrame.executeJavaScript(readJsFileFromJar.getJsFileData("jquery.min.js"));
					mainFrame.executeJavaScript(readJsFileFromJar.getJsFileData("jquery-ui.js"));
					mainFrame.executeJavaScript("CavCP.jQuery = window.jQuery.noConflict(true);\r\n"
					        + "console.log(\"CavCP = \", CavCP.jQuery);");
					mainFrame.executeJavaScript(readJsFileFromJar.getJsFileData("Console.js"));
					JsObject jsObj = (JsObject) mainFrame.executeJavaScript("window");
					jsObj.putProperty("AddCheckPoint", addCheckPointCallBack);

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			});

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
