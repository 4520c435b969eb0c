package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.CSSPathUtil;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.RDTelements.Click;
import com.ixrorio.script.RDTelements.SendKey;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.FormControlElement;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.concurrent.ExecutorService;

import pac1.Bean.ScriptUtilsBean;

/**
 * Records change events as SendKey steps. It is registered in capture phase on the document
 * element for CHANGE.
 */
public class ChromeRDTChangeListener implements Observer<Event>
{
  String className = "ChromeRDTChangeListener";
  private Browser browser;
  private ExecutorService browserExecutor;
  
  private String cssPath = "";
  private final String ON_CHANGE= "change";
  
  public ChromeRDTChangeListener(Browser _browser, ExecutorService _browserExecutor)
  {
    this.browser = _browser;
    this.browserExecutor = _browserExecutor;
  }

  public void addHTMLElementsListeners(Document htmlDocument)
  {
    String methodName = "addHTMLElementsListeners";
    Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");
    Element htmlElement ; 
    // A document without a root element makes get() throw here, so no listener is added.
    htmlElement = (Element)htmlDocument.documentElement().filter(it -> it != null ).get();
    htmlElement.addEventListener(EventType.CHANGE, this, true);
  }
    
  @Override
  public void on(Event evt) 
  {

    Element domElement = (Element)evt.target().filter(it -> it != null).get();
    
    String id = domElement.attributeValue("id");
    if(id !=null)
      if(id.startsWith("cavisson_element_"))
        return ;
    
    
    if(ChromeUtils.isCheckPointPopUpEnabled)
      return;
    
    // tmpElement keeps the original target. domElement is only used for the walk to BODY.
    Element tmpElement = domElement;
    domElement = (Element)domElement.parent().filter(it -> it != null).get() ;
    // There is no catch around this walk. A target with no BODY ancestor makes get() throw, and
    // the event is not recorded.
    while (true) 
    {
      if (domElement.nodeName().equals("BODY")) 
        break;
      domElement = (Element)domElement.parent().filter(it -> it !=null).get() ;
    }
    
    // The last-click href is set to the current URL before the page-change check and before the
    // step is built.
    Utils.updateHrefOfLastClickRDT(browser.url());
    CSSPathUtil cssPathUtil = new CSSPathUtil();
    cssPath = cssPathUtil.cssPath(tmpElement, false);
    
    boolean isPageChange = Utils.isPageChange(browser);
    // Change events are always recorded as SendKey steps.
    addSendElement(evt, tmpElement, isPageChange);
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
      elementType = domElement.attributeValue("type").toUpperCase();
      
      cElement.setType(elementType);
      
      cElement.setPageTimeStamp(System.currentTimeMillis());
      cElement.setPageChange(isPageChange);
      cElement.setTagName(domElement.nodeName()) ;
      cElement.setClassAttribute(domElement.attributeValue("class"));
      cElement.setId(domElement.attributeValue("id"));
      cElement.setEventType(evt.type().value());
      cElement.setUserAction(ON_CHANGE);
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
      // Type is set only when the element has a non-empty type attribute.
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
      cElement.setUserAction(ON_CHANGE);
      cElement.setCsspath(cssPath);
      // The value of an input, select or textarea is read through FormControlElement and escaped
      // with escapeStr.
      cElement.setValue(ScriptUtilsBean.escapeStr(((FormControlElement)domElement).value()));
      cElement.setAttributes(Utils.getAllAttributes(domElement));
      
      Utils.addClickRDT(browser, cElement);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }
}
