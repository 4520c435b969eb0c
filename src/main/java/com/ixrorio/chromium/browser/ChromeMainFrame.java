/*
 * Runs a recording browser window: it builds one browser with its engine, puts it in a tab with a
 * menu bar and status bar, and wires listeners that track status, titles, page loads, file
 * uploads, pop-ups, WebSocket traffic and an optional check-point context menu. Setup happens in a
 * fixed order. The engine is fetched first, then cookies from the script settings are stored, then
 * the window is shown, and the caller loads the start URL later through loadUrlToBrowser. Closing
 * the window closes the browser, or the engine for RDT, which fires the listener that writes the
 * recorded scripts.
 */
package com.ixrorio.chromium.browser;

import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.ixrorio.browser.URLTracker;
import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.tabbedFactory.ChromeMenuBar;
import com.ixrorio.chromium.tabbedFactory.ChromeToolBar;
import com.ixrorio.chromium.tabbedFactory.Tab;
import com.ixrorio.chromium.tabbedFactory.TabCaption;
import com.ixrorio.chromium.tabbedFactory.TabContent;
import com.ixrorio.chromium.tabbedFactory.TabbedPane;
import com.ixrorio.resources.ReadJsFileFromJar;
import com.ixrorio.script.elements.NsBrowseFile;
import com.ixrorio.script.formatters.OutputFormatter;
import com.ixrorio.script.formatters.RDTOutputFormatter;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.InjectCssCallback;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.OpenFileCallback;
import com.teamdev.jxbrowser.browser.callback.OpenFilesCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.browser.event.StatusChanged;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.cookie.Cookie;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;

import pac1.Bean.rptUtilsBean;

public class ChromeMainFrame extends JFrame {

  private static final long serialVersionUID = 1L;
  private static final String className = "ChromeMainFrame";
  /**
   * Static, so every frame shares one start URL; the constructor overwrites it, and the cookie
   * setup reads it for the cookie host.
   */
  public static String baseUrl;
  private TabbedPane tabbedPane = null;
  private Browser browser;
  private JProgressBar progressBar;
  private JLabel statusText;
  protected TabContent tabContent;
  protected TabCaption tabCaption;
  /**
   * Set to true only by the close listeners, whether or not scripts were written, and read back
   * through isBrowserDisposed.
   */
  private boolean isBrowserDisposed = false;
  /**
   * Static registries that every frame's pop-up handler fills; each pop-up window and its browser
   * are appended as the pop-up opens.
   */
  public static ArrayList<JFrame> popUpFrameList = new ArrayList<JFrame>();
  public static ArrayList<Browser> popUpBrowserList = new ArrayList<Browser>();
  public static final String PAGE_LOADED_COMPLETELY = "Page loaded completely";
  /**
   * A single worker thread, passed to the navigation listener, so any tasks it queues there run
   * one at a time.
   */
  ExecutorService browserExecutor = Executors.newFixedThreadPool(1);
  private Engine engine = null;

  /**
   * Builds and shows the whole window but does not navigate; loadUrlToBrowser must be called
   * afterwards to open the start URL.
   */
  public ChromeMainFrame(String baseUrl) {
    this.baseUrl = baseUrl;
    createBrowserWindowWithListener();
    this.validate();
    this.repaint();
  }

  /**
   * Loads the shared static baseUrl, so it opens the URL given to the most recently built frame.
   */
  public void loadUrlToBrowser() {
    browser.navigation().loadUrl(baseUrl);
  }

  private void createBrowserWindowWithListener() {

    Utils.scriptLog.debugLog(className, "createBrowserWindowWithListener", "", "", "constructor called.");

    tabbedPane = new TabbedPane();

    // Must run before addCookieToBrowser, because that method reads the engine field this call
    // assigns.
    browser = createChormeBrowserWithconfiguration();
    addCookieToBrowser();

    // The tab's content wraps the browser created above, so the browser has to exist before the
    // tab is built.
    insertTab(tabbedPane, createTab(baseUrl, this));
    // title is built from selected segments of the script path
    String[] splitScriptName = Utils.scriptName.split("/");
    // Needs at least six path segments. For example, "a/b/c/d/e/f/g" splits into seven parts, and
    // the picked indexes 1, 3, 4 and 6 give "b/d/e/g".
    String scriptPath = splitScriptName[splitScriptName.length - 6] + "/" + splitScriptName[splitScriptName.length - 4] + "/" + splitScriptName[splitScriptName.length - 3] + "/" + splitScriptName[splitScriptName.length - 1];
    setTitle("Ixrorio Browser - " + scriptPath + "/" + Utils.getFlowName());
    // icon 
    try {
      URL url1 = getClass().getResource("logo_TitleIcon.png");
      Image iconImg = Toolkit.getDefaultToolkit().getImage(url1);
      setIconImage(iconImg);
    } catch (Exception exception) { }
    // JFrame applies the default close operation after its listeners run, so the operation set
    // here decides whether the window is disposed or kept open.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        int result = JOptionPane.showConfirmDialog(null, "are you sure to dispose the recorder browser?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
          try {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            if (ChromeToolBar.debuggingFrame != null) {
              ChromeToolBar.debuggingFrame.dispose();
            }
            // Tabs are disposed before the frame so that their browsers close and the
            // browser-closed listener can write scripts.
            tabbedPane.disposeAllTabs();
            // RDT writes its scripts when the engine closes, as on stopRecord.
            if (Utils.getProtocol().equals("RealDeviceTesting(RDT)")) engine.close();
            dispose();
          } catch (Exception e1) {
            e1.printStackTrace();
          }
        } else {
          setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        }
      }
    });
    add(createMenuBar(), BorderLayout.NORTH);
    add(tabbedPane, BorderLayout.CENTER);
    add(createStatusBar(), BorderLayout.SOUTH);
    // The window opens maximized; the 800x600 size set next is the size it returns to when
    // restored.
    setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
    setSize(new Dimension(800, 600));
    setLocationRelativeTo(null);
    setVisible(true);
  }

  /**
   * Copies cookie entries from the script settings' header map into the engine's cookie store,
   * scoped to the start URL's host with path "/".
   */
  private void addCookieToBrowser() {
    try {
      ScriptBrowserSettings scriptBrowserSettings = Utils.getScriptBrowserSettings();
      // Each entry's key is the cookie name, value[0] marks the entry type, and value[2] holds the
      // cookie value.
      Object[] cookies = scriptBrowserSettings.getHeaderMap().keySet().toArray();
      for (int cookieIndex = 0; cookieIndex < scriptBrowserSettings.getHeaderMap().size(); cookieIndex++) {
        String key = (String) cookies[cookieIndex];
        String[] value = scriptBrowserSettings.getHeaderMap().get(key);

        // Entries whose type is not "Cookie" are skipped; a failure on one cookie is printed and
        // the loop goes on to the next.
        if (value[0].equals("Cookie")) {
          try {
            URL url = new URL(baseUrl);
            CookieStore store = engine.cookieStore();
            // The store is persisted after each put, so cookies added before a later failure are
            // kept.
            boolean isPut = store.put(baseUrl, Cookie.newBuilder().name(key).value(value[2]).domain(url.getHost()).path("/").build());
            store.persist();
            System.out.println("success : " + isPut);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      Utils.scriptLog.stackTraceLog(className, "addCookieToBrowser", "", "", "Exception : ", e);
    }

  }

  /**
   * Selecting the tab right after adding it makes the new tab the visible one.
   */
  private void insertTab(TabbedPane tabbedPane, Tab tab) {
    tabbedPane.addTab(tab);
    tabbedPane.selectTab(tab);
  }

  private Component createMenuBar() {
    return new ChromeMenuBar(this, browser).createMenuBar();
  }

  /**
   * The progress bar starts hidden and takes the east edge; the status label fills the rest and is
   * updated by the StatusChanged listener.
   */
  private Component createStatusBar() {
    progressBar = new JProgressBar();
    progressBar.setPreferredSize(new Dimension(150, 20));
    progressBar.setMinimumSize(new Dimension(150, 20));
    progressBar.setVisible(false);

    statusText = new JLabel();

    JPanel statusPanel = new JPanel();
    statusPanel.setLayout(new BorderLayout());
    statusPanel.setBorder(BorderFactory.createEmptyBorder());
    statusPanel.setPreferredSize(new Dimension(Integer.MAX_VALUE, 20));
    statusPanel.add(progressBar, BorderLayout.EAST);
    statusPanel.add(statusText, BorderLayout.CENTER);
    return statusPanel;
  }

  /**
   * The caption starts as "about:blank". It is then retitled both by the content's
   * "PageTitleChanged" property events and by the browser's TitleChanged listener.
   */
  private Tab createTab(String url, final ChromeMainFrame chromeMainFrame) {
    Utils.scriptLog.debugLog(className, "createinitUI", "", "", "constructor called.");

    // Create tab content.
    tabContent = new TabContent(browser, this);
    tabContent.createComponents();

    // Create tab caption.
    tabCaption = new TabCaption();
    tabCaption.setTitle("about:blank");

    // The content fires the new page title as the property's new value, and this listener copies
    // it to the caption unchanged.
    tabContent.addPropertyChangeListener("PageTitleChanged", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        tabCaption.setTitle((String) evt.getNewValue());
      }
    });

    return new Tab(tabCaption, tabContent);
  }

  /**
   * Builds the configured browser and attaches every listener to it, choosing the HTTP listener
   * and the close listener by the recording protocol.
   */
  private Browser createChormeBrowserWithconfiguration() {
    ChromeBrowserConfigurationSettings chromeBrowserConfigurationSettings = new ChromeBrowserConfigurationSettings();
    Browser browser = chromeBrowserConfigurationSettings.getBrowserWithConfiguration();
    // The engine must be captured here, because the RDT close listener below and the cookie setup
    // both use this field.
    engine = chromeBrowserConfigurationSettings.getEngine();
    addStatusAndTitleBrowser(browser);
    addJavaScriptContextListener(browser);
    addPageNavigationListeners(browser);
    // The view is looked up from the configuration's static map, so the configuration must have
    // registered this browser's view first.
    addFileChooserListener(browser, (BrowserView) ChromeBrowserConfigurationSettings.getBrowserMap().get(browser));

    // create context menu
    if (Utils.getIsEnableCheckPoint()) addMouseRightClickOption(browser);

    addPopUpNavigationListeners(browser);
    // create http listener subscriptions
    if (Utils.getProtocol().equals("WebClickAndScript") || Utils.getProtocol().equals("WebClickAndScript(JAVA)")) {
      ChromeWebClickHttpListener chromeWebClickHttpListener = new ChromeWebClickHttpListener(this);
      chromeWebClickHttpListener.addAllSubscriptionsToEngine();  
    } else {
      ChromeRecordingHttpListener chromeRecordingHttpListener = new ChromeRecordingHttpListener(this);
      chromeRecordingHttpListener.addAllSubscriptionsToEngine();
    }

    // add browser disposal listener for generating script
    if (!Utils.getProtocol().equals("RealDeviceTesting(RDT)")) addBrowserDisposeListener(browser);
    else addRDTBrowserDisposeListener(browser);

    return browser;
  }

  /**
   * Answers the page's single-file and multi-file upload requests with a Swing chooser whose
   * filter is built from the page's accepted extensions.
   */
  private void addFileChooserListener(Browser browser, BrowserView browserView) {
    browser.set(OpenFileCallback.class, (params, action) -> {
      try {
        String[] acceptedExtensionsArray = new String[params.acceptableExtensions().size()];
        String[] selectedExtensionsArray = params.acceptableExtensions().toArray(acceptedExtensionsArray);
        String description = params.filterDescription();
        // The filter label joins the description and extensions; for description "Images" with
        // extensions png and jpg it reads "Images(*.png,*.jpg)".
        ArrayList<Path> selectedFilePath = getFilePathFromFileChooser(browserView, false, selectedExtensionsArray, description + "(*." + String.join(",*.", selectedExtensionsArray) + ")");
        Utils.scriptLog.debugLog(className, "addFileChooserListener", " OpenFileCallback callback called ", "", "Selected file path = " + selectedFilePath);
        // choose the file to upload...
        if (selectedFilePath != null) {
          // The single-file callback uses only the first path; a cancelled chooser gives none.
          if (selectedFilePath.isEmpty()) action.cancel();
          else action.open(selectedFilePath.get(0));
        }
      } catch (Exception exception) {
        Utils.scriptLog.stackTraceLog(className, "addFileChooserListener", "", "", "Exception : ", exception);
      }
    });
    // Same as the single-file case, except multi-select is on and every chosen path is handed
    // back.
    browser.set(OpenFilesCallback.class, (params, action) -> {
      try {
        String[] acceptedExtensionsArray = new String[params.acceptableExtensions().size()];
        String[] selectedExtensionsArray = params.acceptableExtensions().toArray(acceptedExtensionsArray);
        String description = params.filterDescription();
        ArrayList<Path> selectedFilePath = getFilePathFromFileChooser(browserView, true, selectedExtensionsArray, description + "(*." + String.join(",*.", selectedExtensionsArray) + ")");
        Utils.scriptLog.debugLog(className, "addFileChooserListener", " OpenFilesCallback callback called ", "", "Selected file path = " + selectedFilePath);
        // choose the file to upload...
        if (selectedFilePath != null) {
          // A cancelled chooser yields an empty list, so an empty array is passed to open; when
          // the chooser failed and returned null, the action is left untouched.
          action.open(selectedFilePath.toArray(new Path[selectedFilePath.size()]));
        }
      } catch (Exception exception) {
        Utils.scriptLog.stackTraceLog(className, "addFileChooserListener", "", "", "Exception : ", exception);
      }
    });
  }

  /**
   * Returns the chosen paths, an empty list on cancel, or null on an exception. As side effects it
   * copies each file into the script directory and fills the pending browse element.
   */
  private ArrayList<Path> getFilePathFromFileChooser(BrowserView browserView, boolean isMultipleAllowed, String[] filter, String description) {
    try {
      ArrayList<Path> selectedFilePath = new ArrayList<Path>();
      // invokeAndWait blocks the calling browser callback until the modal dialog closes on the
      // Swing thread, so the list is complete when it is returned.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          JFileChooser fileChooser = new JFileChooser();
          fileChooser.setMultiSelectionEnabled(isMultipleAllowed);
          // With no accepted extensions, no filter is added and only the chooser's default
          // all-files filter applies.
          if (filter.length > 0) {
            FileNameExtensionFilter filterExt = new FileNameExtensionFilter(description, filter);
            fileChooser.addChoosableFileFilter(filterExt);
            fileChooser.setAcceptAllFileFilterUsed(true);
          }
          int result = fileChooser.showOpenDialog(browserView);
          if (result == JFileChooser.APPROVE_OPTION) { // show open dialog
            File[] selectedFile = fileChooser.getSelectedFiles();
            // In single-select mode the array from getSelectedFiles is replaced by a one-element
            // array built from getSelectedFile.
            if (!isMultipleAllowed) {
              selectedFile = new File[1];
              selectedFile[0] = fileChooser.getSelectedFile();
            }
            String path = "";
            if (null != selectedFile && selectedFile.length > 0) {
              for (int i = 0; i < selectedFile.length; i++) {
                File file = selectedFile[i];
                selectedFilePath.add(Paths.get(file.getAbsolutePath()));
                String controller = Utils.getScriptBrowserSettings().getControllerName();
                // A controller name wrapped in brackets, such as "(default)", loses its first and
                // last characters and becomes "default"; an empty name becomes "work".
                if ((controller.indexOf("(") != -1) && (controller.lastIndexOf(")") != -1)) controller = controller.substring(1, controller.length() - 1);
                if (controller != null && controller.equals("")){
                  controller = "work";
                }
                // Builds a comma-separated list of replay paths. For controller "default", script
                // "s1" and files a.txt and b.txt, it gives
                // "/home/appuser/default/s1/a.txt,/home/appuser/default/s1/b.txt".
                if (path.equals("")) path = "/home/appuser/" + controller + "/" + Utils.scriptName + "/" + file.getName();
                else path = path + "," + "/home/appuser/" + controller + "/" + Utils.scriptName + "/" + file.getName();
                String scriptNameWithPath = Utils.getScriptNameWithPath();
                try {
                  // A failed copy is only logged; the path is still added to the result and to the
                  // replay value.
                  FileUtils.copyFileToDirectory(file, new File(scriptNameWithPath));
                } catch (IOException e) {
                  Utils.scriptLog.stackTraceLog(className, "getFilePathFromFileChooser", "", "", "Exception : ", e);
                }
              }
            }
            // Only a pending browse-file element receives the path list. It is recorded as a click
            // on the frame's main browser field and then cleared, so a later dialog cannot reuse
            // it.
            if (null != Utils.lastBrowseElement && Utils.lastBrowseElement instanceof NsBrowseFile) {
              String controller = Utils.getScriptBrowserSettings().getControllerName();
              if ((controller.indexOf("(") != -1) && (controller.lastIndexOf(")") != -1)) controller = controller.substring(1, controller.length() - 1);
              if (controller != null && controller.equals("")){
                controller = "work";
              }
              Utils.lastBrowseElement.setValue(path);
              Utils.addClick(browser, Utils.lastBrowseElement);
              Utils.lastBrowseElement = null;
            }
          }
        }
      });
      return selectedFilePath;
    } catch (Exception e) {
      Utils.scriptLog.stackTraceLog(className, "getFilePathFromFileChooser", "", "", "Exception : ", e);
    }
    return null;
  }

  private void addStatusAndTitleBrowser(Browser browser) {
    Utils.scriptLog.debugLog(className, "addStatusAndTitleBrowser", "", "", "Method called.");
    // Status events can arrive off the Swing thread, so the label update is queued onto it; the
    // null check covers events that arrive before the status bar exists.
    browser.on(StatusChanged.class, event -> {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (statusText != null) {
            statusText.setText(event.statusText());
          }
        }
      });
    });
    // Title events for "about:blank" are ignored, so the caption keeps the last real page title.
    browser.on(TitleChanged.class, event -> {
      if (event.title().equals("about:blank"))   return;
      StringBuilder str = new StringBuilder();
      // A short title is padded with spaces to 25 characters. For example, "Home" becomes "Home"
      // followed by 21 spaces, because the 24 spaces are inserted after the title and the length
      // is then set to 25.
      if (event.title().length() < 25) {
        str.replace(0, 25, "                        ");
        str.insert(0, event.title());
        str.setLength(25);
      } else {
        str.append(event.title());
        str.setLength(25);
        str.append("...");
      }
      tabCaption.setTitle(str.toString());
    });
  }

  private void addPageNavigationListeners(Browser browser) {
    Utils.scriptLog.debugLog(className, "addPageNavigationListeners", "", "", "method called.");
    // Only the three named protocols are passed through; any other protocol reaches the navigation
    // listener as an empty string.
    String protocolName = "";
    if (Utils.getProtocol().equals("WebClickAndScript")) protocolName = "WebClickAndScript";
    else if (Utils.getProtocol().equals("RealDeviceTesting(RDT)")) protocolName = "RealDeviceTesting(RDT)";
    else if (Utils.getProtocol().equals("WebClickAndScript(JAVA)")) protocolName = "WebClickAndScript(JAVA)";
    ChromeBrowserNavigationListener chromeBrowserNavigationListener = new ChromeBrowserNavigationListener(browser, this, protocolName, browserExecutor);
    chromeBrowserNavigationListener.addLoadListeners();

  }

  /**
   * For each main-frame page, injects a load marker and a WebSocket wrapper that report to a Java
   * object exposed as window.websocketCallback.
   */
  public void addJavaScriptContextListener(Browser browser) {
    try {
      ChromeWebSocketCallback websocketCallback = new ChromeWebSocketCallback();
      browser.set(InjectJsCallback.class, (params) -> {
        try {
          // Sub-frames are skipped, so WebSockets opened inside iframes are not wrapped.
          if (params.frame().isMain()) {
            params.frame().executeJavaScript(" window.addEventListener( \"load\", function() {\n" + "  console.log('Page loaded completely');\n" + "}, false);");
            ((JsObject) params.frame().executeJavaScript("window")).putProperty("websocketCallback", websocketCallback);
            // Replaces window.WebSocket with a constructor that creates the real socket and
            // reports open, message, send and close to the Java callback before forwarding each to
            // the page's own handlers.
            params.frame().executeJavaScript(
                    "var oldSocket = window.WebSocket;\r\n" + "window.WebSocket = function (url){\r\n" + "var socket = new oldSocket(url);\r\n" + "socket.onopen = ()=>{\r\n" + "window.websocketCallback.onOpen(socket);\r\n" + "this.onopen();\r\n" + "};\r\n" + "socket.onmessage = (message) => {\r\n" + "window.websocketCallback.onMessage(socket,message.data);\r\n"
                            + "this.onmessage(message);\r\n" + "};\r\n" + "var onclose = socket.onclose;\r\n" + "socket.onclose = (closeEvent) => {\r\n" + "this.onclose();\r\n" + "window.websocketCallback.onClose(closeEvent);\r\n" + "this.close(closeEvent);\r\n" + "};\r\n" + "this.close = (event)=>{socket.close()};\r\n" + "this.send = (data)=>{\r\n"
                            + "window.websocketCallback.onSend(socket,data);\r\n" + "socket.send(data);\r\n" + "};\r\n" + "};\r\n");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return InjectJsCallback.Response.proceed();
      });

      // Matches the text that the injected load listener logs; the constant and the injected
      // string must stay identical for this check to fire.
      browser.on(ConsoleMessageReceived.class, event -> {
        if (event.consoleMessage().message().contains(PAGE_LOADED_COMPLETELY)) {
          System.out.println("window.onload was fired for the main frame.");
        }
      });

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Every pop-up the page asks for is allowed and then shown in its own Swing window. The window
   * gets the same upload, navigation and optional context-menu handling as the main browser.
   */
  private void addPopUpNavigationListeners(Browser browserInstance) {
    int popupFlag = 0;
    if (Utils.getProtocol().equals("WebClickAndScript")) popupFlag = 1;

    // Always allowing creation means every pop-up request reaches the OpenPopupCallback below.
    browserInstance.set(CreatePopupCallback.class, (params) -> {
      return CreatePopupCallback.Response.create();
    });

    // The callback returns at once; the window is built later on the Swing thread, and the pop-up
    // browser is captured for it.
    browserInstance.set(OpenPopupCallback.class, (params) -> {
      // Create a new Swing's JFrame window as popup container.
      Browser popupBrowser = params.popupBrowser();
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JFrame frame = new JFrame("");
          frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
          ChromeBrowserPopUpNavigationListener chromeBrowserPopUpNavigationListener = new ChromeBrowserPopUpNavigationListener(popupBrowser, frame, Utils.getProtocol().equals("WebClickAndScript"));
          chromeBrowserPopUpNavigationListener.addLoadListeners();
          popUpFrameList.add(frame);
          BrowserView browserView = BrowserView.newInstance(popupBrowser);
          ChromeBrowserConfigurationSettings.browserMap.put(popupBrowser, browserView);
          addFileChooserListener(popupBrowser, browserView);

          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          // The window is 80% of the screen wide and 70% high. A 1920x1080 screen gives 1536x756,
          // applied to both the browser and the frame.
          int width = screenSize.width * 80 / 100;
          int height = screenSize.height * 70 / 100;

          // Only the requested position is used; the requested width and height are replaced by
          // the screen-based size.
          Rect bounds = params.initialBounds();
          popupBrowser.resize(width, height);
          frame.setSize(width, height);
          frame.add(browserView, BorderLayout.CENTER);
          frame.setLocation(bounds.x(), bounds.y());
          frame.setVisible(true);
          // Closing the window closes the pop-up browser, and the BrowserClosed handler below
          // hides the frame, so both directions are covered.
          frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
              popupBrowser.close();
            }
          });

          popupBrowser.on(BrowserClosed.class, popupEvent -> {
            frame.setVisible(false);
          });
          popUpBrowserList.add(popupBrowser);
          // create context menu for popup window
          if (Utils.getIsEnableCheckPoint()) addMouseRightClickOption(popupBrowser);
          // Registered again on the pop-up itself, so pop-ups opened from a pop-up get windows
          // too.
          addPopUpNavigationListeners(popupBrowser);
        }
      });
      return OpenPopupCallback.Response.proceed();
    });
  }

  /**
   * Writes the recorded scripts when the main browser closes, unless the recorder state is 1, in
   * which case it only marks the frame disposed.
   */
  private void addBrowserDisposeListener(Browser mainBrowser) {
    try {
      mainBrowser.on(BrowserClosed.class, browserClosed -> {
        if (Utils.RECORDER_STATE == 1) {
          isBrowserDisposed = true;
          return;
        }
        Utils.scriptLog.debugLog(className, "addBrowserDisposeListener", "", "", "browser disposed called.");
        Utils.endRecording();
        // Each registered formatter writes scripts from the shared click list and the final
        // click-to-URL map.
        for (OutputFormatter formatter : NSChromeBrowser.formatters) formatter.generateScripts(Utils.clicks, Utils.clickUrlMapFinal);
        Utils.scriptLog.debugLog(className, "addBrowserDisposeListener", "", "", "browser disposed Exiting.");
        // Clearing the formatters means a second close event loops over nothing and writes no
        // scripts again.
        NSChromeBrowser.formatters.clear();
        isBrowserDisposed = true;
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * RDT waits for the engine to close instead of the browser, which is why the window-closing
   * handler closes the engine for that protocol.
   */
  private void addRDTBrowserDisposeListener(Browser mainBrowser) {
    engine.on(EngineClosed.class, engineClosed -> {
      if (Utils.RECORDER_STATE == 1) {
        isBrowserDisposed = true;
        return;
      }
      Utils.scriptLog.debugLog(className, "addRDTBrowserDisposeListener", "", "", "browser disposed called.");
      Utils.endRecording();
      for (RDTOutputFormatter rdtFormatter : NSChromeBrowser.rdtFormatters) rdtFormatter.generateScripts(Utils.clickRDT, Utils.clickUrlMapFinal);
      Utils.scriptLog.debugLog(className, "addRDTBrowserDisposeListener", "", "", "browser disposed Exiting.");
      NSChromeBrowser.rdtFormatters.clear();
      isBrowserDisposed = true;
    });
  }

  /**
   * Adds the check-point stylesheet and the AddCheckPoint context menu, but only under the
   * WebClickAndScript protocol.
   */
  private void addMouseRightClickOption(Browser mainBrowser) {
    try {
      if (Utils.getProtocol().equals("WebClickAndScript")) {
        // CSS for editable check point on body background
        final ReadJsFileFromJar readJsFileFromJar = new ReadJsFileFromJar();
        mainBrowser.set(InjectCssCallback.class, (params) -> {
          // The stylesheet text is read from the bundled resource each time a page asks for CSS
          // injection.
          return InjectCssCallback.Response.inject(readJsFileFromJar.getJsFileData("editable.css"));
        });
        BrowserView browserView = ChromeBrowserConfigurationSettings.browserMap.get(mainBrowser);
        // The menu is shown over the browser's registered view, so the view must already be in the
        // map.
        mainBrowser.set(ShowContextMenuCallback.class, new MyContextMenuHandler(browserView));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Browser getBrowserInstance() {
    return browser;
  }

  public boolean isBrowserDisposed() {
    return isBrowserDisposed;
  }

  /**
   * Creates a second browser on the same engine, so it shares that engine's cookie store; none of
   * this frame's listeners are attached to it.
   */
  public Browser getNewBrowserInstance() {
    return engine.newBrowser();
  }

  // Context menu offering the AddCheckPoint option.
  private static class MyContextMenuHandler implements ShowContextMenuCallback {
    private final JComponent component;

    private MyContextMenuHandler(JComponent component) {
      this.component = component;
    }

    /**
     * Wraps a Runnable as a menu item whose click runs it on the Swing event thread.
     */
    private static JMenuItem createMenuItem(String title, Runnable action) {
      JMenuItem item = new JMenuItem(title);
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          action.run();
        }
      });
      return item;
    }

    /**
     * Builds a menu with a single item that runs the page's doOpenModal() in the main frame. Every
     * exit, whether the item is clicked or the menu is cancelled, ends by calling action.close.
     */
    @Override
    public void on(final Params params, final Action action) {
      // Create custom JPopupMenu.
      final JPopupMenu popupMenu = new JPopupMenu();
      // Only cancellation needs handling; the item's own action closes the request when it is
      // chosen.
      popupMenu.addPopupMenuListener(new PopupMenuListener() {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
          notifyContextMenuClosed(action);
        }
      });
      final Browser browser = params.browser();
      JMenuItem menuItem = createMenuItem("AddCheckPoint", new Runnable() {
        @Override
        public void run() {
          browser.mainFrame().ifPresent(mainFrame -> {
            // Runs nothing when the browser has no main frame, but the request is still closed
            // afterwards.
            mainFrame.executeJavaScript("doOpenModal()");
          });
          notifyContextMenuClosed(action);
        }
      });
      popupMenu.add(menuItem);
      final Point location = params.location();
      // The menu is shown on the Swing thread at the click location, measured relative to the
      // browser view.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          popupMenu.show(component, location.x(), location.y());
        }
      });
    }
  }

  /**
   * One shared close path used by both the cancel listener and the menu item.
   */
  private static void notifyContextMenuClosed(ShowContextMenuCallback.Action action) {

    action.close();

  }

  public Engine getEngine() {
    return engine;
  }

  /**
   * Its methods match the calls made by the injected WebSocket wrapper, and each builds a URL
   * tracker entry. Api type 0 means open, 1 send, 2 message and 4 close; message type 0 means text
   * and 1 binary.
   */
  public static class ChromeWebSocketCallback1 {
    @JsAccessible
    public void onOpen(JsObject websocketVar) {
      try {
        String websocketUrl = websocketVar.property("url").get().toString();
        URLTracker urlTracker = Utils.createUrlTrackerForWebSocket();
        if (urlTracker != null) {
          urlTracker.setUrl(websocketUrl);
          urlTracker.setWebsocketApiType(0);
          // Each opened socket gets the next id, which is then mapped from its URL. After two
          // sockets open, the second gets id 2, and later events look up their id by URL.
          Utils.webSocketPageId++;
          urlTracker.setWebSocketId(Utils.webSocketPageId);
          Utils.webSocketUrlIdMap.put(websocketUrl, Utils.webSocketPageId);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @JsAccessible
    public void onSend(JsObject websocketVar, Object data) {
      try {
        String websocketUrl = websocketVar.property("url").get().toString();
        URLTracker urlTracker = Utils.createUrlTrackerForWebSocket();
        urlTracker.setWebsocketApiType(1);
        urlTracker.setUrl(websocketUrl);
        urlTracker.setWebSocketId(Utils.webSocketUrlIdMap.get(websocketUrl));
        if (data instanceof String) {
          urlTracker.setMsgDataType(0);
          urlTracker.setWebSocketMsgData(rptUtilsBean.handleSpecialChars(data.toString()).replace("\n", "\\n"));
        } else if (data instanceof byte[]) {
          byte[] msgByteData = (byte[]) data;
          urlTracker.setMsgDataType(1);
          urlTracker.setWebSocketMsgData(rptUtilsBean.handleSpecialChars(new String(msgByteData)).replace("\n", "\\n"));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @JsAccessible
    public void onMessage(JsObject websocketVar, Object data) throws FileNotFoundException {
      try {
        String websocketUrl = websocketVar.property("url").get().toString();
        URLTracker urlTracker = Utils.createUrlTrackerForWebSocket();
        urlTracker.setUrl(websocketUrl);
        urlTracker.setWebSocketId(Utils.webSocketUrlIdMap.get(websocketUrl));
        urlTracker.setWebsocketApiType(2);
        if (data instanceof String) {
          urlTracker.setMsgDataType(0);
          // Incoming data is stored as received, without the escaping that sent data gets.
          urlTracker.setWebSocketMsgData(data.toString());
        } else if (data instanceof byte[]) {
          byte[] msgByteData = (byte[]) data;
          urlTracker.setMsgDataType(1);
          urlTracker.setWebSocketMsgData(new String(msgByteData));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @JsAccessible
    public void onClose(JsObject closeEvent) {
      try {
        URLTracker urlTracker = Utils.createUrlTrackerForWebSocket();
        urlTracker.setWebsocketApiType(4);
        String currentUrl = "";
        JsObject currentTargetObj = null;
        if (closeEvent.hasProperty("currentTarget")) {
          currentTargetObj = (JsObject) closeEvent.property("currentTarget").get();
        }
        if (currentTargetObj != null) {
          currentUrl = currentTargetObj.property("url").get().toString();
          urlTracker.setWebSocketId(Utils.webSocketUrlIdMap.get(currentUrl));
          urlTracker.setUrl(currentUrl);
        }
        urlTracker.setWebSocketCloseCode(((Double) closeEvent.property("code").get()).intValue());
        String closeReason = closeEvent.property("reason").map(Object::toString).orElse("");
        // A missing or empty close reason is recorded as "ANY".
        if (closeReason == null || closeReason.equals("")) {
          closeReason = "ANY";
        }
        urlTracker.setWebSocketCloseReason(closeReason);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
