/*
 * Records change events on form controls as SendKey steps for RDT scripts.
 * addHTMLElementsListeners registers the observer for change events on the root element in the
 * capture phase. on runs directly on the event callback. It skips ids with the "cavisson_element_"
 * prefix and skips everything while the checkpoint pop-up flag is set. It then walks the target's
 * ancestors up to BODY, updates the last recorded href, stores the target's CSS path in cssPath
 * and asks whether the page changed. addSendElement then reads that field, builds the SendKey with
 * the control's escaped value and passes it to Utils.addClickRDT.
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
import com.teamdev.jxbrowser.dom.FormControlElement;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.concurrent.ExecutorService;

import pac1.Bean.ScriptUtilsBean;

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
    // If the document has no root element, get() throws out of this method to the caller.
    Element htmlElement = htmlDocument.documentElement().filter(it -> it != null ).get();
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
    
    // target keeps the event's own element. domElement is only used for the walk to BODY.
    Element target = domElement;
    // This walk has no catch. If no BODY ancestor is reached, get() or the cast throws out of on,
    // and no step is recorded.
    domElement = (Element)domElement.parent().filter(it -> it != null).get() ;
    while (true) 
    {
      // The match is case-sensitive, so only the upper-case node name ends the loop.
      if (domElement.nodeName().equals("BODY")) 
        break;
      domElement = (Element)domElement.parent().filter(it -> it !=null).get() ;
    }
    
    // The href of the last RDT step is updated before the new step is built and added.
    Utils.updateHrefOfLastClickRDT(browser.url());
    CSSPathUtil cssPathUtil = new CSSPathUtil();
    cssPath = cssPathUtil.cssPath(target, false);
    
    // The page-change flag is computed once per event and passed into the step.
    boolean isPageChange = Utils.isPageChange(browser);
    addSendElement(evt, target, isPageChange);
  }
  
  /**
   * Builds a Click with the user action "change". Unlike addSendElement, it sets the upper-cased
   * type even when it is empty. Any exception is printed and no step is added.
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
      click.setUserAction(ON_CHANGE);
      click.setCsspath(cssPath);
      click.setAttributes(Utils.getAllAttributes(domElement));

      Utils.addClickRDT(browser, click);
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
      SendKey sendKey = new SendKey(); 
      sendKey.setName(Utils.addStepName(browser.url())); 
      sendKey.setUrl(browser.url());
 
      sendKey.setXpath(Utils.getXPath(domElement));
      sendKey.setPageChange(isPageChange);
      // The type is set only when the upper-cased attribute is non-empty.
      if(!domElement.attributeValue("type").toUpperCase().equals("")) 
      { 
        sendKey.setType(domElement.attributeValue("type").toUpperCase());
      }
      
      sendKey.setPageTimeStamp(System.currentTimeMillis());
      sendKey.setTagName(domElement.nodeName()) ;
      sendKey.setClassAttribute(domElement.attributeValue("class"));
      sendKey.setId(domElement.attributeValue("id"));
      sendKey.setEventType(evt.type().value());
      sendKey.setUserAction(ON_CHANGE);
      sendKey.setCsspath(cssPath);
      // The value of an input, select or textarea is read through FormControlElement and escaped
      // with escapeStr.
      sendKey.setValue(ScriptUtilsBean.escapeStr(((FormControlElement)domElement).value()));
      sendKey.setAttributes(Utils.getAllAttributes(domElement));
      
      // SendKey steps go through the same addClickRDT call as Click steps.
      Utils.addClickRDT(browser, sendKey);
    }
    catch (Exception e)
    {
      // A target that is not a FormControlElement fails the cast above, lands here, and no step is
      // added.
      e.printStackTrace();
    }

  }
}
