/*
 * Wires a JxBrowser browser's navigation events to page recording. The constructor builds one
 * group of DOM listeners based on the protocol string, and addLoadListeners must then be called so
 * that navigation start, document-load-finish and load-failure events reach the on* handlers. On
 * start, request capture is switched on and earlier URL trackers are moved to the previous page.
 * On finish, the chosen listeners are attached to the frame's document on the executor and
 * iframe-numbering scripts are injected; for the main frame, the page name, snapshots and the
 * shared Utils page maps are also rolled forward. curPageName and lastPageName are static, so
 * every instance shares them.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.URLTracker;
import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.script.elements.AbstractElement;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ChromeBrowserNavigationListener
{
    private String                          className                            = "ChromeBrowserNavigationListener";
    private Browser                         browser;
    /**
     * Resolved from the finished main-frame URL through Utils.scriptHashMap; it becomes the key
     * for the trackers stored in Utils.clickUrlMapFinal.
     */
    public static String                    curPageName                          = "";
    /**
     * Set equal to curPageName at each main-frame finish, so on the next navigation start it names
     * the page whose tracker list receives the earlier trackers.
     */
    public static String                    lastPageName                         = "";
    private ChromeUtils                     chromeUtils;
    /**
     * Makes sure the "Home" browser element is added only once per instance, on the first
     * qualifying main-frame finish.
     */
    private boolean                         browserElementAdded                  = false;
    private ChromeRDTListener               rdtListener;
    private ChromeRDTChangeListener         rdtChangeListener;
    private ChromeClickListener             clickListener;
    private ChromeFormSubmitListener        chromeFormSubmitListener;
    private ChromeIxrorioChangeListener    chromeIxrorioChangeListener;
    private ChromeIxrorioKeyDownListener   chromeIxrorioKeyDownListener;
    private ChromeIxrorioFocusListener     chromeIxrorioFocusListener;
    private ChromeIxrorioMouseDownListener chromeIxrorioMouseDownListener;
    private ChromeCClickListener            chromeCClickListener;
    /**
     * Attaching DOM listeners and running the checkpoint script are queued here instead of running
     * on the thread that delivers navigation events.
     */
    private ExecutorService                 browserExecutor;
    
    /**
     * protocol must not be null. "WebClickAndScript" and "WebClickAndScript(JAVA)" build the
     * click, form-submit, change, key-down, focus and mouse-down listeners;
     * "RealDeviceTesting(RDT)" builds the two RDT listeners; any other value builds only
     * ChromeCClickListener. The fields left null decide which group onFinishLoadingFrame attaches.
     */
    public ChromeBrowserNavigationListener(final Browser browser, final ChromeMainFrame chromeMainFrame, final String protocol, final ExecutorService browserExecutor)
    {
        Utils.scriptLog.debugLog(className, "ChromeBrowserNavigationListener", "", "", "Constructor Called.");
        this.browser = browser;
        chromeUtils = ChromeUtils.getChromeUtils();
        this.browserExecutor = browserExecutor;
        if (protocol.equals("WebClickAndScript") || protocol.equals("WebClickAndScript(JAVA)"))
        {
            clickListener = new ChromeClickListener(browser, browserExecutor);
            chromeFormSubmitListener = new ChromeFormSubmitListener(browser);
            chromeIxrorioChangeListener = new ChromeIxrorioChangeListener(browser, browserExecutor);
            chromeIxrorioKeyDownListener = new ChromeIxrorioKeyDownListener(browser, browserExecutor);
            chromeIxrorioFocusListener = new ChromeIxrorioFocusListener(browser, browserExecutor);
            chromeIxrorioMouseDownListener = new ChromeIxrorioMouseDownListener(browser, browserExecutor);
            
        }
        else if (protocol.equals("RealDeviceTesting(RDT)"))
        {
            rdtListener = new ChromeRDTListener(browser, browserExecutor);
            rdtChangeListener = new ChromeRDTChangeListener(browser, browserExecutor);
            
        }
        else
        {
            chromeCClickListener = new ChromeCClickListener(browserExecutor);
        }
    }
    
    /**
     * No handler below runs until this is called; each lambda only forwards the event to the
     * matching public method.
     */
    public void addLoadListeners()
    {
        browser.navigation().on(NavigationStarted.class, event -> {
            onStartLoadingFrame(event);
        });
        
        browser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onFinishLoadingFrame(event);
            
        });
        
        browser.navigation().on(FrameLoadFailed.class, event -> {
            onFailLoadingFrame(event);
        });
    }
    
    public void onFinishLoadingFrame(FrameDocumentLoadFinished event)
    {
        try
        {
            
            Utils.scriptLog.debugLog(className, "onFinishLoadingFrame", "", "", "Method Called for URL=" + event.navigation().browser().url());
            
            // The URL is read from the browser, not the frame, so a child-frame finish still
            // reports the top-level page's URL.
            final String url = Utils.checkUrlFormat(event.navigation().browser().url());
            
            if ("about:blank".equalsIgnoreCase(url))
            {
                return;
            }
            
            // Only listener attachment is queued. The main-frame bookkeeping after this call runs
            // at once on the calling thread, so it can finish before the listeners are attached.
            browserExecutor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    Frame frame = event.frame();
                    Document document = null;
                    try
                    {
                        // If the frame has no document, the exception is logged and document stays
                        // null. No listener group is then attached, but the checkpoint step below
                        // is still considered.
                        document = frame.document().orElseThrow(IllegalStateException::new);
                    }
                    catch (Exception e1)
                    {
                        Utils.scriptLog.stackTraceLog(className, "onFinishLoadingFrame", "", "", "Exception : ", e1);
                    }
                    // The null checks follow the constructor's branches: the click group for
                    // WebClickAndScript, the RDT pair for RDT, and otherwise the
                    // ChromeCClickListener.
                    if (clickListener != null && document != null)
                    {
                        clickListener.addAllHTMLElementsListeners(document);
                        chromeIxrorioChangeListener.addHTMLElementsListeners(document);
                        chromeIxrorioKeyDownListener.addAllHTMLElementsListeners(document);
                        chromeIxrorioFocusListener.addHTMLElementsListeners(document);
                        chromeIxrorioMouseDownListener.addAllHTMLElementsListeners(document);
                        // Only the click protocols inject the iframe-numbering scripts, once for
                        // every frame whose document finishes loading.
                        executeJavaScriptForChildFrameXpath(event.frame());
                    }
                    else if (rdtListener != null && document != null)
                    {
                        rdtListener.addAllHTMLElementsListeners(document);
                        rdtChangeListener.addHTMLElementsListeners(document);
                    }
                    else if (document != null)
                    {
                        chromeCClickListener.addAllHTMLElementsListeners(document);
                    }
                    // This compares against the plain "WebClickAndScript" only, so the "(JAVA)"
                    // variant never runs the checkpoint script.
                    if (Utils.getIsEnableCheckPoint() && Utils.getProtocol().equals("WebClickAndScript"))
                    {
                        ExecuteAddCheckPointJs addCheckPoint = new ExecuteAddCheckPointJs(event.frame().browser());
                        addCheckPoint.executeAddCheckPointJs();
                    }
                }
            });
            
            // Page bookkeeping happens only for the top-level frame and for URLs that
            // Utils.isFiltered does not exclude; child frames stop after queuing their listener
            // work.
            if (event.frame().isMain() && !Utils.isFiltered(url))
            {
                URLTracker urlTracker = Utils.getURLTracker(url, "", "snapShot");
                
                if (Utils.getScriptBrowserSettings().isEnableSnapshot())
                {
                    // The snapshot taken after the load is stored on the tracker that
                    // Utils.getURLTracker returns for this URL and the "snapShot" tag.
                    urlTracker.setSnapshotImageAfterAction(chromeUtils.getChomeScreenShot(browser, url));
                }
                
                if (clickListener != null)
                {
                    if ((Utils.getProtocol().equals("WebClickAndScript") || Utils.getProtocol().equals("WebClickAndScript(JAVA)")) && !browserElementAdded)
                    {
                        browserElementAdded = true;
                        Utils.addBrowserElement(browser, "Home");
                    }
                    // The load time goes on the most recent click, and only while it is still 0.
                    // For example, a click followed by two main-frame finishes keeps the timestamp
                    // from the first finish.
                    if (Utils.clicks.size() > 0)
                    {
                        AbstractElement abstractElement = Utils.clicks.get(Utils.clicks.size() - 1);
                        long currentTimeMills = System.currentTimeMillis();
                        if (abstractElement.getPageLoadTime() == 0)
                        {
                            abstractElement.setPageLoadTime(currentTimeMills);
                        }
                    }
                }
                if (rdtListener != null && Utils.getProtocol().equals("RealDeviceTesting(RDT)") && !browserElementAdded)
                {
                    browserElementAdded = true;
                    Utils.addRDTBrowserElement(browser, "Home");
                }
                // The new page name must be resolved before lastPageName is copied from it and
                // before it is used as the key in clickUrlMapFinal.
                setCurrPageName(url);
                lastPageName = curPageName;
                // storing tracker for old page here
                Utils.clickUrlMapFinal.put(curPageName, Utils.clickUrlMap.get(Utils.getCurrentPage()));
                // After the list collected under the current page has been stored, request capture
                // is switched off, clickUrlMap is emptied for the next page, and the URLs seen so
                // far are moved from urlSeen into urlSeenAfter.
                Utils.setPageName(curPageName);
                chromeUtils.setCaptureRequestAndResponse(false);
                Utils.clickUrlMap.clear();
                Utils.urlSeenAfter.putAll(Utils.urlSeen);
                Utils.urlSeen.clear();
            }
        }
        catch (final Exception e)
        {
            Utils.scriptLog.stackTraceLog(className, "onFinishLoadingFrame", "", "", "Exception: ", e);
        }
    }
    
    public void onStartLoadingFrame(final NavigationStarted event)
    {
        try
        {
            Utils.scriptLog.debugLog(className, "onStartLoadingFrame", "", "", "Method Called for URL=" + event.url());
            // Capture is switched on before the about:blank check, so a blank navigation also
            // turns it on, and it stays on until a main-frame finish turns it off.
            chromeUtils.setCaptureRequestAndResponse(true);
            final String url = Utils.checkUrlFormat(event.url());
            
            if ("about:blank".equalsIgnoreCase(url))
            {
                return;
            }
            
            if (!Utils.isFiltered(url))
            {
                // The earlier trackers are moved before a tracker is looked up for the new URL, so
                // the split below starts at the first tracker for this URL that already exists.
                transferPreviousUrlsToLastPage(url);
                final long begin = new Date().getTime();
                Utils.scriptLog.debugLog(className, "onStartLoadingFrame", "", "", "Begin Loading URL == " + url + "  ===== Begin = " + begin);
                
                final URLTracker urlTracker = Utils.getURLTracker(url, "", "snapShot");
                
                // The "before" snapshot is independent of the "after" snapshot; each has its own
                // settings flag.
                if (Utils.getScriptBrowserSettings().isEnablePreSnapshot())
                {
                    urlTracker.setSnapshotImageBeforeAction(chromeUtils.getChomeScreenShot(browser, url));
                    
                }
                
                // Every unfiltered navigation start marks its tracker as main, child-frame
                // navigations included.
                urlTracker.setMain(true);
            }
        }
        catch (Exception e)
        {
            // Failures here are printed to standard error rather than sent to the script log,
            // unlike in the other handlers.
            e.printStackTrace();
        }
        
    }
    
    public void onFailLoadingFrame(final FrameLoadFailed event)
    {
        Utils.scriptLog.debugLog(className, "onFailLoadingFrame", "", "", "Method Called. Error in loading frame");
        
    }
    
    /**
     * The URL is normalised again so that the page lookup uses the same format as the tracker
     * keys.
     */
    private void setCurrPageName(String currentUrl)
    {
        currentUrl = Utils.checkUrlFormat(currentUrl);
        curPageName = Utils.scriptHashMap.getPageFromURL(currentUrl);
    }
    
    /**
     * Splits the current page's tracker list at the first tracker whose URL equals myUrl. Trackers
     * before it are appended to lastPageName's list, and the rest become the current page's new
     * list.
     */
    private void transferPreviousUrlsToLastPage(final String myUrl)
    {
        try
        {
            List<URLTracker> listTracker = new ArrayList<URLTracker>();
            
            URLTracker tracker;
            boolean check = false;
            
            List<URLTracker> currentPageTrackers = Utils.clickUrlMap.get(Utils.getCurrentPage());
            List<URLTracker> lastPageTrackers = Utils.clickUrlMapFinal.get(lastPageName);
            
            // Nothing moves if either page has no list yet. This is always the case for
            // lastPageName before any main frame has finished.
            if (lastPageTrackers == null || currentPageTrackers == null)
            {
                return;
            }
            
            // trackers before the first one for myUrl belong to the last page, the rest stay with the current page
            for (int i = 0; i < currentPageTrackers.size(); i++)
            {
                tracker = currentPageTrackers.get(i);
                
                // For example, with trackers [a, b, myUrl, c], a and b are appended to the last
                // page and [myUrl, c] remain. If myUrl never appears, every tracker moves and the
                // current page is left with an empty list.
                if (tracker.getUrl().equals(myUrl) || check)
                {
                    listTracker.add(tracker);
                    check = true;
                }
                else
                {
                    lastPageTrackers.add(tracker);
                }
            }
            // The put calls are needed for the current page, whose list is replaced by a new one.
            // lastPageTrackers was changed in place.
            Utils.clickUrlMapFinal.put(lastPageName, lastPageTrackers);
            Utils.clickUrlMap.put(Utils.getCurrentPage(), listTracker);
        }
        catch (Exception e)
        {
            Utils.scriptLog.stackTraceLog(className, "transferPreviousUrlsToLastPage", "", "", "Exception: ", e);
        }
    }
    
    /**
     * A main frame gets the script that numbers its iframes, and a child frame gets the script
     * that answers those numbers, so the two work together through postMessage.
     */
    private void executeJavaScriptForChildFrameXpath(Frame frame)
    {
        if (frame.isMain())
        {
            executeJSForMainFrame();
        }
        else
        {
            executeJSForChildFrame(frame);
        }
    }
    
    private void executeJSForMainFrame()
    {
        try
        {
            
            // The script gives each iframe, both existing ones and ones that appear later through
            // a MutationObserver, a sequential number. It posts that number to the iframe's window
            // and writes it to an iframeid attribute. Every 100 ms it re-posts to iframes that
            // have not yet echoed their number back, and it stops the timer once the pending table
            // is empty.
            String javaScript = "(function() {" + "    var iframeCounter = 0;\r\n"
                    + "    //this will keep information if iframe have ack. Becuase otherwise we may have to send it's id again.\r\n"
                    + "    //This will have following object - {e: <element>, f: \"flag if ack received.\"}\r\n" + "    var iframeAckHash = {}; \r\n" + "\r\n" + "    var idAckTimer = -1;\r\n" + "\r\n"
                    + "    function init() {\r\n" + "      //Set the iframe if of available iframes.\r\n" + "      var iframe = document.getElementsByTagName(\"iframe\");\r\n"
                    + "      //console.log(\"Total Iframes - \" +  iframe.length);\r\n" + "//alert(\"size - \" + iframe.length); \r\n" + "      for(var z = 0; z < iframe.length; z++) \r\n"
                    + "      {\r\n" + "        var w = iframe[z].contentWindow;\r\n" + "        //send the iframeid.\r\n" + "        var id = iframeCounter++;\r\n"
                    + "        //console.log(\"Sending message to iframe [\" +  z + \"]\");\r\n" + " //alert(\"java script executed\");\r\n"
                    + "        w.postMessage({iframeid: id}, \"*\");\r\n" + "        iframe[z].setAttribute(\"iframeid\", id);\r\n"
                    + "        iframeAckHash[id] = {e: iframe[z], f: false};\r\n" + "      }\r\n" + "      \r\n"
                    + "      //now set a mutation observer to identify the \r\n" + "      // create an observer instance\r\n"
                    + "      var observer = new MutationObserver(function(mutations) {\r\n" + "         mutations.forEach(function(mutation) {\r\n"
                    + "         //console.log(mutation.type);\r\n" + "         if(mutation.type == \"childList\")\r\n" + "         {\r\n"
                    + "            y = mutation.addedNodes.length;\r\n" + "            for(z =0; z< y; z++)\r\n" + "            {\r\n"
                    + "if(mutation.addedNodes[z].nodeType != Node.ELEMENT_NODE)\r\n continue;\r\n"
                    + "               if(mutation.addedNodes[z].tagName.toLowerCase() == 'iframe')\r\n" + "               {\r\n"
                    + "                   var win = mutation.addedNodes[z].contentWindow;\r\n" + "                   var id = iframeCounter++;\r\n"
                    + "                   win.postMessage({iframeid: id}, \"*\");\r\n"
                    + "                   mutation.addedNodes[z].setAttribute(\"iframeid\", id);\r\n"
                    + "                   iframeAckHash[id] = {e: mutation.addedNodes[z], f: false}; \r\n"
                    + "                   //start the new ack as new iframe have been added.\r\n" + "                   startAckTimer();\r\n"
                    + "               }\r\n" + "else {\r\n" + "var iframes = mutation.addedNodes[z].getElementsByTagName('iframe');\r\n"
                    + "for(var p = 0; p < iframes.length; p++)\r\n" + "{\r\n" + "var win = iframes[p].contentWindow;\r\n"
                    + "var id = iframeCounter++;\r\n" + "win.postMessage({iframeid: id}, \"*\");\r\n"
                    + "iframes[p].setAttribute(\"iframeid\", id);\r\n" + "iframeAckHash[id] = {e: iframes[p], f: false};\r\n"
                    + "startAckTimer();\r\n" + "}\r\n" + "}\r\n" + "            }\r\n" + "         }\r\n" + "      });    \r\n" + "     });\r\n"
                    + "   \r\n" + "      // configuration of the observer:\r\n" + "      var config = {childList: true, subtree: true};\r\n" + "  \r\n"
                    + "      // pass in the target node, as well as the observer options\r\n" + "      observer.observe(document, config);\r\n" + "   \r\n"
                    + "      //add message listener.\r\n" + "      window.addEventListener(\"message\", function(event) {\r\n"
                    + "         //check for the id.\r\n" + "         var id = event.data.iframeid;\r\n" + "         if(!id || !iframeAckHash[id]) return;\r\n" + "  \r\n"
                    + "         delete iframeAckHash[id];\r\n" + "      });\r\n" + "  \r\n" + "      //start timer to take care the unack iframes.\r\n"
                    + "      startAckTimer();\r\n" + "    }\r\n" + "\r\n" + "    //set the timer \r\n" + "    function startAckTimer() {\r\n"
                    + "      //start the ack timer again.\r\n" + "      if(idAckTimer != -1) return;\r\n" + "      idAckTimer = setInterval(function() {\r\n"
                    + "        //check for ack. \r\n" + "        var allDone = true;\r\n" + "        for(var f in iframeAckHash)\r\n" + "        {\r\n"
                    + "         // if(iframeAckHash[f].f == false)\r\n" + "         // {\r\n" + "            var w = iframeAckHash[f].e.contentWindow;\r\n"
                    + "            if(!w){ continue;}\r\n" + "            w.postMessage({iframeid: f}, \"*\");\r\n" + "            allDone = false;\r\n"
                    + "         // }\r\n" + "        }\r\n" + "        //check if all done then we done.\r\n" + "        if(allDone) { clearInterval(idAckTimer);\r\n"
                    + "        idAckTimer = -1; }\r\n" + "      }, 100); \r\n" + "    }\r\n" + "\r\n" + "    //check if document loaded then just called the init.\r\n"
                    + "    if(/loade|interactive|complete/.test(document.readyState) == true) {\r\n" + "      init();\r\n" + "    }\r\n" + "    else {\r\n"
                    + "      document.addEventListener(\"DOMContentLoaded\", init);\r\n" + "    }\r\n" + "}());";
            // The script always runs in the browser's current main frame, not in a frame passed in
            // by the caller.
            browser.mainFrame().ifPresent(frame-> frame.executeJavaScript(javaScript));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void executeJSForChildFrame(Frame frame)
    {
        try
        {
            
            // The child script replaces window.onmessage. When a message carries an iframeid, it
            // copies the number to an iframeid attribute on the body and posts the same data back
            // to the sender as the acknowledgement that the parent waits for.
            String jsCmd = "//alert(\"child frame loaded\");\r\n" + "window.onmessage = function (event) {\r\n" + "//console.log(\"Received Message \" +  JSON.stringify(event.data));\r\n"
                    + " //alert(\"recieved message\");\r\n" + "if(event.data.iframeid != undefined) \r\n" + "{\r\n" + " //set this id on body.\r\n"
                    + "//document.xyz = event.data.iframeid; \r\n" + "document.body.setAttribute(\"iframeid\", event.data.iframeid);\r\n"
                    + "//document.getElementById(\"sample\").textContent = \" \" +  event.data.iframeid + \" \r\n" + " //send the ack.\r\n"
                    + " event.source.postMessage(event.data, \"*\");\r\n" + "}\r\n" + " }";
            
            // If the frame has no body when a message arrives, the handler fails in the page, and
            // the parent keeps re-posting on its timer.
            frame.executeJavaScript(jsCmd);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
