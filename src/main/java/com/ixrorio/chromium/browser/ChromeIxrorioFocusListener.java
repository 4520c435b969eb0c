/*
 * Records a step for an input when focus moves on from it. A capture-phase focus listener on the
 * root element stores each newly focused input as the single pending entry in onFocusElementList.
 * On the next focus event, dumpEvent first records the pending input after a one-second wait,
 * unless the newly focused element has the same xpath. Only then does it consider tracking the new
 * target. State is shared both ways with ChromeIxrorioChangeListener. A change event empties the
 * pending map here. Focusing an input whose xpath is already a key in the change listener's map
 * empties that map and leaves nothing pending. iframeXpathId is set per event and cleared in the
 * finally block.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.elements.CheckBox;
import com.ixrorio.script.elements.EditField;
import com.ixrorio.script.elements.Radio;
import com.ixrorio.script.elements.Select;
import com.ixrorio.script.elements.TextArea;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.TextAreaElement;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import pac1.Bean.ScriptUtilsBean;

public class ChromeIxrorioFocusListener implements Observer<Event>
{

  private final String className = "ChromeIxrorioFocusListener";
  /**
   * Holds "change", so steps recorded here carry the same user action as those from
   * ChromeIxrorioChangeListener.
   */
  public final static String ON_FOCOUS = "change";
  /**
   * Package-private and set per event. It describes the frame of the element being recorded, not
   * always the newly focused one.
   */
  String iframeXpathId = "";

  private Browser browser;
  private ExecutorService browserExecutor;
  /**
   * Holds at most one entry, the input waiting for focus to leave. dumpEvent clears it before
   * every put, and ChromeIxrorioChangeListener also clears it.
   */
  public static HashMap<Element, Event> onFocusElementList = new HashMap<Element, Event>();

  public ChromeIxrorioFocusListener(Browser browser, ExecutorService browserExecutor)
  {
    this.browser = browser;
    this.browserExecutor = browserExecutor;
  }

  public void addHTMLElementsListeners(Document document)
  {
    Utils.scriptLog.debugLog(className, "addHTMLElementsListeners", "", "", "Method Called.");

    Element element;

    // get() throws if the document has no root element, so, unlike the change listener, no
    // listener is added and the exception reaches the caller.
    element = document.documentElement().filter(ele -> ele != null).get();

    // The capture flag is needed because focus events do not bubble. Capturing at the root is what
    // lets one listener see focus on every element.
    element.addEventListener(EventType.FOCUS, this, true);
  }

  @Override
  public void on(Event event)
  {
    try {
      Utils.scriptLog.debugLog(className, "handleEvent", "", "", "Method Called.");

      // get() throws on an empty target. The catch below logs it, and finally still resets
      // iframeXpathId.
      Element element = (Element)event.target().filter(target ->target != null).get();
      String id = element.attributeValue("id");
      if (id != null && id.startsWith("cavisson_element_"))
      {
        return;
      }
      // While the checkpoint pop-up is enabled, focus changes are ignored and the pending input
      // stays pending.
      if (ChromeUtils.isCheckPointPopUpEnabled)
      {
        return;
      }

      // The step recorded here is the pending element's, so its frame gives the iframe xpath.
      Element recorded = onFocusElementList.isEmpty() ? element : onFocusElementList.keySet().iterator().next();
      // Searches only the main document's iframe tags and takes the last one whose id matches the
      // recorded element's frame name, ignoring case. An empty frame name never matches.
      List<Element> nodeList = browser.mainFrame().filter(frame -> frame != null).get().document().filter(document -> document != null).get().findElementsByTagName("iframe");
      for (int i=0; i < nodeList.size(); i++)
      {
        Element frameElement = nodeList.get(i);
        String frameName = recorded.document().frame().name();
        if(frameElement.attributeValue("id").equalsIgnoreCase(frameName)) {
          if (!frameName.equals(""))
            iframeXpathId = Utils.getXPath(frameElement);
        }
      }

      // Passes the new target. dumpEvent uses it both to compare xpaths with the pending input and
      // as the next input to track.
      dumpEvent(event, (Element)event.target().filter(target -> target != null).get());
    }
    catch (Exception e)
    {
      Utils.scriptLog.stackTraceLog(className, "handleEvent", "", "", "Exception : ", e);
    }
    finally
    {
      // Runs even when an exception is thrown, so a stale iframe xpath cannot leak into the next
      // event's step.
      iframeXpathId = "";
    }
  }

  private void dumpEvent(Event event, Element element)
  {
    Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Method Called.");

    // Record the previously focused element before tracking the new one.
    if(onFocusElementList.size() > 0)
    {

      try
      {  
        // Blocks the handling thread for one second before the pending input's value is read. An
        // interrupt is printed and otherwise ignored.
        Thread.sleep(1000);
      } catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      Iterator<Element> iterator = onFocusElementList.keySet().iterator();
      Element prevElement = null;
      int count = 0;
      Event prevEvent = null;
      // The map holds at most one entry, and count stops the loop after the first key, so
      // prevElement and prevEvent are that entry.
      while (iterator.hasNext() && count != 1)
      {
        prevElement = iterator.next();
        prevEvent = onFocusElementList.get(prevElement);
        count++;
      }

      String xpath = Utils.getXPath(prevElement);
      String currentElementXpath = Utils.getXPath(element);
      // Focusing the element that is already pending drops it without recording a step. The new
      // target is not tracked either.
      if(xpath.equals(currentElementXpath)) {
        onFocusElementList.clear();
        return;
      }

      if(prevElement.nodeName().equalsIgnoreCase("input")) 
      {
        Utils.scriptLog.debugLog(className, "dumpEvent",  "", "", "Event Type: " + prevEvent.type() +
                          "\r\n Tag Name = " + prevElement.nodeName() 
                          );

        if(prevElement.nodeName().equalsIgnoreCase("input")) 
        {
          String type = prevElement.attributeValue("type");
          String autocomplete = prevElement.attributeValue("autocomplete");
          String value = ((InputElement)prevElement).value();
          // An input other than a radio or checkbox whose autocomplete is "on" or "off" is recorded
          // as an edit field, whatever its type.
          if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("")||(!type.equalsIgnoreCase("radio") && !type.equalsIgnoreCase("checkbox") && (autocomplete.equalsIgnoreCase("on") || autocomplete.equalsIgnoreCase("off"))) || type.equalsIgnoreCase("password") || type.equalsIgnoreCase("search") || type.equalsIgnoreCase("tel") || type.equalsIgnoreCase("email"))
          {
            // Built from the event and element stored when the input gained focus, so event type
            // and attributes are those at focus time, while the value is read now.
            EditField editField = getEditElement(prevEvent, prevElement);
            editField.setValue(ScriptUtilsBean.escapeStr(value));
            Utils.addClick(browser, editField);
          }
          else if (type.equalsIgnoreCase("radio")) 
          {
            Radio radio = getRadioElement(prevEvent, prevElement);
            radio.setValue(value);
            Utils.addClick(browser, radio);
          }
          else if (type.equalsIgnoreCase("checkbox")) 
          {
            CheckBox checkBox = getCheckElement(prevEvent, prevElement);
            checkBox.setValue(value);
            Utils.addClick(browser, checkBox);
          }
          else if (type.equalsIgnoreCase("reset")) 
          {
            // A reset input is recorded as an edit field with its raw value, as in the change
            // listener.
            EditField editField = getEditElement(prevEvent, prevElement);
            editField.setValue(value);
            Utils.addClick(browser, editField);
          }
        } 
        else if (prevElement.nodeName().equalsIgnoreCase("select"))
        {
          String options = "";
          if(!((SelectElement)prevElement).isMultiple()) {
            options = ((SelectElement)prevElement).value();
          } else {
            List<OptionElement> listOfOptionElements = ((SelectElement)prevElement).options();
            OptionElement optionEle;
            for(int i=0; i<listOfOptionElements.size(); i++)
            {
              optionEle = listOfOptionElements.get(i);
              if(optionEle.isSelected())
              {
                String option = optionEle.innerText();
                if(option.contains(",")) {
                  option = option.replace(",", "%2C"); 
                }
                options = options.equals("")?option:options + ", " + option;
              }
            }
          }
          Select select = getSelectElement(prevEvent, prevElement);
          select.setValue(options);
          Utils.addClick(browser, select);
        }
        else if (prevElement.nodeName().equalsIgnoreCase("textarea"))
        {
          String value = prevElement.attributeValue("value");

          String newValue = ScriptUtilsBean.escapeStr(value);
          ScriptUtilsBean.escapeStr(((TextAreaElement)prevElement).value());
          TextArea textArea = getTextareaElement(prevEvent, prevElement);
          textArea.setValue(newValue);
          Utils.addClick(browser, textArea);
        }
      }
      // Emptied after recording, whatever the input type, so the slot is free before the new
      // target is considered.
      onFocusElementList.clear();
    }

    // Only inputs become pending. Focusing a select, textarea or any other element leaves the map
    // empty, so nothing is recorded for it later.
    if(element.nodeName().equalsIgnoreCase("input"))
    {
      // Keeps the map at most one entry. This is the invariant that the first-key loop above
      // relies on.
      onFocusElementList.clear();
      Set<Element> keySets = ChromeIxrorioChangeListener.onChangeElementList.keySet();
      boolean duplicateElement = false;
      // Compares xpaths rather than element identity. A change-recorded input is matched even if a
      // different Element object refers to it.
      for(Element ele : keySets){
        if(ele.xPath().equals(element.xPath())){
          duplicateElement = true;
          break;
        }
      }
      if(duplicateElement){
        // The whole change map is cleared, so only this one focus is skipped. A later focus on the
        // same input is tracked normally.
        ChromeIxrorioChangeListener.onChangeElementList.clear();
        return;
      }
      // The event is kept with the element, so the later step uses this focus event's type.
      onFocusElementList.put(element, event);
      return;
    }

  }

  /**
   * Unlike the change listener's builders, the builders here set no CSS path. They read
   * iframeXpathId, so they are only valid during on().
   */
  private EditField getEditElement(Event event, Element element)
  {
    // The type is only stored when non-empty and is upper-cased. The user action comes from
    // ON_FOCOUS.
    String name = element.attributeValue("name");
      
    EditField editField = new EditField();
    editField.setEventType(event.type().value());
    if(!element.attributeValue("type").toUpperCase().equals(""))
    {
      editField.setType(element.attributeValue("type").toUpperCase());
    }
    editField.setId(element.attributeValue("id"));
    editField.setClassAttribute(element.attributeValue("class"));
    editField.setXpath(Utils.getXPath(element));
    editField.setUserAction(ON_FOCOUS);
    editField.setName(name);
    editField.setStepName(Utils.addStepName(browser.url()));
    editField.setOrdinal(Utils.getOrdinalValue(element, browser));

    editField.setTagName(element.nodeName());
    editField.setAttributes(Utils.getAllAttributes(element));
    editField.setIframeXpath(iframeXpathId);
    editField.setHref(browser.url());
    editField.setPageTimeStamp(System.currentTimeMillis());
    return editField;
  }

  /**
   * Always stores the upper-cased type. Otherwise the fields match the edit field builder.
   */
  private CheckBox getCheckElement(Event event, Element element)
  {
    String name = element.attributeValue("name");
      
    CheckBox checkBox = new CheckBox();
    checkBox.setEventType(event.type().value());
    checkBox.setType(element.attributeValue("type").toUpperCase());
    checkBox.setId(element.attributeValue("id"));
    checkBox.setClassAttribute(element.attributeValue("class"));
    checkBox.setUserAction(ON_FOCOUS);
    checkBox.setName(name);
    checkBox.setXpath(Utils.getXPath(element));
    checkBox.setStepName(Utils.addStepName(browser.url()));
    checkBox.setOrdinal(Utils.getOrdinalValue(element, browser));

    checkBox.setTagName(element.nodeName());
    checkBox.setAttributes(Utils.getAllAttributes(element));
    checkBox.setIframeXpath(iframeXpathId);
    checkBox.setHref(browser.url());
    checkBox.setPageTimeStamp(System.currentTimeMillis());
    return checkBox;
  }

  /**
   * Same fields as the checkbox builder, producing a Radio step.
   */
  private Radio getRadioElement(Event event, Element element)
  {
    String name = element.attributeValue("name");
      
    Radio radio = new Radio();
    radio.setEventType(event.type().value());
    radio.setType(element.attributeValue("type").toUpperCase());
    radio.setId(element.attributeValue("id"));
    radio.setClassAttribute(element.attributeValue("class"));
    radio.setUserAction(ON_FOCOUS);
    radio.setName(name);
    radio.setXpath(Utils.getXPath(element));
    radio.setStepName(Utils.addStepName(browser.url()));
    radio.setOrdinal(Utils.getOrdinalValue(element, browser));
    
    radio.setTagName(element.nodeName());
    radio.setAttributes(Utils.getAllAttributes(element));
    radio.setIframeXpath(iframeXpathId);
    radio.setHref(browser.url());
    radio.setPageTimeStamp(System.currentTimeMillis());
    return radio;
  }

  /**
   * Same fields as the edit field but without a type.
   */
  private TextArea getTextareaElement(Event event, Element element)
  {
    String name = element.attributeValue("name");
      
    TextArea textArea = new TextArea();
    textArea.setEventType(event.type().value());
    textArea.setId(element.attributeValue("id"));
    textArea.setClassAttribute(element.attributeValue("class"));
    textArea.setUserAction(ON_FOCOUS);
    textArea.setName(name);
    textArea.setXpath(Utils.getXPath(element));
    textArea.setStepName(Utils.addStepName(browser.url()));
    textArea.setOrdinal(Utils.getOrdinalValue(element, browser));
    
    textArea.setTagName(element.nodeName());
    textArea.setAttributes(Utils.getAllAttributes(element));
    textArea.setIframeXpath(iframeXpathId);
    textArea.setHref(browser.url());
    textArea.setPageTimeStamp(System.currentTimeMillis());
    return textArea;
  }

  /**
   * Falls back to the id when the name attribute is empty. Here the xpath comes from
   * Utils.getXPath, unlike the change listener's select builder.
   */
  private Select getSelectElement(Event event, Element element)
  {
    String name = element.attributeValue("name");
    if(name.equals(""))
    {
      name = element.attributeValue("id");
    }

    Select select = new Select();
    select.setEventType(event.type().value());
    select.setId(element.attributeValue("id"));
    select.setClassAttribute(element.attributeValue("class"));
    select.setUserAction(ON_FOCOUS);
    select.setName(name);
    select.setXpath(Utils.getXPath(element));
    select.setStepName(Utils.addStepName(browser.url()));
    select.setOrdinal(Utils.getOrdinalValue(element, browser));
    
    select.setTagName(element.nodeName());
    select.setAttributes(Utils.getAllAttributes(element));
    select.setIframeXpath(iframeXpathId);
    select.setHref(browser.url());
    select.setPageTimeStamp(System.currentTimeMillis());
    return select;
  }



}
