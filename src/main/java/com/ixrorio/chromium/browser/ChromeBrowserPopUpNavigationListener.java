/*
 * Tracks page loads in a pop-up browser window. It attaches DOM listeners to each loaded document
 * and moves URL trackers between the per-page maps in Utils. The constructor reads the protocol
 * string once and builds one family of listeners, and the finish handler chooses by null checks
 * which family to attach. The start handler splits the current page's tracker list against the
 * last page's final list. The finish handler then stores the current list under the new page name
 * and clears the working maps, so these maps and the static page names on
 * ChromeBrowserNavigationListener are shared with other code. Once listeners are attached, the
 * finish handler also injects scripts that give every iframe a numeric id.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.URLTracker;
import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.tabbedFactory.ProgressBar;
import com.ixrorio.chromium.util.ChromeUtils;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;

public class ChromeBrowserPopUpNavigationListener
{
  private String className = "ChromeBrowserPopUpNavigationListener";
  private Browser browser;
  private ChromeUtils chromeUtils;
  private boolean browserElementAdded = false;
  private ChromeClickListener clickListener;
  private ChromeFormSubmitListener chromeFormSubmitListener;
  private ChromeIxrorioChangeListener chromeIxrorioChangeListener;
  private ChromeIxrorioKeyDownListener chromeIxrorioKeyDownListener;
  private ChromeCClickListener chromeCClickListener;
  private ChromeRDTListener rdtListener;
  private ChromeRDTChangeListener rdtChangeListener;
  private ProgressBar progressBar;
  /**
   * One worker thread, passed to every listener built in the constructor except the form-submit
   * one, so listener attachment for successive loads runs one task at a time, in submission order.
   */
  ExecutorService browserExecutor = Executors.newFixedThreadPool(1);

  public ChromeBrowserPopUpNavigationListener(Browser br, JFrame jframe, boolean isPopUp)
  {
    Utils.scriptLog.debugLog(className, "ChromeBrowserPopUpNavigationListener", "", "", "Constructor Called.");
    this.browser = br;
    this.chromeUtils = ChromeUtils.getChromeUtils();
    // Each pop-up window gets the progress bar tied to its own JFrame, and the start and finish
    // handlers show and hide it.
    progressBar = chromeUtils.getProgressBarForPopUpWindow(jframe);
    // Protocol names are matched exactly. Any value other than these three leaves only
    // chromeCClickListener built, so exactly one branch in onFinishLoadingFrame can fire.
    if (Utils.getProtocol().equals("WebClickAndScript") || Utils.getProtocol().equals("WebClickAndScript(JAVA)")) {  
      clickListener = new ChromeClickListener(br, browserExecutor);
      chromeFormSubmitListener = new ChromeFormSubmitListener(br);
      chromeIxrorioChangeListener = new ChromeIxrorioChangeListener(br, browserExecutor);
      chromeIxrorioKeyDownListener = new ChromeIxrorioKeyDownListener(br, browserExecutor);
    } else if (Utils.getProtocol().equals("RealDeviceTesting(RDT)")) {
      rdtListener = new ChromeRDTListener(br, browserExecutor);
      rdtChangeListener = new ChromeRDTChangeListener(br, browserExecutor);
    } else {
      chromeCClickListener = new ChromeCClickListener(browserExecutor);
    }
  }

  /**
   * Adds all the listeners required by Browser
   */
  public void addLoadListeners() 
  {

    // Nothing is observed until this is called, because the constructor registers no handlers.
    // Each handler only forwards the event to the matching public method below.
    browser.navigation().on(NavigationStarted.class, event -> {
        onStartLoadingFrame(event);});

    // For Finish Loading
    browser.navigation().on(NavigationFinished.class, event -> {
        onFinishLoadingFrame(event);});

    // Fail to Load Frame
    browser.navigation().on(FrameLoadFailed.class, event -> {
        onFailLoadingFrame(event);});
 }

  public void onFinishLoadingFrame(NavigationFinished event)
  {
    Utils.scriptLog.debugLog(className, "onFinishLoadingFrame", "", "", "Method Called for URL=" + event.url());
    // The URL is normalized before the blank check, so a blank frame skips listener attachment and
    // all tracker bookkeeping.
    String url = Utils.checkUrlFormat(event.url());
    if("about:blank".equalsIgnoreCase(url)) return;
    // DOM work runs on the executor, while the tracker and page-name updates below run on the
    // event thread. Those updates can therefore finish before the listeners are attached.
    browserExecutor.submit(new Runnable() {
      @Override
      public void run() {
        //whenever a frame completes, the element listeners have to be set on its document
        Frame frame = event.frame();
        Document doc = null;
        //The frame may not have a document, so the lookup is guarded by try and catch
        try {
          // An absent document becomes an exception that is logged here. doc stays null, so
          // listener attachment is skipped, but the checkpoint script below still runs.
          doc = frame.document().orElseThrow(IllegalStateException::new);
        }catch (Exception e)
        {
          Utils.scriptLog.stackTraceLog(className, "onFinishLoadingFrame", "", "", "Exception : ", e);
        }

        // clickListener is non-null only under the two WebClickAndScript protocols, and those same
        // branches built the change and key-down listeners. That is why these two are called
        // without their own null checks.
        if (clickListener != null && doc != null) {
          clickListener.addAllHTMLElementsListeners(doc);
          chromeIxrorioChangeListener.addHTMLElementsListeners(doc);
          chromeIxrorioKeyDownListener.addAllHTMLElementsListeners(doc);
          //Whenever a new page loads up, following js method call
          executeJavaScriptForChildFrameXpath(event.frame());
        } else if (chromeCClickListener != null && doc != null) {
          chromeCClickListener.addAllHTMLElementsListeners(doc);
        }
        // Only the plain WebClickAndScript protocol gets the checkpoint script, although the
        // listener branch above also covers the (JAVA) variant.
        if (Utils.getIsEnableCheckPoint() && Utils.getProtocol().equals("WebClickAndScript")) {
          ExecuteAddCheckPointJs addJs = new ExecuteAddCheckPointJs(event.frame().browser());
          addJs.executeAddCheckPointJs();
        }
      }
    });

    if( ! Utils.isFiltered(url)) {
      progressBar.setVisible(false);
      URLTracker tracker = Utils.getURLTracker(url,"","snapShot");
      if(Utils.getScriptBrowserSettings().isEnableSnapshot()) {
        tracker.setSnapshotImageAfterAction(chromeUtils.getChomeScreenShot(browser, url));
      }
      setCurrPageName(url);
      ChromeBrowserNavigationListener.lastPageName = ChromeBrowserNavigationListener.curPageName;
      Utils.clickUrlMapFinal.put(ChromeBrowserNavigationListener.curPageName, Utils.clickUrlMap.get(Utils.getCurrentPage()));
      Utils.setPageName(ChromeBrowserNavigationListener.curPageName);
      chromeUtils.setCaptureRequestAndResponse(false);
      Utils.clickUrlMap.clear();
      // URLs seen during this load are merged into urlSeenAfter, and urlSeen is emptied for the
      // next load.
      Utils.urlSeenAfter.putAll(Utils.urlSeen);
      Utils.urlSeen.clear();
    }
  }
  public void onStartLoadingFrame(NavigationStarted event)
  {
    Utils.scriptLog.debugLog(className, "onStartLoadingFrame", "", "", "Method Called for URL=" + event.url());
    // Capture is switched on before the blank and filter checks, but it is switched off only when
    // a non-filtered URL finishes. A blank or filtered load therefore leaves capture on.
    chromeUtils.setCaptureRequestAndResponse(true);
    String url = Utils.checkUrlFormat(event.url());
    if("about:blank".equalsIgnoreCase(url)) return;
    if( ! Utils.isFiltered(url) ) {
      // Only cross-document loads of the main frame show the bar. Same-document changes and
      // subframe loads leave it as it is.
      if (!event.isSameDocument() && event.isInMainFrame()) {
        progressBar.setVisible(true);
      }
      // Leftover trackers are moved before this URL's tracker is fetched, so the split below sees
      // the list as it stood before this navigation.
      transferPreviousUrlsToLastPage(url);
      long clickTime = new Date().getTime();
      Utils.scriptLog.debugLog(className, "onStartLoadingFrame", "", "", "Begin Loading URL == " + url + "  ===== Begin = " + clickTime);

      URLTracker tracker = Utils.getURLTracker(url, "", "snapShot");
      if(Utils.getScriptBrowserSettings().isEnablePreSnapshot()){
        tracker.setSnapshotImageBeforeAction(chromeUtils.getChomeScreenShot(browser, url));
      }

      tracker.setMain(true);
    }
  }

  public void onFailLoadingFrame(FrameLoadFailed event)
  {
    Utils.scriptLog.debugLog(className, "onFailLoadingFrame", "", "", "Method Called. Error in loading frame");
  }
  private void setCurrPageName(String url){
    ChromeBrowserNavigationListener.curPageName = Utils.scriptHashMap.getPageFromURL(Utils.checkUrlFormat(url));
  }
  /**
   * Walks the current page's trackers in order. Those before the first one whose URL equals
   * currUrl are appended, in place, to the last page's final list; that tracker and every later
   * one become the new current list. For example, [A,B,C,B] with currUrl C moves A and B and keeps
   * [C,B]. If currUrl never appears, everything moves and the current list becomes empty. Nothing
   * happens when either list is missing.
   */
  private void transferPreviousUrlsToLastPage(String currUrl){
    List<URLTracker> newCurrUrlList = new ArrayList<URLTracker>();
    List<URLTracker> urlList = Utils.clickUrlMap.get(Utils.getCurrentPage());
    List<URLTracker> finalUrlList = Utils.clickUrlMapFinal.get(ChromeBrowserNavigationListener.lastPageName);
    if(finalUrlList != null)
    {
      boolean mainUrlAdded = false;
      if(urlList != null) {
        for(int i =0; i < urlList.size(); i++){
          URLTracker tracker = urlList.get(i);
          if(tracker.getUrl().equals(currUrl) || mainUrlAdded) {
            newCurrUrlList.add(tracker);
            mainUrlAdded = true;
          }else{
            finalUrlList.add(tracker);
          }
        }
        Utils.clickUrlMapFinal.put(ChromeBrowserNavigationListener.lastPageName, finalUrlList);
        Utils.clickUrlMap.put(Utils.getCurrentPage(), newCurrUrlList);
      }
    }

  }
  /**
   * The main frame gets the script that hands out ids, and any other frame gets the script that
   * receives one.
   */
  private void executeJavaScriptForChildFrameXpath(Frame frame)
  {
    if(frame.isMain())
    {
      executeJSForMainFrame();
    } else {
      executeJSForChildFrame(frame);
    }
  }
  private void executeJSForMainFrame()
  {
    // Numbers each iframe from 0 upward, stores the number in its iframeid attribute and posts it
    // to the iframe's window. A MutationObserver does the same for iframes added later, including
    // ones nested inside added elements. Every 100 ms a timer re-posts the id to each entry still
    // in iframeAckHash, and an entry is removed when a message carrying its id comes back. The
    // counter lives inside the function, so each injection starts again at 0.
    String str = "(function() {    var iframeCounter = 0;\r\n" +
        "    //this will keep information if iframe have ack. Becuase otherwise we may have to send it's id again.\r\n" +
        "    //This will have following object - {e: <element>, f: \"flag if ack received.\"}\r\n" +
        "    var iframeAckHash = {}; \r\n" +
        "\r\n" +
        "    var idAckTimer = -1;\r\n" +
        "\r\n" +
        "    function init() {\r\n" +
        "      //Set the iframe if of available iframes.\r\n" +
        "      var iframe = document.getElementsByTagName(\"iframe\");\r\n" +
        "      console.log(\"Total Iframes - \" +  iframe.length);\r\n" +
        "//alert(\"size - \" + iframe.length); \r\n" +
        "      for(var z = 0; z < iframe.length; z++) \r\n" +
        "      {\r\n" +
        "        var w = iframe[z].contentWindow;\r\n" +
        "        //send the iframeid.\r\n" +
        "        var id = iframeCounter++;\r\n" +
        "        console.log(\"Sending message to iframe [\" +  z + \"]\");\r\n" +
        " //alert(\"java script executed\");\r\n" +
        "        w.postMessage({iframeid: id}, \"*\");\r\n" +
        "        iframe[z].setAttribute(\"iframeid\", id);\r\n" +
        "        iframeAckHash[id] = {e: iframe[z], f: false};\r\n" +
        "      }\r\n" +
        "      \r\n" +
        "      //now set a mutation observer to identify the \r\n" +
        "      // create an observer instance\r\n" +
        "      var observer = new MutationObserver(function(mutations) {\r\n" +
        "         mutations.forEach(function(mutation) {\r\n" +
        "         console.log(mutation.type);\r\n" +
        "         if(mutation.type == \"childList\")\r\n" +
        "         {\r\n" +
        "            y = mutation.addedNodes.length;\r\n" +
        "            for(z =0; z< y; z++)\r\n" +
        "            {\r\n" +
        "if(mutation.addedNodes[z].nodeType != Node.ELEMENT_NODE)\r\n" +
        " continue;\r\n" +
        "               if(mutation.addedNodes[z].tagName.toLowerCase() == 'iframe')\r\n" +
        "               {\r\n" +
        "                   var win = mutation.addedNodes[z].contentWindow;\r\n" +
        "                   var id = iframeCounter++;\r\n" +
        "                   win.postMessage({iframeid: id}, \"*\");\r\n" +
        "                   mutation.addedNodes[z].setAttribute(\"iframeid\", id);\r\n" +
        "                   iframeAckHash[id] = {e: mutation.addedNodes[z], f: false}; \r\n" +
        "                   //start the new ack as new iframe have been added.\r\n" +
        "                   startAckTimer();\r\n" +
        "               }\r\n" +
        "else {\r\n" +
        "var iframes = mutation.addedNodes[z].getElementsByTagName('iframe');\r\n" +
        "for(var p = 0; p < iframes.length; p++)\r\n" +
        "{\r\n" +
        "var win = iframes[p].contentWindow;\r\n" +
        "var id = iframeCounter++;\r\n" +
        "win.postMessage({iframeid: id}, \"*\");\r\n" +
        "iframes[p].setAttribute(\"iframeid\", id);\r\n" +
        "iframeAckHash[id] = {e: iframes[p], f: false};\r\n" +
        "startAckTimer();\r\n" +
        "}\r\n" +
        "}\r\n" +
        "            }\r\n" +
        "         }\r\n" +
        "      });    \r\n" +
        "     });\r\n" +
        "   \r\n" +
        "      // configuration of the observer:\r\n" +
        "      var config = {childList: true, subtree: true};\r\n" +
        "  \r\n" +
        "      // pass in the target node, as well as the observer options\r\n" +
        "      observer.observe(document, config);\r\n" +
        "   \r\n" +
        "      //add message listener.\r\n" +
        "      window.addEventListener(\"message\", function(event) {\r\n" +
        "         //check for the id.\r\n" +
        "         var id = event.data.iframeid;\r\n" +
        "         if(!id || !iframeAckHash[id]) return;\r\n" +
        "  \r\n" +
        "         delete iframeAckHash[id];\r\n" +
        "      });\r\n" +
        "  \r\n" +
        "      //start timer to take care the unack iframes.\r\n" +
        "      startAckTimer();\r\n" +
        "    }\r\n" +
        "\r\n" +
        "    //set the timer \r\n" +
        "    function startAckTimer() {\r\n" +
        "      //start the ack timer again.\r\n" +
        "      if(idAckTimer != -1) return;\r\n" +
        "      idAckTimer = setInterval(function() {\r\n" +
        "        //check for ack. \r\n" +
        "        var allDone = true;\r\n" +
        "        for(var f in iframeAckHash)\r\n" +
        "        {\r\n" +
        "         // if(iframeAckHash[f].f == false)\r\n" +
        "         // {\r\n" +
        "            var w = iframeAckHash[f].e.contentWindow;\r\n" +
        "            if(!w){ continue;}\r\n" +
        "            w.postMessage({iframeid: f}, \"*\");\r\n" +
        "            allDone = false;\r\n" +
        "         // }\r\n" +
        "        }\r\n" +
        "        //check if all done then we done.\r\n" +
        "        if(allDone) { clearInterval(idAckTimer);\r\n" +
        "        idAckTimer = -1; }\r\n" +
        "      }, 100); \r\n" +
        "    }\r\n" +
        "\r\n" +
        "    //check if document loaded then just called the init.\r\n" +
        "    if(/loade|interactive|complete/.test(document.readyState) == true) {\r\n" +
        "      init();\r\n" +
        "    }\r\n" +
        "    else {\r\n" +
        "      document.addEventListener(\"DOMContentLoaded\", init);\r\n" +
        "    }\r\n" +
        "}());";

    // Runs in the browser's current main frame, not in the frame that finished, and does nothing
    // if there is no main frame.
    browser.mainFrame().ifPresent(frame -> frame.executeJavaScript(str));
  }
  private void executeJSForChildFrame(Frame frame)
  {
    // Assigning window.onmessage replaces any earlier handler of that kind. The id is set on the
    // body and the same message is posted back to the sender, which removes the frame from the
    // parent's re-send list.
    String str = "//alert(\"child frame loaded\");\r\n" +
    "window.onmessage = function (event) {\r\n" +
    "console.log(\"Received Message \" +  JSON.stringify(event.data));\r\n" +
    " //alert(\"recieved message\");\r\n" +
    "if(event.data.iframeid != undefined) \r\n" +
    "{\r\n" +
    " //set this id on body.\r\n" +
    "//document.xyz = event.data.iframeid; \r\n" +
    "document.body.setAttribute(\"iframeid\", event.data.iframeid);\r\n" +
    "//document.getElementById(\"sample\").textContent = \" \" +  event.data.iframeid + \" \r\n" +
    " //send the ack.\r\n" +
    " event.source.postMessage(event.data, \"*\");\r\n" +
    "}\r\n" +
    " }";
    frame.executeJavaScript(str);
  }
}
