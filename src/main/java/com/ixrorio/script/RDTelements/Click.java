/*
 * Holds a recorded RDT step whose fields are set by the recorder and written out by toString as
 * one flow line. Type BROWSER gives an ns_rdt_browser line with name, url, action and page change.
 * Any other type gives an ns_rdt_click line built from commonArgs, which SendKey reuses before
 * appending its value. The string fields start as "", so an unset field writes an empty argument
 * rather than "null".
 */
package com.ixrorio.script.RDTelements;

import java.util.LinkedHashMap;
import java.util.Map;

import pac1.Bean.ScriptUtilsBean;

/**
 * A recorded RDT click (or, with type BROWSER, a browser step such as Home). toString gives its
 * flow line.
 */
public class Click {

	public static final String BROWSER = "BROWSER";

	protected String name = "";
	protected String url = "";
	protected String xpath = "";
	protected String type = "";
	protected long pageTimeStamp = 0;
	protected boolean pageChange = false;
	protected String tagName = "";
	protected String classAttribute = "";
	protected String id = "";
	protected String eventType = "";
	protected String userAction = "";
	protected String csspath = "";
	protected Map<String, String> attributes = new LinkedHashMap<String, String>();

	/** The arguments every RDT line starts with: name, url, xpath, csspath and the page-change flag. */
	protected String commonArgs() {
		// Only xpath and csspath are escaped; name and url go in as they are. Example: name
		// "Login", url "u", empty paths and pageChange true give "Login", "url=u", "xpath=",
		// "csspath=", "PageChange=1".
		return "\"" + name + "\", \"url=" + url + "\", \"xpath=" + ScriptUtilsBean.escapeStr(xpath) + "\", \"csspath="
				+ ScriptUtilsBean.escapeStr(csspath) + "\", \"PageChange=" + (pageChange ? 1 : 0) + "\"";
	}

	@Override
	public String toString() {
		// The browser line carries no xpath or csspath, only the action in their place.
		if (BROWSER.equals(type))
			return "ns_rdt_browser(\"" + name + "\", \"url=" + url + "\", \"action=" + userAction + "\", \"PageChange=" + (pageChange ? 1 : 0) + "\");";
		return "ns_rdt_click(" + commonArgs() + ");";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getPageTimeStamp() {
		return pageTimeStamp;
	}

	public void setPageTimeStamp(long pageTimeStamp) {
		this.pageTimeStamp = pageTimeStamp;
	}

	public boolean isPageChange() {
		return pageChange;
	}

	public void setPageChange(boolean pageChange) {
		this.pageChange = pageChange;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getClassAttribute() {
		return classAttribute;
	}

	public void setClassAttribute(String classAttribute) {
		this.classAttribute = classAttribute;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getUserAction() {
		return userAction;
	}

	public void setUserAction(String userAction) {
		this.userAction = userAction;
	}

	public void setCsspath(String csspath) {
		this.csspath = csspath;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
