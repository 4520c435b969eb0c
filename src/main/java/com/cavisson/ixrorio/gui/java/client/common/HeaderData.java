package com.cavisson.ixrorio.gui.java.client.common;

/**
 * One header change for requests whose URL matches urlPattern: REPLACE sets the value, APPEND adds it.
 */
public class HeaderData
{
	public static final int REPLACE = 0, APPEND = 1;

	private String urlPattern = "";
	private String headerKey = "";
	private String headerValue = "";
	private int mode = REPLACE;

	// for Gson
	private HeaderData()
	{
	}

	public HeaderData(String urlPattern, String headerKey, String headerValue, int mode)
	{
		this.urlPattern = urlPattern;
		this.headerKey = headerKey;
		this.headerValue = headerValue;
		this.mode = mode;
	}

	public String getUrlPattern()
	{
		return urlPattern;
	}

	public String getHeaderKey()
	{
		return headerKey;
	}

	public String getHeaderValue()
	{
		return headerValue;
	}

	public int getMode()
	{
		return mode;
	}
}
