/*
 * Records presses of the Enter key inside input elements as KeyDownEvent steps.
 * addAllHTMLElementsListeners registers this observer for key-down events on a document's root
 * element. on drops events that are not key events, not on an input, on elements with the
 * "cavisson_element_" id prefix, or that arrive while the checkpoint pop-up flag is set. It then
 * stores the XPath of the hosting iframe in iframeXpathId and calls dumpEvent. dumpEvent keeps
 * only Enter and, on a new thread, builds the step with getKeyDownElement, waits 1.5 seconds and
 * passes it to Utils.addClick. getKeyDownElement reads the shared iframeXpathId field on that
 * thread.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.elements.KeyDownEvent;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.DomKeyCode;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.dom.event.KeyEvent;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class ChromeIxrorioKeyDownListener implements Observer<Event>
{
  private Browser browser;
  public static final String ON_CLICK= "click";
  String iframeXpathId = "";
  private String className = "ChromeIxrorioKeyDownListener";
  private ExecutorService browserExecutor;
  public ChromeIxrorioKeyDownListener(Browser _browser, ExecutorService _browserExecutor)
  {
    browser = _browser;
    browserExecutor = _browserExecutor;
  }

  public void addAllHTMLElementsListeners(Document htmlDocument)
  {
    final String methodName = "addAllHTMLElementsListeners"; 
    Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");

    Frame frame = browser.mainFrame().filter(it -> it !=null).get();
    try
    {
      Element htmlElement;
      htmlElement = htmlDocument.documentElement().orElseThrow(IllegalStateException::new);
      // The final true registers in the capture phase, so the root element receives the key-down
      // before any handler on the target itself.
      htmlElement.addEventListener(EventType.KEY_DOWN, this, true);
    }
    catch(Exception exp)
    {
      // A missing documentElement throws IllegalStateException here, and it is only logged, so
      // that document gets no listener.
      Utils.scriptLog.stackTraceLog(className, methodName, "", "", "Exception : ", exp); 
    }
  }

  private void dumpEvent(Event html_event)
  {
    KeyEvent keyEvent ; 
    DomKeyCode keyCode;
    // on has already cast this same event to KeyEvent, so this cast succeeds.
    keyEvent = (KeyEvent)html_event; 
    keyCode = keyEvent.domKeyCode();
    // Only the Enter key is recorded
    if(keyCode.compareTo(DomKeyCode.ENTER) == 0)
    {
    // The work runs on its own thread rather than browserExecutor, so the 1.5 second sleep does
    // not hold up the DOM event callback.
    new Thread()
    {
      @Override
      public void run()
      {
        try 
        {
          KeyDownEvent kdEvent = getKeyDownElement( keyEvent);
          // The recorded value is the key code's enum number written as decimal text.
          kdEvent.setValue(keyCode.getNumber()+"");
          Thread.sleep(1500);
          Utils.addClick(browser, kdEvent);
        } 
        catch (Exception e) 
        {
          e.printStackTrace();
        }
      }
    }.start();
    }
  }

  /**
   * Builds the step from the event target. The user action is always "click", the step name and
   * href come from the current browser URL, and the timestamp is taken when the step is built.
   */
  private KeyDownEvent getKeyDownElement(KeyEvent keyEvent)
  {
    Element htmlElement = (Element)keyEvent.target().filter(it -> it !=null).get();

    KeyDownEvent keyDownEvt = new KeyDownEvent();
    // The upper-cased type is stored only when it is non-empty, so an input without a type keeps
    // KeyDownEvent's default.
    if(!htmlElement.attributeValue("type").toUpperCase().equals("")) 
    { 
      keyDownEvt.setType(htmlElement.attributeValue("type").toUpperCase());
    }
    keyDownEvt.setId(htmlElement.attributeValue("id"));
    keyDownEvt.setClassAttribute(htmlElement.attributeValue("class"));
    keyDownEvt.setXpath(Utils.getXPath(htmlElement));
    keyDownEvt.setUserAction(ON_CLICK); 
    keyDownEvt.setStepName(Utils.addStepName(browser.url()));
    keyDownEvt.setTagName(htmlElement.nodeName()); 
    keyDownEvt.setAttributes(Utils.getAllAttributes(htmlElement));
    keyDownEvt.setIframeXpath(iframeXpathId);
    keyDownEvt.setHref(browser.url());
    keyDownEvt.setPageTimeStamp(System.currentTimeMillis());
     return keyDownEvt;
  }

  @Override
  public void on(Event evt) 
  {
    KeyEvent keyEvent = null;  
    Element domElement;

    try
    {
      // A failed cast leaves keyEvent null, and the next check returns without recording.
      keyEvent = (KeyEvent)evt;
    }catch(Exception e) {}
    
    if(keyEvent == null)
      return ;
    
      // The tag is compared ignoring case, so both "INPUT" and "input" pass.
      domElement = (Element)keyEvent.target().filter(it -> it != null ).get();
      if(!domElement.nodeName().equalsIgnoreCase("input") ) 
        return ;
      try
      {
        String id = domElement.attributeValue("id");
         if(id !=null)
          if(id.startsWith("cavisson_element_"))
            return ;
        if(ChromeUtils.isCheckPointPopUpEnabled)
          return;
        // Check that it is IFrame Name
        List<Element> iframes = browser.mainFrame().filter(it->it!=null).get().document().filter(it->it!=null).get().findElementsByTagName("iframe");
        // An iframe supplies iframeXpathId only when its id matches the name of the frame holding
        // the target. A blank frame name never matches, and the main page's steps get none.
        iframeXpathId = "";
        // Every iframe on the main page is checked, so if several ids match, the last one's XPath
        // is kept.
        for(Element iframe: iframes ) 
        {
          // The frame name belongs to the target's document, so it is the same on every pass of
          // the loop.
          String frameName = domElement.document().frame().name();
          if( (iframe.attributeValue("id")).equalsIgnoreCase(frameName) )
          if (!frameName.equals("")) 
            iframeXpathId = Utils.getXPath(iframe);
        }
        dumpEvent(evt);
      } 
      catch (Exception e) 
      {
         e.printStackTrace();
      }

  }
  
  
}
