/*
 * Java side of WebSocket recording: page script calls these methods on open, send, message and
 * close. Each call fills a URLTracker from Utils with the socket url, an API type code and the
 * message data. onOpen gives each url a new id from the shared Utils.webSocketPageId counter and
 * stores it in Utils.webSocketUrlIdMap. The other callbacks look that id up by url, so they rely
 * on onOpen having run for the same url first. Exceptions are printed and not rethrown.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.URLTracker;
import com.ixrorio.browser.Utils;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.FileNotFoundException;

import pac1.Bean.rptUtilsBean;

public class ChromeWebSocketCallback
{

	/**
	 * Callback for open websocket event
	 * 
	 * @param websocket
	 * 
	 */
	@JsAccessible
	public void onOpen(JsObject websocket)
	{
		String websocketUrl = null;
		try
		{
			websocketUrl = websocket.property("url").get().toString();

			URLTracker urlTracker = Utils.createUrlTrackerForWebSocket();

			// Only onOpen checks for a null tracker; when it is null, no id is issued and the map
			// is left unchanged.
			if (urlTracker != null)
			{
				urlTracker.setUrl(websocketUrl);
				urlTracker.setWebsocketApiType(0);
				// A url opened twice is mapped to its latest id, so later events for that url
				// carry the newest id.
				Utils.webSocketPageId++;
				urlTracker.setWebSocketId(Utils.webSocketPageId);

				Utils.webSocketUrlIdMap.put(websocketUrl, Utils.webSocketPageId);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Callback for Send websocket event
	 * 
	 * @param websocket
	 * @param messageObj
	 */
	@JsAccessible
	public void onSend(JsObject websocket, Object messageObj)
	{
		try
		{
			String websocketUrl = websocket.property("url").get().toString();

			URLTracker urlTracker = Utils.createUrlTrackerForWebSocket();

			// Send Call Back
			urlTracker.setWebsocketApiType(1);
			urlTracker.setUrl(websocketUrl);
			// Reads the id onOpen stored for this url.
			urlTracker.setWebSocketId(Utils.webSocketUrlIdMap.get(websocketUrl).intValue());

			if (messageObj instanceof String)
			{
				urlTracker.setMsgDataType(0);
				String tStr = rptUtilsBean.handleSpecialChars(messageObj.toString());
				// Escaping Newline in WebsocketMsgData
				urlTracker.setWebSocketMsgData(tStr.replace("\n", "\\n"));

			} else if (messageObj instanceof byte[])
			{
				byte[] bytes = (byte[]) messageObj;
				urlTracker.setMsgDataType(1);
				// Binary frames are turned into text with the platform default charset, then
				// escaped like text frames.
				String tStr = rptUtilsBean.handleSpecialChars(new String(bytes));
				// Escaping Newline in WebsocketMsgData
				urlTracker.setWebSocketMsgData(tStr.replace("\n", "\\n"));

			}
		} catch (Exception e)
		{
			e.printStackTrace();

		}
	}

	/**
	 * Message Callback for websocket after Receiving message
	 * 
	 * @param websocket
	 * @param messageObj
	 * @throws FileNotFoundException
	 */
	@JsAccessible
	public void onMessage(JsObject websocket, Object messageObj) throws FileNotFoundException
	{
		try
		{
			String websocketUrl = websocket.property("url").get().toString();

			URLTracker urlTracker = Utils.createUrlTrackerForWebSocket();

			urlTracker.setUrl(websocketUrl);
			urlTracker.setWebSocketId(Utils.webSocketUrlIdMap.get(websocketUrl).intValue());

			// Receive Callback
			urlTracker.setWebsocketApiType(2);

			if (messageObj instanceof String)
			{
				urlTracker.setMsgDataType(0);
				// Unlike onSend, received data is stored without special-character handling or
				// newline escaping.
				urlTracker.setWebSocketMsgData(messageObj.toString());
			} else if (messageObj instanceof byte[])
			{
				byte[] bytes = (byte[]) messageObj;
				urlTracker.setMsgDataType(1);
				urlTracker.setWebSocketMsgData(new String(bytes));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@JsAccessible
	public void onClose(JsObject event)
	{

		try
		{
			URLTracker urlTracker = Utils.createUrlTrackerForWebSocket();
			urlTracker.setWebsocketApiType(4);

			String websocketUrl = "";
			JsObject jsEventTarget = null;

			// The url comes from the event's currentTarget. Without it, no url or id is set, but
			// the code and reason are still recorded.
			if (event.hasProperty("currentTarget"))
			{
				jsEventTarget = (JsObject) event.property("currentTarget").get();
			}
			if (jsEventTarget != null)
			{
				websocketUrl = jsEventTarget.property("url").get().toString();
				urlTracker.setWebSocketId(Utils.webSocketUrlIdMap.get(websocketUrl).intValue());
				urlTracker.setUrl(websocketUrl);
			}

			// JavaScript numbers arrive as Double, so the close code is cast and then truncated to
			// int.
			urlTracker.setWebSocketCloseCode(((Double) event.property("code").get()).intValue());

			String closeReason = event.property("reason").map(Object::toString).orElse("");
			if (closeReason == null || closeReason.equals(""))
			{
				closeReason = "ANY";
			}
			urlTracker.setWebSocketCloseReason(closeReason);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
