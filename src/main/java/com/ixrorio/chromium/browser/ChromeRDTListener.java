package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.CSSPathUtil;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.RDTelements.Click;
import com.ixrorio.script.RDTelements.SendKey;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.concurrent.ExecutorService;

import pac1.Bean.ScriptUtilsBean;

/**
 * Records clicks as Click steps. It is registered as a capture-phase CLICK listener on the
 * document element.
 */
public class ChromeRDTListener implements Observer<Event>
{
  private String className = "ChromeRDTListener";
  private Browser browser;
  private ExecutorService browserExecutor;
  
  private String cssPath = "";
  public final String ON_CLICK= "click";
  
  public ChromeRDTListener(Browser _browser, ExecutorService _broserExecutor)
  {
    this.browser = _browser;
    this.browserExecutor = _broserExecutor;
  }

  public void addAllHTMLElementsListeners(Document htmlDocument)
  {
    String methodName = "addAllHTMLElementsListeners";
    Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");

    Element htmlElement ; 
    // A document without a root element makes get() throw here, so no listener is added.
    htmlElement = (Element)htmlDocument.documentElement().filter(it -> it != null ).get();
    htmlElement.addEventListener(EventType.CLICK, this, true);
  }
    
  @Override
  public void on(Event evt) 
  {

    Element domElement =  (Element)evt.target().filter(it -> it != null).get() ;
    String id = domElement.attributeValue("id");
    if(id !=null)
      if(id.startsWith("cavisson_element_"))
        return ;
    
    if(ChromeUtils.isCheckPointPopUpEnabled)
      return;
    
    Element tmpElement = domElement;
    // The walk starts at the parent. If no BODY ancestor exists, get() or the cast throws, the
    // catch logs it, and recording still goes on with the original target.
    try
    {
      domElement = (Element)domElement.parent().filter(it -> it != null).get() ;
      while (true)
      {
        if (domElement.nodeName().equals("BODY")) 
          break;
        domElement = (Element)domElement.parent().filter(it -> it != null).get() ;
      }
    } catch (Exception e)
    {
      Utils.scriptLog.stackTraceLog(className, "run", "", "", "Exception in getting Element Parent - ", e);
    }
    Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Method Called. Event Type: "+evt.type() + "\r\n Tag Name = " + tmpElement.nodeName());
    // The last-click href is set to the current URL before the page-change check and before the
    // step is built.
    Utils.updateHrefOfLastClickRDT(browser.url());
    
    CSSPathUtil cssPathUtil = new CSSPathUtil();
    // cssPath is a field written for each event and read by addClickElement right after.
    cssPath = cssPathUtil.cssPath(tmpElement, false);
    
    boolean isPageChange = Utils.isPageChange(browser);
    addClickElement(evt, tmpElement, isPageChange);
  }
  
  private void addClickElement(Event evt, Element domElement, boolean isPageChange) 
  {
    try 
    {
    
      String elementType, tagName ; 
      tagName = domElement.attributeValue("alt");
      if(tagName.equals("")) 
        tagName = domElement.attributeValue("name"); 
      Click cElement  = new Click(); 
      cElement.setName(Utils.addStepName(browser.url())); 
      cElement.setUrl(browser.url());
      
      String tmpId = Utils.getXPath(domElement);
      cElement.setXpath(tmpId);
      // Unlike the SendKey path, the type here is always set, even when the attribute is empty.
      elementType = domElement.attributeValue("type").toUpperCase();
      
      cElement.setType(elementType);
      
      cElement.setPageTimeStamp(System.currentTimeMillis());
      cElement.setPageChange(isPageChange);
      cElement.setTagName(domElement.nodeName()) ;
      cElement.setClassAttribute(domElement.attributeValue("class"));
      cElement.setId(domElement.attributeValue("id"));
      cElement.setEventType(evt.type().value());
      // Event type comes from the event itself, while the user action is always "click".
      cElement.setUserAction(ON_CLICK);
      cElement.setCsspath(cssPath);
      cElement.setAttributes(Utils.getAllAttributes(domElement));
      
      Utils.addClickRDT(browser, cElement);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  private void addSendElement(Event evt, Element domElement, boolean isPageChange) 
  {
    try 
    {
      String elementType, tagName ; 
      tagName = domElement.nodeName();
      if(tagName.equals("")) 
        tagName = domElement.attributeValue("alt"); 
      if(tagName.equals("")) 
        tagName = domElement.attributeValue("name"); 
      SendKey cElement  = new SendKey(); 
      cElement.setName(Utils.addStepName(browser.url())); 
      cElement.setUrl(browser.url());
 
      String tmpId = Utils.getXPath(domElement);
    
      cElement.setXpath(tmpId);
      cElement.setPageChange(isPageChange);
      if(!domElement.attributeValue("type").toUpperCase().equals("")) 
      { 
        elementType = domElement.attributeValue("type").toUpperCase();
        cElement.setType(elementType);
      }
      
      cElement.setPageTimeStamp(System.currentTimeMillis());
      cElement.setTagName(domElement.nodeName()) ;
      cElement.setClassAttribute(domElement.attributeValue("class"));
      cElement.setId(domElement.attributeValue("id"));
      cElement.setEventType(evt.type().value());
      cElement.setUserAction(ON_CLICK);
      cElement.setCsspath(cssPath);
      cElement.setAttributes(Utils.getAllAttributes(domElement));
      cElement.setValue(ScriptUtilsBean.escapeStr(((InputElement)domElement).value()));
      
      Utils.addClickRDT(browser, cElement);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }
  
}
