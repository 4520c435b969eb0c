/*
 * Mutable record of one URL, created by Utils. newTracker stamps it with the current page and the
 * wall-clock time. getURLTracker reuses a tracker that already holds the same url on that page.
 * UrlInfoListDetail.txt is written from its fields. Defaults are "" and numbers, so the writer
 * compares with "" and -1 directly.
 */
package com.ixrorio.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * One URL seen on a page: a request with its response, the main page load (with its snapshots) or
 * a WebSocket event. websocketApiType is -1 for plain URLs, else 0 open, 1 send, 2 message, 4 close;
 * msgDataType 0 text, 1 binary. Headers are "name: value" lines.
 */
public class URLTracker {
	private String url = "";
	/**
	 * "" means unknown: getURLTracker fills it from the first later non-empty method and never
	 * overwrites it, so null then "GET" then "POST" ends as "GET".
	 */
	private String method = "";
	private boolean main = false;
	/**
	 * The detail file prints both snapshot fields only when at least one is non-empty.
	 */
	private String snapshotImageBeforeAction = "";
	private String snapshotImageAfterAction = "";
	/**
	 * Any value >= 0, including 0 for open, makes the detail line print the id, data type, message
	 * and close fields.
	 */
	private int websocketApiType = -1;
	private int webSocketId = 0;
	private int msgDataType = 0;
	private String webSocketMsgData = "";
	private int webSocketCloseCode = 0;
	private String webSocketCloseReason = "";
	/**
	 * The setter swaps in the caller's list, and the getter returns the live list.
	 */
	private List<String> requestHeaders = new ArrayList<String>();
	private String requestBody = "";
	private int responseCode = 0;
	/**
	 * Set from System.currentTimeMillis when the tracker is created.
	 */
	private long startTime = 0;
	private String pageName = "";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public String getSnapshotImageBeforeAction() {
		return snapshotImageBeforeAction;
	}

	public void setSnapshotImageBeforeAction(String snapshotImageBeforeAction) {
		this.snapshotImageBeforeAction = snapshotImageBeforeAction;
	}

	public String getSnapshotImageAfterAction() {
		return snapshotImageAfterAction;
	}

	public void setSnapshotImageAfterAction(String snapshotImageAfterAction) {
		this.snapshotImageAfterAction = snapshotImageAfterAction;
	}

	public int getWebsocketApiType() {
		return websocketApiType;
	}

	public void setWebsocketApiType(int websocketApiType) {
		this.websocketApiType = websocketApiType;
	}

	public int getWebSocketId() {
		return webSocketId;
	}

	public void setWebSocketId(int webSocketId) {
		this.webSocketId = webSocketId;
	}

	public int getMsgDataType() {
		return msgDataType;
	}

	public void setMsgDataType(int msgDataType) {
		this.msgDataType = msgDataType;
	}

	public String getWebSocketMsgData() {
		return webSocketMsgData;
	}

	public void setWebSocketMsgData(String webSocketMsgData) {
		this.webSocketMsgData = webSocketMsgData;
	}

	public int getWebSocketCloseCode() {
		return webSocketCloseCode;
	}

	public void setWebSocketCloseCode(int webSocketCloseCode) {
		this.webSocketCloseCode = webSocketCloseCode;
	}

	public String getWebSocketCloseReason() {
		return webSocketCloseReason;
	}

	public void setWebSocketCloseReason(String webSocketCloseReason) {
		this.webSocketCloseReason = webSocketCloseReason;
	}

	public List<String> getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(List<String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
}
