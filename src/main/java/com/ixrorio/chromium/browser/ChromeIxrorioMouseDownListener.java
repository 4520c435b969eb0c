/*
 * Records mouse-downs on elements nested inside an svg or canvas as ScriptElement click steps.
 * addAllHTMLElementsListeners registers the observer for mouse-down events on the root element. on
 * reads the target and hands the rest of the work to browserExecutor. The task skips ids with the
 * "cavisson_element_" prefix and skips everything while the checkpoint pop-up flag is set. It
 * walks the ancestors up to BODY to set isSvgTagFound, then fills iframeXpathId and cssPath. If
 * the target's tag is not a, img, input, area, select, option, span or button and the flag is set,
 * addAbstractElement builds the step and passes it to Utils.addClick. The fields isSvgTagFound,
 * iframeXpathId and cssPath are instance state shared by every task that runs.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.CSSPathUtil;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.elements.ScriptElement;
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

public class ChromeIxrorioMouseDownListener implements Observer<Event>
{
  private final String className = "ChromeIxrorioMouseDownListener";
  public static final String ON_CLICK= "click";
  private String iframeXpathId = "";
  private String cssPath = "";
  private Browser browser;
  private boolean isSvgTagFound = false;
  private ExecutorService browserExecutor;
  
  public ChromeIxrorioMouseDownListener(Browser _browser, ExecutorService _browserExecutor)
  {
    this.browser = _browser;
    this.browserExecutor = _browserExecutor;
  }

  public void addAllHTMLElementsListeners(Document htmlDocument)
  {
    String methodName = "addAllHTMLElementsListeners";
    Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");
    Element htmlElement = null;
    // When the document has no root element, no listener is added and no exception is raised.
    if(htmlDocument.documentElement().isPresent())
       htmlElement = htmlDocument.documentElement().get() ;
    if(htmlElement != null)
      htmlElement.addEventListener(EventType.MOUSE_DOWN, this, true);
    Utils.scriptLog.debugLog(className, methodName, "", "", "Method Completed.");
  }
    
  @Override
  public void on(Event evt) 
  {
    // The target is resolved on the event callback, before the task is submitted, and the task
    // captures it.
    Element target = (Element)evt.target().filter(it -> it !=null).get();
    browserExecutor.submit(new Runnable()
    {

      @Override
      public void run()
      {
        // The flag is a field that outlives each task, so it is cleared here before each new walk.
        isSvgTagFound = false;
        String id = target.attributeValue("id");
        if(id !=null)
         if(id.startsWith("cavisson_element_"))
           return ;
        if(ChromeUtils.isCheckPointPopUpEnabled)
          return;
        // The walk starts at the parent, so only ancestors count. For a path element inside an
        // svg, the parent svg sets the flag, but a click on the svg element itself does not.
        Element domElement = (Element)target.parent().filter(it -> it != null).get() ;
        
        // Walk up to BODY, noting whether the target sits inside an svg or canvas
        try
        {
          while (true)
          {
            // The comparison is case-sensitive, and BODY is tested before the svg/canvas check, so
            // BODY ends the walk.
            if (domElement.nodeName().equals("BODY")) 
            {
              break;
            }
            if((domElement.nodeName().equalsIgnoreCase("svg") || domElement.nodeName().equalsIgnoreCase("canvas")))
            {
              isSvgTagFound = true;
            }
            if (domElement.parent() == null) 
            {
              Utils.scriptLog.debugLog(className, "getParent loop", "", "", "Exiting as parent is null in getting parent node.");
              break;
            }
            // If an ancestor has no parent, get() throws, or the cast throws for a non-element
            // parent. The catch below then logs it and ends the walk, keeping any flag already
            // set.
            domElement = (Element)domElement.parent().filter(it -> it !=null).get();
          }
        } catch (Exception e)
        {
          Utils.scriptLog.stackTraceLog(className, "run", "", "", "Exception in getting DOMElement Parent - ", e);
        }
        // Check that it is IFrame Name
        List<Element> iframes = browser.mainFrame().filter(it->it!=null).get().document().filter(it->it!=null).get().findElementsByTagName("iframe");
        // A blank frame name never matches, and when several ids match, the last matching iframe's
        // XPath is kept.
        for(Element iframe : iframes ) 
        {
          String frameName = target.document().frame().name();
          if( (iframe.attributeValue("id")).equalsIgnoreCase(frameName) )
          if (!frameName.equals("")) 
            iframeXpathId = Utils.getXPath(iframe);
        }
        CSSPathUtil cssPathUtil = new CSSPathUtil();
        // The CSS path is stored in the field that addAbstractElement reads afterwards in the same
        // task.
        cssPath = cssPathUtil.cssPath(target, false);

        Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Method Called. Event Type: "+evt.type() + "\r\n Tag Name = " + target.nodeName());

        // Only tags outside this list are candidates. Listed tags such as button are never
        // recorded here, even inside an svg.
        if(!target.nodeName().equalsIgnoreCase("a") && !target.nodeName().equalsIgnoreCase("img") && 
           !target.nodeName().equalsIgnoreCase("input") && !target.nodeName().equalsIgnoreCase("area") &&
           !target.nodeName().equalsIgnoreCase("select") && !target.nodeName().equalsIgnoreCase("option") && 
           !target.nodeName().equalsIgnoreCase("span")  && !target.nodeName().equalsIgnoreCase("button") ) 
        {
          Utils.scriptLog.debugLog(className, "dumpEvent", "", "", "Unhandled Tag-Child Node == " + target.nodeName()); 
          if(isSvgTagFound)
          {
            addAbstractElement(evt, target);
          }
        }
        // The iframe XPath is cleared when the task finishes, so the next event does not inherit
        // it. The early returns above happen before it is set.
        iframeXpathId = ""; 
      }
      
    });
  }
  
  /**
   * Builds a ScriptElement from the target. It takes the XPath upper-cased, the CSS path computed
   * by on, the click coordinates, an ordinal, the page URL and a screenshot, then hands the step
   * to Utils.addClick.
   */
  private void addAbstractElement(Event evt, Element target) 
  {
    String methodName = "addAbstractElement";
    Utils.scriptLog.debugLog(className, methodName, "", "", "Method Called.");
    
    String name = target.attributeValue("name");
    
    ScriptElement scriptElement = new ScriptElement();
    scriptElement.setEventType(evt.type().value());
    scriptElement.setUserAction(ON_CLICK);
    scriptElement.setName(name);
    scriptElement.setXpath(target.xPath().toUpperCase());
    scriptElement.setCssPath(cssPath);
    scriptElement.setClickCoOrdinates(getClickCoOrdinates(evt));
    List<Node> list = target.children();
    // setValue is called for each child, so the last child's nodeValue wins. With children [text
    // "A", text "B"] the value is "B", and with no children it is never set.
    for (int i = 0; i < list.size(); i++)
    {
      scriptElement.setValue(list.get(i).nodeValue());
    }
    scriptElement.setId(target.attributeValue("id"));
    scriptElement.setClassAttribute(target.attributeValue("class"));
    scriptElement.setStepName(Utils.addStepName(browser.url()));
    scriptElement.setOrdinal(Utils.getOrdinalValue(target, browser));
    scriptElement.setTagName(target.nodeName());
    scriptElement.setIframeXpath(iframeXpathId);
    scriptElement.setHref(browser.url());
    scriptElement.setPageTimeStamp(System.currentTimeMillis());
    scriptElement.setImageFile(Utils.getScreenShot(browser, null));

    Utils.addClick(browser, scriptElement);
  }
  
  /**
   * Formats the client location as a nested pair. For a click at x=120, y=45 it returns "[[120,
   * 45]]". The cast holds because this listener only registers for mouse-down events.
   */
  private String getClickCoOrdinates(Event evt) 
  {
    MouseEvent mouseEvent = (MouseEvent) evt;
    
      return "[[" + mouseEvent.clientLocation().x() + ", " + mouseEvent.clientLocation().y() + "]]";
  }
}
