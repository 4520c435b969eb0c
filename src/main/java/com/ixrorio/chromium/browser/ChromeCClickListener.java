/*
 * Records user clicks as readable lines such as "Button 'OK' Clicked by User" through
 * Utils.setEventComments, stamped with the click time. addAllHTMLElementsListeners registers this
 * observer once on the document root in the capture phase, so clicks on any element reach on. Tag
 * name and input type decide which helper builds the label.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.ChromeUtils;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventTarget;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

public class ChromeCClickListener implements Observer<Event> {
  /**
   * Recreated at the start of each click. The add helpers append to it, and it is read once at the
   * end of on.
   */
  StringBuffer info;
  private String className = "ChromeCClickListener";
  String iframeXpathId = "";
  private ExecutorService browserExecutor;
  public ChromeCClickListener(ExecutorService browserExecutor) {
    this.browserExecutor = browserExecutor;
  }

  @Override
  public void on(Event event) {
    info = new StringBuffer();
    long clickTime = new Date().getTime();
    Utils.scriptLog.debugLog(className, "handleEvent", "", "", "Method Called.");
    Optional<EventTarget> target = event.target();
    // An absent target makes get() throw. That call sits outside the try below, so the exception
    // leaves on and no comment is recorded.
    Element elem = (Element) target.filter(t -> t != null).get();
    Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Method Called. Event Type: " + event.type() + "\r\n Tag Name = " + elem.nodeName());

    
    String elemId = elem.attributeValue("id");
    // Clicks on elements whose id carries this prefix are dropped without recording anything.
    if (elemId != null && elemId.startsWith("cavisson_element_")) {
      return;
    }
    if(ChromeUtils.isCheckPointPopUpEnabled)
    {
      return;
    }
    // Tags are matched case-insensitively. Select, option, unmatched tags and checkbox, radio or
    // text inputs append nothing, so an empty comment is still recorded below. An exception thrown
    // here is printed, and whatever info holds is recorded.
    try {
      if (elem.nodeName().equalsIgnoreCase("a")) {
          addLinkElement(event, elem);
      } else if (elem.nodeName().equalsIgnoreCase("img")) {
        addImgLinkElement(event, elem);
      } else if (elem.nodeName().equalsIgnoreCase("input")) {
        String type = elem.attributeValue("type");
        if(type.equalsIgnoreCase("button") || type.equalsIgnoreCase("submit") || type.equalsIgnoreCase("reset"))
        {
          addBtnElement(event, elem);
        } else if(type.equalsIgnoreCase("image"))
        {
          addImgLinkElement(event, elem);
        } else if(type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("radio") || type.equalsIgnoreCase("text"))
        {
          // Clicks on checkbox, radio and text inputs are not logged.
        }
      } else if (elem.nodeName().equalsIgnoreCase("area")) {
        Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Tag Name = " + elem.nodeName());
        addImgMapElement(event, elem);
      } else if (elem.nodeName().equalsIgnoreCase("select") || elem.nodeName().equalsIgnoreCase("option")) {
        Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Event Type: " + event.type() + "\r\n Tag Name = " + elem.nodeName());
      } else if (elem.nodeName().equalsIgnoreCase("span")) {
        addSpanElement(event, elem);
      } else if (elem.nodeName().equalsIgnoreCase("button")) {
        addBtnElement(event, elem);
      } else
      {

        Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Unhandled Tag-Child Node == " + elem.nodeName());
      }
    }catch (Exception ex)
    {
      ex.printStackTrace();
    }
    Utils.setEventComments(clickTime, info.toString(), Utils.USER_CLICK, null);

  }
  public void addAllHTMLElementsListeners(Document doc) {
    Utils.scriptLog.debugLog(className, "addAllHTMLElementsListeners", "", "", "Method Called.");
    Optional<Element> element = doc.documentElement();
    // The third argument selects the capture phase, so this root listener runs before handlers on
    // the clicked element itself.
    element.filter(e -> e != null).get().addEventListener(EventType.CLICK, this, true);
  }

  private void addLinkElement(Event event, Element elem){
    Utils.scriptLog.debugLog(className, "addLinkElement", "", "", "Method Called.");
    String str = elem.textContent().trim();
    // The label uses the link text first, then alt, then name, each only when the previous one is
    // empty.
    str = str.equals("") ? elem.attributeValue("alt") : str;
    str = str.equals("") ? elem.attributeValue("name") : str;
    // With link text, alt and name all empty, only the generic text is used. With no text, alt
    // empty and name "next", the result is "Link 'next' Clicked by User".
    if(!str.equalsIgnoreCase(""))
      info.append("Link '"+str+"' Clicked by User");
    else
      info.append("Event: Clicked by User");
  }
  private void addImgLinkElement(Event event, Element elem){
    Utils.scriptLog.debugLog(className, "addImgLinkElement", "", "", "Method Called.");
    String str = elem.attributeValue("alt");
    // An empty alt falls back to name. If both are empty, the label is an empty pair of quotes.
    str = str.equals("") ? elem.attributeValue("name") : str;
    info.append("Image Link '"+str+"' Clicked by User");
  }

  private void addBtnElement(Event event, Element elem){
    Utils.scriptLog.debugLog(className, "addBtnElement", "", "", "Method Called.");
    String str = elem.attributeValue("value");
    // Fallback order is value, then name, then title. With value and name empty and title "Save",
    // the result is "Button 'Save' Clicked by User".
    str = str.equals("") ? elem.attributeValue("name") : str;
    str = str.equals("") ? elem.attributeValue("title") : str;
    info.append("Button '"+str+"' Clicked by User");
  }

  private void addImgMapElement(Event event, Element elem){
    Utils.scriptLog.debugLog(className, "addImgMapElement", "", "", "Method Called.");
    String str = elem.attributeValue("alt");
    info.append("Image Map '"+str+"' Clicked by User");
  }

  private void addSpanElement(Event event, Element elem){
    Utils.scriptLog.debugLog(className, "addSpanElement", "", "", "Method Called.");
    String str = elem.attributeValue("name");
    // If both name and value are empty, the literal "image" is used, and a span is always reported
    // as a link.
    str = str.equals("") ? elem.attributeValue("value") : str;
    str = str.equals("") ? "image" : str;
    info.append("Link '"+str+"' Clicked by User");
  }
}
