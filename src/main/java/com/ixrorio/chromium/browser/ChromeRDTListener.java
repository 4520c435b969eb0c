/*
 * Records clicks as Click steps for RDT scripts. addAllHTMLElementsListeners registers the
 * observer for click events on the root element in the capture phase. on runs on the event
 * callback. It skips ids with the "cavisson_element_" prefix and skips everything while the
 * checkpoint pop-up flag is set. It walks the ancestors up to BODY, logs, updates the last
 * recorded href, stores the target's CSS path in cssPath and checks for a page change.
 * addClickElement then builds the Click from the target and passes it to Utils.addClickRDT.
 */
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

    // If the document has no root element, get() throws out of this method to the caller.
    Element htmlElement = htmlDocument.documentElement().filter(it -> it != null ).get();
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
    
    // target keeps the clicked element. domElement is only moved for the walk, so the step always
    // describes the element that was clicked.
    Element target = domElement;
    // The walk starts at the parent. If no BODY ancestor exists, get() or the cast throws, the
    // catch logs it, and recording still goes on with the original target.
    try
    {
      domElement = (Element)domElement.parent().filter(it -> it != null).get() ;
      while (true)
      {
        // The match is case-sensitive, so only the upper-case BODY name stops the loop.
        if (domElement.nodeName().equals("BODY")) 
          break;
        domElement = (Element)domElement.parent().filter(it -> it != null).get() ;
      }
    } catch (Exception e)
    {
      Utils.scriptLog.stackTraceLog(className, "run", "", "", "Exception in getting Element Parent - ", e);
    }
    Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Method Called. Event Type: "+evt.type() + "\r\n Tag Name = " + target.nodeName());
    // The href of the last RDT step is updated before the new click is recorded.
    Utils.updateHrefOfLastClickRDT(browser.url());
    
    CSSPathUtil cssPathUtil = new CSSPathUtil();
    // cssPath is a field, and addClickElement reads it within this same call.
    cssPath = cssPathUtil.cssPath(target, false);
    
    boolean isPageChange = Utils.isPageChange(browser);
    addClickElement(evt, target, isPageChange);
  }
  
  /**
   * Fills a Click from the target with the user action "click". The upper-cased type is set even
   * when empty, unlike addSendElement. The step goes to Utils.addClickRDT, and any exception is
   * printed without adding a step.
   */
  private void addClickElement(Event evt, Element domElement, boolean isPageChange) 
  {
    try 
    {
    
      Click click = new Click(); 
      click.setName(Utils.addStepName(browser.url())); 
      click.setUrl(browser.url());
      
      click.setXpath(Utils.getXPath(domElement));
      click.setType(domElement.attributeValue("type").toUpperCase());
      
      click.setPageTimeStamp(System.currentTimeMillis());
      click.setPageChange(isPageChange);
      click.setTagName(domElement.nodeName()) ;
      click.setClassAttribute(domElement.attributeValue("class"));
      click.setId(domElement.attributeValue("id"));
      click.setEventType(evt.type().value());
      click.setUserAction(ON_CLICK);
      click.setCsspath(cssPath);
      click.setAttributes(Utils.getAllAttributes(domElement));
      
      Utils.addClickRDT(browser, click);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Builds a SendKey with the "click" user action. It sets the type only when non-empty and reads
   * the value through InputElement.
   */
  private void addSendElement(Event evt, Element domElement, boolean isPageChange) 
  {
    try 
    {
      SendKey sendKey = new SendKey(); 
      sendKey.setName(Utils.addStepName(browser.url())); 
      sendKey.setUrl(browser.url());
 
      sendKey.setXpath(Utils.getXPath(domElement));
      sendKey.setPageChange(isPageChange);
      if(!domElement.attributeValue("type").toUpperCase().equals("")) 
      { 
        sendKey.setType(domElement.attributeValue("type").toUpperCase());
      }
      
      sendKey.setPageTimeStamp(System.currentTimeMillis());
      sendKey.setTagName(domElement.nodeName()) ;
      sendKey.setClassAttribute(domElement.attributeValue("class"));
      sendKey.setId(domElement.attributeValue("id"));
      sendKey.setEventType(evt.type().value());
      sendKey.setUserAction(ON_CLICK);
      sendKey.setCsspath(cssPath);
      sendKey.setAttributes(Utils.getAllAttributes(domElement));
      // A target that is not an InputElement fails this cast. The catch below prints it, and no
      // step is added.
      sendKey.setValue(ScriptUtilsBean.escapeStr(((InputElement)domElement).value()));
      
      Utils.addClickRDT(browser, sendKey);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }
  
}
