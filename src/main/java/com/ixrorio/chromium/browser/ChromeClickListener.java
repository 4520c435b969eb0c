/*
 * Records the user's clicks in a JxBrowser page as script elements. addAllHTMLElementsListeners
 * registers this observer for click events on the document's root element, and on() then drops
 * some clicks, stores the enclosing iframe's XPath and the element's CSS path in instance fields,
 * and picks a builder by tag name. Most builders fill a ScriptElement subtype with id, class,
 * XPath, CSS path, ordinal, page URL and timestamp and hand it to Utils.addClick, while the
 * file-input builder stores its element in Utils.lastBrowseElement instead. Builders read the two
 * shared fields, so they must run only after on() has set them for the current click.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.CSSPathUtil;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.elements.Button;
import com.ixrorio.script.elements.CheckBox;
import com.ixrorio.script.elements.ImageLink;
import com.ixrorio.script.elements.ImageMap;
import com.ixrorio.script.elements.Link;
import com.ixrorio.script.elements.NsBrowseFile;
import com.ixrorio.script.elements.Radio;
import com.ixrorio.script.elements.ScriptElement;
import com.ixrorio.script.elements.Span;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.dom.event.MouseEvent;
import com.teamdev.jxbrowser.event.Observer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

public class ChromeClickListener implements Observer<Event> {
	private final String className = "ChromeClickListener";
	public static  final String ON_CLICK = "click";
	/**
	 * XPath of the main-frame iframe whose id matches the clicked element's frame name; on()
	 * clears it to empty after dispatch so the next click starts without it.
	 */
	private String iframeXpathId = "";
    /**
     * Recomputed by on() for every click before dispatch; each builder copies it into the element
     * it records.
     */
    private String cssPath ="";
    private Browser browser;
	private ExecutorService browserExecutor;
    
    public ChromeClickListener(Browser browser, ExecutorService browserExecutor) {
		this.browser = browser;
		this.browserExecutor = browserExecutor;
	}

	// True for non-svg elements that sit inside an svg element
	private Function<Element, Boolean> isParentContainSvg = element -> {return !element.nodeName().toLowerCase().endsWith("svg") && element.xPath().toLowerCase().contains("svg");};

   
	/**
	 * Listens with useCapture set to true on the root element, so clicks anywhere in this document
	 * reach the observer during the capture phase, before handlers on the target. Throws
	 * IllegalStateException if the document has no root element.
	 */
	public void addAllHTMLElementsListeners(final Document document) {
		String methodName = "addAllHTMLElementsListeners";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");
		Element documentElement = document.documentElement().orElseThrow(IllegalStateException::new);
		documentElement.addEventListener(EventType.CLICK, this, true);
	}

	/**
	 * Applies the filters in order and returns without recording on the first that matches: the id
	 * prefix, the checkpoint popup flag, a mouse event whose client location prints as an empty
	 * string, and a non-svg element nested in an svg. Any exception thrown in the body is printed
	 * and the click is not recorded.
	 */
	@Override
	public void on(Event event) {
		try {
			// The cast assumes the target is an Element; a missing or non-element target throws,
			// and the outer catch drops the click.
			Element element = (Element) event.target().get();
			String id = element.attributeValue("id");
			if(id!=null && id.startsWith("cavisson_element_"))
				return;
			if(ChromeUtils.isCheckPointPopUpEnabled) {
				//discard this event
				return;
			}
			// Kept in its own try so a failure while reading the client location is only logged
			// and the click is still processed.
			try {
				if(event instanceof MouseEvent && ((MouseEvent)event).clientLocation().toString().equals(""))
					return;
			}  catch (Exception e) {
				Utils.scriptLog.stackTraceLog(className,"on","","","Exception : ",e);
			}
			
			// For example a path element with an XPath containing svg is skipped here, while a
			// click on the svg element itself goes on to be recorded.
			if(isParentContainSvg.apply(element)) {
				String methodName = "dumpEvent";
				Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called and ignored this event as it captured by mouse down. Event Type: " + event.type() + "\r\n Tag Name = "+element.nodeName());
				return;
			}
			
			// Checks every iframe in the main frame's document and compares its id, ignoring case,
			// with the name of the frame that holds the clicked element; if several match, the
			// last one wins. The non-empty check stops an iframe with an empty id from matching a
			// frame with no name.
			for(Element el : browser.mainFrame().filter(frame -> frame != null).get().document().filter(document -> document != null).get().findElementsByTagName("iframe")){
				String frameName = element.document().frame().name();
				
				if(el.attributeValue("id").equalsIgnoreCase(frameName) && !frameName.equals(""))
				{
					iframeXpathId = Utils.getXPath(el);
				}
			}
			
			this.cssPath = new CSSPathUtil().cssPath(element, false);
			String methodName = "dumpEvent";
			Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called. Event Type: " + event.type() + "\r\n Tag Name = "+element.nodeName());
			
			// Dispatch by tag name, ignoring case: a gives a Link, img and input type image give
			// an ImageLink, button and input types button, submit or reset give a Button, input
			// type file gives an NsBrowseFile, area gives an ImageMap, span gives a Span, and any
			// other tag gives a plain ScriptElement. select, option and input types checkbox,
			// radio and text are only logged or ignored. An input with any other type records
			// nothing.
			if (element.nodeName().equalsIgnoreCase("a")) {
				addLinkElement(event, element);
			} else if (element.nodeName().equalsIgnoreCase("img")) {
				addImgLinkElement(event, element);
			} else if (element.nodeName().equalsIgnoreCase("input")) {
				String type = element.attributeValue("type");
				
				 // Matching ignores case, so type="SUBMIT" also reaches addBtnElement.
				 if (type.equalsIgnoreCase("button") || type.equalsIgnoreCase("submit") || type.equalsIgnoreCase("reset")) {
					addBtnElement(event, element);
				} else if (type.equalsIgnoreCase("image") ) {
					addImgLinkElement(event, element);
				}else if(type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("radio")|| type.equalsIgnoreCase("text")){
					//Do nothing
				}  else if(type.equalsIgnoreCase("file")){
					addNsBrowseFileElement(event, element);	
				}
			} else if (element.nodeName().equalsIgnoreCase("area")) {
				Utils.scriptLog.debugLog(className, methodName, "", "", "Tag Name = "+element.nodeName());
			
				addImgMapElement(event, element);
			} else if (element.nodeName().equalsIgnoreCase("select")
					|| element.nodeName().equalsIgnoreCase("option")) {
			
			Utils.scriptLog.debugLog(className, methodName, "", "", "Event Type: " + event.type() + "\r\n Tag Name = "+element.nodeName());
			} else if (element.nodeName().equalsIgnoreCase("span")) {
				
				addSpanElement(event, element);
			
			}else if (element.nodeName().equalsIgnoreCase("button")) {
				addBtnElement(event, element);
			} else {
				Utils.scriptLog.debugLog(className, "dumpEvent", "", "","Unhandled Tag-Child Node == " + element.nodeName());
				addAbstractElement(event, element);				
			}
			// Reached only after a dispatch that did not throw.
			iframeXpathId = "";
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Href is the page URL at click time, not the link's href attribute; content is the link's
	 * full text content.
	 */
	private void addLinkElement(final Event event, final Element element) {

		String methodName = "addLinkElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");
		Link link = new Link();
		link.setStepName(Utils.addStepName(browser.url()));
		link.setTagName(element.nodeName());
		link.setClassAttribute(element.attributeValue("class"));
		link.setId(element.attributeValue("id"));
		link.setContent(element.textContent());
		link.setEventType(event.type().value());
		link.setUserAction(ON_CLICK);
		link.setCssPath(this.cssPath);
		link.setXpath(Utils.getXPath(element));
		link.setOrdinal(Utils.getOrdinalValue(element,this.browser));
		link.setAttributes(element.attributes());
		link.setIframeXpath(iframeXpathId);
		link.setHref(browser.url());
		link.setPageTimeStamp(System.currentTimeMillis());
		Utils.addClick(this.browser, link);
	}

	/**
	 * Serves both img tags and input type image. The name is the alt attribute, or the name
	 * attribute when alt equals "". The type is stored in upper case only when it is "image", so
	 * for an input with type="image", alt="" and name="go" the name is go and the type IMAGE,
	 * while an img with no type attribute leaves the type unset.
	 */
	private void addImgLinkElement(Event event, Element element) {

		String methodName = "addImgLinkElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");

		String name = element.attributeValue("alt");
		name = (name.equals("")) ? element.attributeValue("name") : name;
		String type = element.attributeValue("type");
		ImageLink link = new ImageLink();	
		link.setEventType(event.type().value());
		link.setUserAction(ON_CLICK);
		link.setName(name);
		link.setContent(element.textContent());
		link.setId(element.attributeValue("id"));
		link.setClassAttribute(element.attributeValue("class"));
		link.setCssPath(this.cssPath);
		if(type.equalsIgnoreCase("image"))
			link.setType(type.toUpperCase());
		link.setOrdinal(Utils.getOrdinalValue(element,this.browser));
		link.setTagName(element.nodeName());
		link.setXpath(Utils.getXPath(element));
		link.setStepName(Utils.addStepName(browser.url()));
		link.setAttributes(element.attributes());
		link.setIframeXpath(iframeXpathId);
		link.setHref(browser.url());
		link.setPageTimeStamp(System.currentTimeMillis());
		Utils.addClick(this.browser, link);
	}

	/**
	 * Unlike the other builders, the XPath comes from the element's own xPath() in upper case,
	 * attributes come from Utils.getAllAttributes, and no ordinal is set.
	 */
	private void addRadioElement(MouseEvent event, Element element) {

		String methodName = "addRadioElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");
		String name = element.attributeValue("alt");
		Radio radio = new Radio();
		radio.setEventType(event.type().value());
		radio.setUserAction(ON_CLICK);
		radio.setName(name);
		radio.setId(element.attributeValue("id"));
		radio.setClassAttribute(element.attributeValue("class"));
		radio.setStepName(Utils.addStepName(browser.url()));
		radio.setXpath(element.xPath().toUpperCase());
		radio.setTagName(element.nodeName());
		radio.setCssPath(this.cssPath);
		radio.setAttributes(Utils.getAllAttributes(element));	
		radio.setIframeXpath(iframeXpathId);
		radio.setHref(browser.url());
		radio.setPageTimeStamp(System.currentTimeMillis());
		Utils.addClick(this.browser, radio);
	}

	/**
	 * Same fields as addRadioElement, plus the element's value attribute.
	 */
	private void addChkElement(MouseEvent event, Element element) {

		String methodName = "addChkElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");

		String name = element.attributeValue("alt");
		String value = element.attributeValue("value");
		CheckBox checkBox = new CheckBox();
		checkBox.setEventType(event.type().value());
		checkBox.setUserAction(ON_CLICK);
		checkBox.setName(name);
		checkBox.setId(element.attributeValue("id"));
		checkBox.setClassAttribute(element.attributeValue("class"));
		checkBox.setStepName(Utils.addStepName(browser.url()));
		checkBox.setValue(value);
		checkBox.setXpath(element.xPath().toUpperCase());
		checkBox.setTagName(element.nodeName());
		checkBox.setCssPath(this.cssPath);
		checkBox.setAttributes(Utils.getAllAttributes(element));
		checkBox.setIframeXpath(iframeXpathId);
		checkBox.setHref(browser.url());
		checkBox.setPageTimeStamp(System.currentTimeMillis());
		Utils.addClick(this.browser, checkBox);
	}

	/**
	 * The name is the name attribute, or the alt attribute when name equals "". Content is set
	 * only for a button tag, so an input type submit stores no text. The type attribute is stored
	 * in upper case, so "reset" becomes RESET.
	 */
	private void addBtnElement(Event event, Element element) {

		String methodName = "addBtnElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");

		String name = element.attributeValue("name");
		name = (name.equals("")) ? element.attributeValue("alt") : name;
		Button button = new Button();
		button.setEventType(event.type().value());
		button.setId(element.attributeValue("id"));
		button.setClassAttribute(element.attributeValue("class"));
		button.setType(element.attributeValue("type").toUpperCase());
		button.setUserAction(ON_CLICK);
		button.setName(name);
		button.setCssPath(this.cssPath);
		button.setXpath(Utils.getXPath(element));
		button.setStepName(Utils.addStepName(browser.url()));
		button.setOrdinal(Utils.getOrdinalValue(element,this.browser));
		button.setTagName(element.nodeName());
		button.setPageTimeStamp(System.currentTimeMillis());
		if(element.nodeName().equalsIgnoreCase("button"))
			button.setContent(element.textContent());
		button.setAttributes(element.attributes());
		button.setIframeXpath(iframeXpathId);
		button.setHref(browser.url());
		Utils.addClick(this.browser, button);
	}
	
	private void addSpanElement(Event event, Element element) {

		String methodName = "addSpanElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");
		// This local shadows the className field from here on, so any log call added below would
		// log the element's class attribute instead of the listener name.
		String className = element.attributeValue("class");
		Span span = new Span();
		span.setEventType(event.type().value());
		span.setUserAction(ON_CLICK);
		span.setClassname(className);
		span.setId(element.attributeValue("id"));
		span.setClassAttribute(element.attributeValue("class"));
		span.setStepName(Utils.addStepName(browser.url()));
		span.setOrdinal(Utils.getOrdinalValue(element,this.browser));
		span.setCssPath(this.cssPath);
		span.setXpath(Utils.getXPath(element));
		span.setTagName(element.nodeName());
		// Content and value both take the span's full text content.
		span.setContent(element.textContent());
		span.setValue(element.textContent());
		span.setAttributes(element.attributes());
		span.setIframeXpath(iframeXpathId);
		span.setHref(browser.url());
		span.setPageTimeStamp(System.currentTimeMillis());
		Utils.addClick(this.browser, span);
	}

	private void addImgMapElement(Event event, Element element) {

		String methodName = "addImgMapElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");
		// The name comes only from the alt attribute of the area tag.
		String name = element.attributeValue("alt");
		ImageMap map = new ImageMap();
		map.setEventType(event.type().value());
		map.setUserAction(ON_CLICK);
		map.setId(element.attributeValue("id"));
		map.setClassAttribute(element.attributeValue("class"));
		map.setName(name);
		map.setCssPath(this.cssPath);
		map.setXpath(Utils.getXPath(element));
		map.setStepName(Utils.addStepName(browser.url()));
		map.setOrdinal(Utils.getOrdinalValue(element,this.browser));
		map.setTagName(element.nodeName());
		map.setAttributes(element.attributes());
		map.setIframeXpath(iframeXpathId);
		map.setHref(browser.url());
		map.setPageTimeStamp(System.currentTimeMillis());
		Utils.addClick(this.browser, map);
	}

	/**
	 * Fallback builder for tags that on() does not handle by name.
	 */
	private void addAbstractElement(Event event, Element element) {
		String methodName = "addAbstractElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");

		String name = element.attributeValue("name");
		ScriptElement el = new ScriptElement();
		el.setEventType(event.type().value());
		el.setUserAction(ON_CLICK);
		el.setName(name);
		el.setXpath(Utils.getXPath(element));
		el.setCssPath(this.cssPath);
		List<Node> children = element.children();
		// Each pass overwrites the value, so it ends as the nodeValue of the last child; with
		// three children the third one wins, and with no children the value stays unset.
		for (int i = 0; i < children.size(); i++) {
			Node node = children.get(i);
			String nodeValue = node.nodeValue();
			el.setValue(nodeValue);
		}
		el.setId(element.attributeValue("id"));
		el.setClassAttribute(element.attributeValue("class"));
		el.setStepName(Utils.addStepName(browser.url()));
		el.setOrdinal(Utils.getOrdinalValue(element,this.browser));
		el.setTagName(element.nodeName());
		el.setAttributes(element.attributes());
		el.setIframeXpath(iframeXpathId);
		el.setHref(browser.url());
		el.setPageTimeStamp(System.currentTimeMillis());
		Utils.addClick(this.browser, el);
	}
	
	/**
	 * The element is not passed to Utils.addClick. It replaces whatever Utils.lastBrowseElement
	 * held, and its value is Utils.scriptName rather than anything read from the page.
	 */
	private void addNsBrowseFileElement(Event event, Element element) {
		String methodName = "addNsBrowseFileElement";
		Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");

		NsBrowseFile el = new NsBrowseFile();
		el.setStepName(Utils.addStepName(browser.url()));
		el.setTagName(element.nodeName());
		el.setClassAttribute(element.attributeValue("class"));
		el.setId(element.attributeValue("id"));
		el.setUserAction(ON_CLICK);
		el.setCssPath(this.cssPath);
		el.setHref(browser.url());
		el.setXpath(element.xPath().toUpperCase());
		el.setAttributes(element.attributes());
		el.setPageTimeStamp(System.currentTimeMillis());
		el.setValue(Utils.scriptName);
		Utils.lastBrowseElement = el;
	}
}
