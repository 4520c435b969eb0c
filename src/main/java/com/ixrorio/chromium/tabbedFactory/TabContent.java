package com.ixrorio.chromium.tabbedFactory;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.browser.ChromeBrowserConfigurationSettings;
import com.ixrorio.chromium.browser.ChromeMainFrame;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.TitleChanged;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The panel with a toolbar and browser view of a tab.
 *
 */
public class TabContent extends JPanel {

    private static final String className = "TabContent";
    private final Browser browser;
    public ChromeToolBar toolBar;
    private ChromeMainFrame chromeMainFrame;

    /**
     * Creates new tab related to a browser instance.
     *
     * @param browser
     *            a browser instance
     */
    public TabContent(Browser browser, ChromeMainFrame chromeMainFrame) {
        this.browser = browser;
        this.chromeMainFrame = chromeMainFrame;
        this.browser.on(TitleChanged.class, event -> {
            // The old value is null, so a listener gets every title change, even a repeated title.
            event.browser().mainFrame().ifPresent(frame -> firePropertyChange("PageTitleChanged", null, browser.title()));
        });
    }

    /**
     * This method initiate creation of the panel.
     */
    public void createComponents() {
        Utils.scriptLog.debugLog(className, "createComponents", "", "", "method called.");
        JPanel container = createBrowserContainer();
        toolBar = createToolBar(browser);
        JPanel content = new JPanel(new BorderLayout());
        content.add(container, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(toolBar, BorderLayout.NORTH);
        // The view must already be in browserMap for this browser. A component has one parent, so
        // adding it here moves it into this panel.
        add(ChromeBrowserConfigurationSettings.browserMap.get(browser), BorderLayout.CENTER);
    }

    /**
     * Creates toolbar for the browser.
     *
     * @param b
     *            a browser instance
     * @return toolbar
     */
    private ChromeToolBar createToolBar(Browser b) {
        Utils.scriptLog.debugLog(className, "createToolBar", "", "", "method called.");
        toolBar = new ChromeToolBar(b, chromeMainFrame);
        // Components are built after construction, so the toolbar is complete when returned.
        toolBar.createToolBarComponents();
        return toolBar;
    }

    /**
     * @return a panel with browser view
     */
    private JPanel createBrowserContainer() {
        Utils.scriptLog.debugLog(className, "createBrowserContainer", "", "", "method called.");
        JPanel container = new JPanel(new BorderLayout());
        container.add(ChromeBrowserConfigurationSettings.browserMap.get(browser), BorderLayout.CENTER);
        return container;
    }

    /**
     * Performs close of this tab components.
     */
    public void dispose() {
        // Only the browser is closed; the toolbar and the static recording buttons remain.
        browser.close();
    }

}
