/*
 * Records a script step each time a form control's value changes. addHTMLElementsListeners
 * attaches this observer to a document's root element. on() filters each change event, works out
 * the iframe xpath and the CSS path of the target, and stores the target in onChangeElementList.
 * It then calls dumpEvent, which picks a builder by tag name and input type, sets the value and
 * hands the step to Utils.addClick. The builders read the iframeXpathId and cssPath fields, so
 * they must only run inside on(), after both have been set. Each change also empties the focus
 * listener's pending map, so the same value is not recorded a second time when focus leaves.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.CSSPathUtil;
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
import java.util.List;
import java.util.concurrent.ExecutorService;

import pac1.Bean.ScriptUtilsBean;

public class ChromeIxrorioChangeListener implements Observer<Event>
{

  private final String className = "ChromeIxrorioChangeListener";

  public final static String ON_CHANGE = "change";

  /**
   * Stays empty unless the target lies in a frame whose name matches the id of an iframe in the
   * main document. on() resets it after each recorded event.
   */
  private String iframeXpathId = "";
  /**
   * Recomputed for every event and never reset. The builders copy it into the step.
   */
  private String cssPath = "";

  private Browser browser;
  /**
   * Shared with ChromeIxrorioFocusListener. Entries are added here and cleared only by that
   * listener. It compares the xpath of each key with a newly focused input, so a value already
   * recorded here is not recorded again when focus leaves.
   */
  public static HashMap<Element, Event> onChangeElementList = new HashMap<Element, Event>();
  private ExecutorService browserExecutor;

  public ChromeIxrorioChangeListener(Browser browser, ExecutorService browserExecutor)
  {
    this.browser = browser;
    this.browserExecutor = browserExecutor;
  }

  /**
   * Listens in the capture phase on the root element, so change events from every descendant reach
   * this observer. A document with no root element gets no listener.
   */
  public void addHTMLElementsListeners(Document document)
  {
    Utils.scriptLog.debugLog(className, "addHTMLElementsListeners", "", "", "Method Called.");
    Element element = null;

    if (document.documentElement().isPresent()) {
      element = document.documentElement().get();
    }
    if(element != null) {
      element.addEventListener(EventType.CHANGE, this, true);
    }


  }

  @Override
  public void on(Event event)
  {
    try {
      Utils.scriptLog.debugLog(className, "handleEvent", "", "", "Method Called.");
      
      // Drops the input the focus listener is waiting on. The change step recorded below replaces
      // the one focus-out would have produced.
      ChromeIxrorioFocusListener.onFocusElementList.clear();
      // get() throws if the event has no target. The exception is caught and printed below, and no
      // step is recorded.
      Element element = (Element)event.target().filter(ele -> ele != null).get();
      String id = element.attributeValue("id");
      if (id != null && id.startsWith("cavisson_element_"))
      {
        return;
      }
      // While the checkpoint pop-up is enabled, changes are ignored.
      if (ChromeUtils.isCheckPointPopUpEnabled)
      {
        return;
      }

      // Only iframe tags in the main frame's document are searched, so an iframe nested inside
      // another iframe's document is never matched.
      List<Element> nodeList = browser.mainFrame().filter(frame -> frame !=null).get().document().filter(document -> document != null).get().findElementsByTagName("iframe");
      for (int i=0; i < nodeList.size(); i++)
      {
        Element frameElement = nodeList.get(i);
        String frameName = element.document().frame().name();
        // Matches the iframe whose id equals the target frame's name, ignoring case. For example,
        // a target in a frame named "login" matches an iframe with id "LOGIN". If several match,
        // the last one wins. The main frame's empty name never sets the field.
        if(frameElement.attributeValue("id").equalsIgnoreCase(frameName)) {
          if (!frameName.equals(""))
            iframeXpathId = Utils.getXPath(frameElement);
        }
      }

      // Must be set before dumpEvent, because the builders read the field rather than taking it as
      // a parameter.
      cssPath = new CSSPathUtil().cssPath(element, false);

      // Stays in the map until the focus listener clears it. The focus listener then skips the
      // next focus of an input with the same xpath.
      onChangeElementList.put(element, event);

      dumpEvent(event, (Element)event.target().filter(target -> target != null).get());
      iframeXpathId = "";
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  /**
   * Builds at most one step for the element. Tags other than input, select and textarea, and input
   * types not listed below, produce nothing.
   */
  private void dumpEvent(Event event, Element element)
  {

    Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Method Called.");

    Utils.scriptLog.debugLog(className, "dumpEvent",  "", "", "Event Type: " + event.type() +
                      "\r\n Tag Name = " + element.nodeName() 
                      );

    if(element.nodeName().equalsIgnoreCase("input")) 
    {
      String type = element.attributeValue("type");
      String value = ((InputElement)element).value();
      // An empty type attribute is treated as text. Values of these text-like inputs are escaped
      // with escapeStr, while radio, checkbox and reset values are stored raw.
      if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("") || type.equalsIgnoreCase("password") || type.equalsIgnoreCase("search") || type.equalsIgnoreCase("tel") || type.equalsIgnoreCase("email"))
      {
        EditField editField = getEditElement(event, element);
        editField.setValue(ScriptUtilsBean.escapeStr(value));
        Utils.addClick(browser, editField);
      }
      else if (type.equalsIgnoreCase("radio")) 
      {
        Radio radio = getRadioElement(event, element);
        radio.setValue(value);
        Utils.addClick(browser, radio);
      }
      else if (type.equalsIgnoreCase("checkbox")) 
      {
        CheckBox checkBox = getCheckElement(event, element);
        checkBox.setValue(value);
        Utils.addClick(browser, checkBox);
      }
      else if (type.equalsIgnoreCase("reset")) 
      {
        // A reset input is recorded as an edit field that carries its raw value.
        EditField editField = getEditElement(event, element);
        editField.setValue(value);
        Utils.addClick(browser, editField);
      }
    } 
    else if (element.nodeName().equalsIgnoreCase("select"))
    {
      String options = "";
      // A single select records its value. A multiple select joins the inner text of each selected
      // option with ", ", turning commas inside an option into %2C so the list can be split again.
      // For example, selected options "A,B" and "C" give "A%2CB, C".
      if(!((SelectElement)element).isMultiple()) {
        options = ((SelectElement)element).value();
      } else {
        List<OptionElement> listOfOptionElements = ((SelectElement)element).options();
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
      Select select = getSelectElement(event, element);
      select.setValue(options);
      Utils.addClick(browser, select);
    }
    else if (element.nodeName().equalsIgnoreCase("textarea"))
    {
      // The live value of the textarea is escaped the same way as the text-like inputs.
      String value = ((TextAreaElement)element).value();

      String newValue = ScriptUtilsBean.escapeStr(value);
      TextArea textArea = getTextareaElement(event, element);
      textArea.setValue(newValue);
      Utils.addClick(browser, textArea);
    }
  }

  /**
   * Fills an EditField from the element's attributes plus the shared cssPath and iframeXpathId.
   * The type is stored in upper case and only when it is non-empty; for example, "password"
   * becomes "PASSWORD".
   */
  private EditField getEditElement(Event event, Element element)
  {
    String name = element.attributeValue("name");
      
    EditField editField = new EditField();
    editField.setEventType(event.type().value());
    if(!element.attributeValue("type").toUpperCase().equals(""))
    {
      editField.setType(element.attributeValue("type").toUpperCase());
    }
    editField.setId(element.attributeValue("id"));
    editField.setClassAttribute(element.attributeValue("class"));
    editField.setCssPath(cssPath);
    editField.setXpath(Utils.getXPath(element));
    editField.setUserAction(ON_CHANGE);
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
   * Same fields as the edit field, except that the type is always set, in upper case.
   */
  private CheckBox getCheckElement(Event event, Element element)
  {
    String name = element.attributeValue("name");
      
    CheckBox checkBox = new CheckBox();
    checkBox.setEventType(event.type().value());
    checkBox.setType(element.attributeValue("type").toUpperCase());
    checkBox.setId(element.attributeValue("id"));
    checkBox.setClassAttribute(element.attributeValue("class"));
    checkBox.setUserAction(ON_CHANGE);
    checkBox.setName(name);
    checkBox.setCssPath(cssPath);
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
    radio.setUserAction(ON_CHANGE);
    radio.setName(name);
    radio.setCssPath(cssPath);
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
   * Same fields as the edit field but without any type.
   */
  private TextArea getTextareaElement(Event event, Element element)
  {
    String name = element.attributeValue("name");
      
    TextArea textArea = new TextArea();
    textArea.setEventType(event.type().value());
    textArea.setId(element.attributeValue("id"));
    textArea.setClassAttribute(element.attributeValue("class"));
    textArea.setUserAction(ON_CHANGE);
    textArea.setName(name);
    textArea.setCssPath(cssPath);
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
   * Falls back to the id when the name attribute is empty. Unlike the other builders, it takes the
   * xpath from the element's own xPath(), upper-cased, rather than from Utils.getXPath.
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
    select.setUserAction(ON_CHANGE);
    select.setName(name);
    select.setCssPath(cssPath);
    select.setXpath(element.xPath().toUpperCase());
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
