/*
 * Base of the click-and-script steps: holds every field a recorded element can carry and assembles
 * them into a multi-line ns_* call through flowLine. Each argument is a quoted "key=value" on its
 * own line, indented through ScriptFlowUtils. Each helper returns a piece that ends either with a
 * comma and newline or with the indent or quote the next piece expects, so the order of pieces in
 * flowLine must stay as written. Optional pieces (headers, ordinal, id, class, csspath, iframe
 * xpath) are left out when their field is empty. Xpath, iframe xpath and content are escaped;
 * other values are inserted as they are.
 */
package com.ixrorio.script.elements;

import com.ixrorio.browser.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pac1.Bean.ScriptFlowUtils;
import pac1.Bean.ScriptUtilsBean;

/**
 * A recorded step of a click-and-script flow. Subclasses set their type in the constructor and
 * write themselves as one ns_* call through flowLine, which keeps the argument layout of Span.
 */
public abstract class AbstractElement {

	public static final String NS_SPAN = "ns_span";
	public static final String NS_TEXT_AREA = "ns_text_area";
	public static final String NS_LINK = "ns_link";
	public static final String NS_BUTTON = "ns_button";
	public static final String NS_EDIT_FIELD = "ns_edit_field";
	public static final String NS_CHECK_BOX = "ns_check_box";
	public static final String NS_RADIO = "ns_radio_group";
	public static final String NS_LIST = "ns_list";
	public static final String NS_FORM = "ns_form";
	public static final String NS_IMAGE = "ns_image";
	public static final String NS_MAP_AREA = "ns_map_area";
	public static final String NS_KEY_EVENT = "ns_key_event";
	public static final String NS_BROWSE_FILE = "ns_browse_file";
	public static final String NS_ELEMENT = "ns_element";
	public static final String NS_BROWSER = "ns_browser";
	public static final String NS_CHECK_POINT = "ns_check_point";

	protected String stepname = "";
	protected String href = "";
	protected int navigation = 0;
	protected String type = "";
	protected String userAction = "";
	protected Map<String, String> attributes = new LinkedHashMap<String, String>();
	protected String tagName = "";
	protected String imageFile = "";
	protected String value = "";
	protected String content = "";
	protected String name = "";
	protected String id = "";
	protected String classAttribute = "";
	protected String cssPath = "";
	protected String xpath = "";
	protected String iframeXpath = "";
	protected String ordinal = "";
	protected String eventType = "";
	protected long pageTimeStamp = 0;
	protected long pageLoadTime = 0;
	protected String clickCoOrdinates = "";
	protected String pageName = "";
	protected List<String> headers = new ArrayList<String>();
	protected List<String> commentList = new ArrayList<String>();

	/** The API name this element is written with, e.g. "ns_link". */
	public abstract String getSimpleName();

	/**
	 * One flow line in Span's layout: step name, url, navigation, headers, type, action, ordinal and
	 * attributes, id/class, csspath, iframe xpath, xpath, tag name, extra argument lines, the last
	 * argument (lastKey=lastValue), the authentication line and the snapshot.
	 */
	protected String flowLine(String api, String extra, String lastKey, String lastValue) {
		// Computed once so every argument of the line gets the same indent.
		String indent = indent();
		// The csspath piece ends with the indent because the pieces after it (iframe xpath, then
		// xpath) do not start with their own; with or without csspath there is exactly one indent
		// before "xpath=".
		String css = (getCssPath() != null && !getCssPath().trim().equals("")) ? "\"csspath=" + getCssPath() + "\",\n" + indent : "";
		// Navigation writes 1 only when the field is exactly 1; any other value writes 0.
		// getOrdinal supplies the opening quote of the attributes argument. extra is inserted
		// verbatim, so callers must pass ready argument lines ending in ",\n" or "". The lastKey
		// argument is always written, and Snapshots closes the call.
		return api + "(\"" + stepname + "\",\n" + indent
				+ "\"url=" + href + "\",\n" + indent
				+ "\"Navigation=" + (navigation == 1 ? 1 : 0) + "\",\n"
				+ getHeaders() + indent + "\"type=" + type + "\",\n" + indent + "\"action=" + userAction + "\",\n"
				+ indent + getOrdinal() + "attributes=" + Utils.getMapString(attributes) + ",\n"
				+ getIdClassStr() + indent + css + getIframeXpathData() + getFinalXpath()
				+ indent + "\"tagName=" + tagName + "\",\n"
				+ extra
				+ arg(lastKey, lastValue)
				+ Utils.getRealBrowserOptionData() + indent + "\"Snapshots=" + imageFile + "\");";
	}

	/** One argument line: indent + "key=value", */
	protected String arg(String key, String val) {
		// Example: arg("value", "abc") gives indent + "value=abc" in quotes followed by ",\n"; the
		// value is not escaped here.
		return indent() + "\"" + key + "=" + val + "\",\n";
	}

	private String indent() {
		return ScriptFlowUtils.appendIndent(ScriptFlowUtils.indent);
	}

	/** The recorded HEADER= lines, one argument line each. */
	public String getHeaders() {
		StringBuilder sb = new StringBuilder();
		for (String h : headers) {
			// A header that already starts with a quote keeps it, otherwise one is added; the
			// closing quote and ",\n" are always appended, so "X" becomes "X" in quotes followed
			// by ",\n".
			sb.append(indent()).append(h.startsWith("\"") ? h : "\"" + h).append("\",\n");
		}
		return sb.toString();
	}

	/** The ordinal argument followed by the opening quote of the next one, or just that quote. */
	public String getOrdinal() {
		// Without an ordinal only the quote is returned, so the attributes argument opens
		// directly; with ordinal "2" the result is "ordinal=2" in quotes, ",\n", the indent, then
		// the opening quote.
		if (ordinal == null || ordinal.equals(""))
			return "\"";
		return "\"ordinal=" + ordinal + "\",\n" + indent() + "\"";
	}

	public String getIdClassStr() {
		String str = "";
		// The id and class arguments are each written only when their value is non-null and
		// non-empty, id first.
		if (getId() != null && !getId().equals(""))
			str += arg("id", getId());
		if (getClassAttribute() != null && !getClassAttribute().equals(""))
			str += arg("class", getClassAttribute());
		return str;
	}

	/** The iframe xpath argument (ending with the indent of the next one), or "". */
	public String getIframeXpathData() {
		if (iframeXpath == null || iframeXpath.equals(""))
			return "";
		// Ends with the indent because getFinalXpath starts without one.
		return "\"iframeXpath=" + ScriptUtilsBean.escapeStr(iframeXpath) + "\",\n" + indent();
	}

	public String getFinalXpath() {
		// The xpath argument is always written, even as an empty "xpath=".
		return "\"xpath=" + ScriptUtilsBean.escapeStr(xpath) + "\",\n";
	}

	/** The text content, trimmed and escaped for a string literal. */
	public String getContent() {
		// A null content gives "" rather than failing.
		return content == null ? "" : ScriptUtilsBean.escapeStr(content.trim());
	}

	public String getCssPath() {
		return cssPath;
	}

	public List<String> getCommentList() {
		return commentList;
	}

	public void setHeaders(List<String> headers) {
		// Stores the caller's list itself, so later changes to that list show up in the flow line.
		this.headers = headers;
	}

	public String getStepName() {
		return stepname;
	}

	public void setStepName(String stepname) {
		this.stepname = stepname;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setNavigation(int navigation) {
		this.navigation = navigation;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserAction() {
		return userAction;
	}

	public void setUserAction(String userAction) {
		this.userAction = userAction;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClassAttribute() {
		return classAttribute;
	}

	public void setClassAttribute(String classAttribute) {
		this.classAttribute = classAttribute;
	}

	public void setCssPath(String cssPath) {
		this.cssPath = cssPath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public void setIframeXpath(String iframeXpath) {
		this.iframeXpath = iframeXpath;
	}

	public void setOrdinal(String ordinal) {
		this.ordinal = ordinal;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public long getPageTimeStamp() {
		return pageTimeStamp;
	}

	public void setPageTimeStamp(long pageTimeStamp) {
		this.pageTimeStamp = pageTimeStamp;
	}

	public long getPageLoadTime() {
		return pageLoadTime;
	}

	public void setPageLoadTime(long pageLoadTime) {
		this.pageLoadTime = pageLoadTime;
	}

	public void setClickCoOrdinates(String clickCoOrdinates) {
		this.clickCoOrdinates = clickCoOrdinates;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
}
