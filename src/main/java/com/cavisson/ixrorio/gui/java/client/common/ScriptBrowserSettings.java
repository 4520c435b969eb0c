/*
 * Profile of one recording, filled by Gson and read by Utils, which stores it in initializeLists
 * and reads it for the rest of the recording. Utils decides from the protocol whether comments are
 * attached to click steps. It builds file paths from the script name and writes the run logic from
 * the flow name, user and build version. The two header maps are created lazily, so callers always
 * get a map they can change in place.
 */
package com.cavisson.ixrorio.gui.java.client.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Recording profile: <name>.prof is JSON of these fields (read with Gson); absent keys keep the defaults.
 */
public class ScriptBrowserSettings
{
	public static final int SYSTEMPROXY = 1;

	private String url = "";
	/**
	 * Utils only attaches typed comments to steps when this is exactly "WebClickAndScript" or
	 * "WebClickAndScript(JAVA)".
	 */
	private String protocol = "";
	/**
	 * May hold a relative path: Utils.getScriptName keeps the text after the last '/', so
	 * "proj/web/login" gives "login", and the folder becomes <workPath>/proj/web/login.
	 */
	private String scriptName = "";
	/**
	 * Used as the name runlogic calls: "new <flowName>().execute(nsApi)" for JAVA, "<flowName>();"
	 * for C.
	 */
	private String flowName = "";
	private String userName = "";
	private String buildVersion = "";
	private String controllerName = "";
	private String userAgent = "";
	private int debugMode = 0;
	private double bodyInCavinclude = 0;
	private int proxySetting = 0;
	private String httpServerUserName = "NA";
	private String httpServerPassword = "";
	private boolean enableDevTool;
	private boolean enableSnapshot;
	private boolean enablePreSnapshot;
	private boolean enableAuth;
	private boolean addTransaction;
	private boolean enableCheckPoint;
	private boolean recordToExistedScript;
	private boolean scriptOldPackageType;
	// name -> [type, append, value]
	private Map<String, String[]> headerMap = new LinkedHashMap<>();
	private Map<String, HeaderData> modifiedHeaderMap = new LinkedHashMap<>();

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getScriptName()
	{
		return scriptName;
	}

	public String getFlowName()
	{
		return flowName;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getBuildVersion()
	{
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion)
	{
		this.buildVersion = buildVersion;
	}

	public String getControllerName()
	{
		return controllerName;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public int getDebugMode()
	{
		return debugMode;
	}

	public double getBodyInCavinclude()
	{
		return bodyInCavinclude;
	}

	public void setBodyInCavinclude(double bodyInCavinclude)
	{
		this.bodyInCavinclude = bodyInCavinclude;
	}

	public int getProxySetting()
	{
		return proxySetting;
	}

	public String getHttpServerUserName()
	{
		return httpServerUserName;
	}

	public String getHttpServerPassword()
	{
		return httpServerPassword;
	}

	public boolean isEnableDevTool()
	{
		return enableDevTool;
	}

	public boolean isEnableSnapshot()
	{
		return enableSnapshot;
	}

	public boolean isEnablePreSnapshot()
	{
		return enablePreSnapshot;
	}

	public boolean isEnableAuth()
	{
		return enableAuth;
	}

	public boolean isAddTransaction()
	{
		return addTransaction;
	}

	public boolean isEnableCheckPoint()
	{
		return enableCheckPoint;
	}

	public boolean isRecordToExistedScript()
	{
		return recordToExistedScript;
	}

	public boolean isScriptOldPackageType()
	{
		return scriptOldPackageType;
	}

	public Map<String, String[]> getHeaderMap()
	{
		// A JSON null sets the field to null, so it is replaced here; the live map is returned, so
		// changes made by callers stay in the settings.
		if (headerMap == null)
			headerMap = new LinkedHashMap<>();
		return headerMap;
	}

	public Map<String, HeaderData> getModifiedHeaderMap()
	{
		if (modifiedHeaderMap == null)
			modifiedHeaderMap = new LinkedHashMap<>();
		return modifiedHeaderMap;
	}

}
