package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.elements.ScriptElement;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsAccessible;

/**
 * Put on the page's window as "AddCheckPoint"; the checkpoint dialog of Console.js calls it. While
 * the dialog is open the listeners record nothing.
 */
public class AddCheckPointCallBack
{
	private static final String className = "AddCheckPointCallBack";
	private final Browser browser;

	public AddCheckPointCallBack(Browser browser)
	{
		this.browser = browser;
	}

	@JsAccessible
	public void openModal()
	{
		ChromeUtils.isCheckPointPopUpEnabled = true;
	}

	@JsAccessible
	public void closeModal()
	{
		ChromeUtils.isCheckPointPopUpEnabled = false;
	}

	/**
	 * Records a checkpoint step for the text the user wants checked on the current page.
	 */
	@JsAccessible
	public void addCheckPoint(String text)
	{
		try
		{
			Utils.scriptLog.debugLog(className, "addCheckPoint", "", "", "Checkpoint text = " + text);
			ScriptElement element = new ScriptElement();
			element.setType(ScriptElement.CHECKPOINT);
			element.setUserAction("checkpoint");
			element.setValue(text);
			element.setHref(browser.url());
			element.setStepName(Utils.addStepName(browser.url()));
			element.setPageTimeStamp(System.currentTimeMillis());
			Utils.addClick(browser, element);
		} catch (Exception e)
		{
			Utils.scriptLog.stackTraceLog(className, "addCheckPoint", "", "", "Exception : ", e);
		} finally
		{
			ChromeUtils.isCheckPointPopUpEnabled = false;
		}
	}
}
