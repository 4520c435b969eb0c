/*
 * Builds the Swing toolbar for one JxBrowser Browser: back, forward, refresh, stop and zoom
 * buttons, an optional DevTools button, an optional transaction button, a header dialog button,
 * recording controls, and an address bar. The constructor stores the browser and main frame, gets
 * the progress bar and looks up scriptMain; createToolBarComponents must be called afterwards to
 * build the address bar, register the navigation listeners and lay out the buttons. Navigation
 * events drive the progress bar, the enabled state of the buttons and the address text. The
 * recording buttons, progress bar, main frame, dialogs and scriptMain are static, so every toolbar
 * shares them and the last one built replaces them. Recording actions either go to the
 * NSChromeBrowser or are invoked by name on scriptMain through reflection.
 */
package com.ixrorio.chromium.tabbedFactory;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.browser.ChromeMainFrame;
import com.ixrorio.chromium.browser.NSChromeBrowser;
import com.ixrorio.chromium.util.ChromeUtils;
import com.ixrorio.resources.ResourceLoader;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import pac1.Bean.XPRAUtil;

/**
 * The toolbar panel with {@link ActionButton}s related to the {@link Browser}.
 *
 */
public class ChromeToolBar extends JPanel {

    /**
     * Tag passed as the class argument of every debugLog call here.
     */
    private final String className = "ToolBar";

    /**
     * default url to fill in address bar.
     */
    private final String DEFAULT_URL = "about:blank";

    private JButton backwardButton;
    private JButton forwardButton;
    private JButton refreshButton;
    private JButton stopButton;
    private JButton zoomInButton;
    private JButton zoomOutButton;
    /**
     * The recording and header buttons are static, so each call to createActionsPane replaces
     * them, and every handler that toggles them acts on the buttons of the most recently built
     * toolbar.
     */
    private static JButton stopRecordingButton;
    private static JButton cancelRecordingButton;
    private static JButton pauseRecordingButton;
    private static JButton resumeRecordingButton;
    private static JButton commentRecordingButton;
    private static JButton modifyHeaderCookieButton;
    public JTextField addressBar;

    private Browser browser;
    private ChromeUtils chromeUtils;
    /**
     * Static and reassigned by each constructor, so the navigation listeners of every toolbar show
     * and hide the progress bar of the last main frame passed in.
     */
    private static ProgressBar progressBar;
    private JButton debuggingModeButton;
    /**
     * Static, although the constructor assigns it through this; the DevTools button uses it to
     * create its browser, so it follows the last toolbar built.
     */
    private static ChromeMainFrame chromeMainFrame;
    public static JFrame debuggingFrame;
    public static Browser devToolsBrowser;
    /**
     * Set by the NavigationFinished listener when the main frame shows an error page and cleared
     * on the next main-frame finish; while true, the StartNavigationCallback skips its progress
     * bar and button updates.
     */
    static boolean isError = false;
    private JButton transactionNameButton;
    /**
     * Created on the first click of the transaction button and reused until stop or cancel
     * disposes its dialog and sets it back to null.
     */
    private static CustomTrxUi transactionUi;
    /**
     * Holds only the last method looked up by a recording or header click; each handler looks up
     * its own method again before invoking it.
     */
    private static Method m = null;
    private static Object scriptMain;
    /**
     * Keeps the dialog returned by showHeaderWindow, so a second click while it is visible focuses
     * it instead of opening another.
     */
    private static JDialog headerDialog;

    /**
     * Creates a new toolbar instance.
     *
     * @param browser
     *            {@link Browser} instance which is controlled by this toolbar
     */
    public ChromeToolBar(Browser browser, ChromeMainFrame chromeMainFrame) {
        this.browser = browser;
        this.chromeMainFrame = chromeMainFrame;
        chromeUtils = ChromeUtils.getChromeUtils();
        // Looked up for the given main frame and stored in the static field before anything else,
        // because the navigation listeners and the stop action read it.
        progressBar = chromeUtils.getProgressBar(chromeMainFrame);
        // With an NSChromeBrowser present, scriptMain is not looked up. Stop and cancel use that
        // browser instead, but pause, resume, comment and header still call scriptMain, and fail
        // without it.
        if (Utils.getNsChromeBrowser() != null) {
            return;
        } else {
            try {
                // Reads the field named "scriptMain" from the current thread's class, so the
                // toolbar must be built on that thread. scriptMain is static: on failure it keeps
                // any earlier value, and all reflective recording calls go to it.
                Field field = Thread.currentThread().getClass().getDeclaredField("scriptMain");
                field.setAccessible(true);
                scriptMain = field.get(Thread.currentThread());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates toolbar components.
     */
    public void createToolBarComponents() {
        // Must run after the constructor. It builds the address bar first, which also registers
        // the navigation listeners, and then the action buttons those listeners enable and
        // disable.
        Utils.scriptLog.debugLog(className, "createToolBarComponents", "", "", "method called.");
        addressBar = createAddressBar();

        setLayout(new GridBagLayout());
        // The actions pane takes column 0 at its preferred size with no weight. The address bar
        // takes column 1 with weightx 1 and BOTH fill, so it gets all spare width, with 4 pixels
        // above and below and 5 on the right.
        add(createActionsPane(), new GridBagConstraints(0, 0, 1, 1, 0D, 0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(addressBar, new GridBagConstraints(1, 0, 1, 1, 1D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(4, 0, 4, 5), 0, 0));
    }

    // CHECKSTYLE:OFF
    private JPanel createActionsPane() {
        Utils.scriptLog.debugLog(className, "createActionsPane", "", "", "method called.");
        backwardButton = createBackwardButton(browser);
        backwardButton.setToolTipText("Backward Button");
        forwardButton = createForwardButton(browser);
        forwardButton.setToolTipText("Forward Button");
        refreshButton = createRefreshButton(browser);
        refreshButton.setToolTipText("Refresh Button");
        stopButton = createStopButton(browser);
        stopButton.setToolTipText("Stop Button");
        zoomInButton = createZoomInButton(browser);
        zoomInButton.setToolTipText("zoomIn Button");
        zoomOutButton = createZoomOutButton(browser);
        zoomOutButton.setToolTipText("zoomOut Button");
        // The same DevTools setting is read again below to decide whether to add the button, so
        // both checks must agree.
        if (Utils.getScriptBrowserSettings().isEnableDevTool()) {
            debuggingModeButton = createDebuggingModeButton(browser);
            debuggingModeButton.setToolTipText("DevTools");
        }

        // The transaction button is created only when isAddTransaction is false, and the same
        // negated check guards adding it below.
        if (!Utils.getScriptBrowserSettings().isAddTransaction()) {
            transactionNameButton = createTransactionNameButton(browser);
            transactionNameButton.setToolTipText("Add Transaction");
        }
        // The header and recording buttons are always created, whatever the settings.
        modifyHeaderCookieButton = createHeaderCookieButton();
        modifyHeaderCookieButton.setToolTipText("Modify Headers");
        stopRecordingButton = createStopRecordingButton(browser);
        stopRecordingButton.setToolTipText("Stop Recording");
        cancelRecordingButton = createCancelRecordingButton(browser);
        cancelRecordingButton.setToolTipText("Cancel Recording");
        pauseRecordingButton = createPauseRecordingButton(browser);
        pauseRecordingButton.setToolTipText("Pause Recording");
        resumeRecordingButton = createResumeRecordingButton(browser);
        resumeRecordingButton.setToolTipText("Resume Recording");
        commentRecordingButton = createCommentRecordingButton(browser);
        commentRecordingButton.setToolTipText("Comment Recording");

        // The panel keeps its default FlowLayout, so the buttons appear left to right in the order
        // they are added here.
        JPanel panel = new JPanel();
        panel.add(backwardButton);
        panel.add(forwardButton);
        panel.add(refreshButton);
        panel.add(stopButton);
        panel.add(zoomInButton);
        panel.add(zoomOutButton);
        if (Utils.getScriptBrowserSettings().isEnableDevTool()) {
            panel.add(debuggingModeButton);
        }
        if (!Utils.getScriptBrowserSettings().isAddTransaction()) {
            panel.add(transactionNameButton);
        }
        panel.add(modifyHeaderCookieButton);
        panel.add(stopRecordingButton);
        panel.add(cancelRecordingButton);
        panel.add(pauseRecordingButton);
        panel.add(resumeRecordingButton);
        panel.add(commentRecordingButton);
        return panel;
    }

    // CHECKSTYLE:ON

    private JTextField createAddressBar() {
        Utils.scriptLog.debugLog(className, "createAddressBar", "", "", "method called.");
        // Shows "about:blank" until the first main-frame NavigationFinished replaces it with a
        // real URL.
        final JTextField result = new JTextField(DEFAULT_URL);
        result.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String url = result.getText();
                // Loads the typed text as given, with no check or scheme added, without waiting on
                // the event thread for the load to finish.
                browser.navigation().loadUrl(url);
            }
        });
        // Always answers start, so no navigation is blocked. Only a main-frame start after a
        // non-error page posts the UI change to the event dispatch thread: show progress, disable
        // refresh, enable stop, and, while pause is enabled (recording not paused), disable
        // resume.
        browser.navigation().set(StartNavigationCallback.class, params -> {
            if (params.isMainFrame() && !isError) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisible(true);
                        refreshButton.setEnabled(false);
                        stopButton.setEnabled(true);
                        if (pauseRecordingButton.isEnabled()) {
                            resumeRecordingButton.setEnabled(false);
                        }
                    }
                });
            }
            return StartNavigationCallback.Response.start();
        });

        browser.navigation().on(FrameLoadFinished.class, event -> {
            // The history state is read here on the callback thread. The button changes are posted
            // to the EDT after the ones posted at navigation start, so refresh ends up enabled.
            if (browser.mainFrame().isPresent()) {
                // Hidden directly on the listener thread, unlike the button changes, which are
                // posted.
                progressBar.setVisible(false);
                // Shadows the field with the browser that owns the finished frame, and reads its
                // back and forward history from that.
                final Browser browser = event.frame().browser();
                boolean canGoForward = browser.navigation().canGoForward();
                final boolean canGoBack = browser.navigation().canGoBack();

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        refreshButton.setEnabled(true);
                        stopButton.setEnabled(false);
                        forwardButton.setEnabled(canGoForward);
                        backwardButton.setEnabled(canGoBack);
                    }
                });
            }
        });

        // Only main-frame navigations update the address bar. The text is set on the event
        // dispatch thread, and the caret moves to its end, e.g. index 11 for "about:blank".
        browser.navigation().on(NavigationFinished.class, event -> {
            if (event.frame().isMain()) {
                SwingUtilities.invokeLater(() -> {
                    result.setText(event.url());
                    result.setCaretPosition(result.getText().length());
                });
                // Cleared before the error check so that one good main-frame navigation re-enables
                // the start updates. After an error page, the progress bar is hidden here, since
                // the next start will not show it.
                isError = false;
                if (event.isErrorPage()) {
                    isError = true;
                    progressBar.setVisible(false);
                }
            }
        });
        return result;
    }

    /**
     * Under the "WebClickAndScript" protocol, a "Back" element is recorded through
     * Utils.addBrowserElement before going back, so the recorded step comes before its navigation.
     * Forward, refresh and stop follow the same pattern.
     */
    private static JButton createBackwardButton(final Browser browser) {
        return createButton("browserBack", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (Utils.getProtocol().equals("WebClickAndScript")) {
                    Utils.addBrowserElement(browser, "Back");
                }
                browser.navigation().goBack();
            }
        });
    }

    /**
     * Records "Forward" under "WebClickAndScript", then moves forward in history.
     */
    private static JButton createForwardButton(final Browser browser) {
        return createButton("browserForward", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (Utils.getProtocol().equals("WebClickAndScript")) {
                    Utils.addBrowserElement(browser, "Forward");
                }
                browser.navigation().goForward();
            }
        });
    }

    /**
     * Records "Refresh" under "WebClickAndScript", then reloads the current page.
     */
    private static JButton createRefreshButton(final Browser browser) {
        return createButton("browserRefresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (Utils.getProtocol().equals("WebClickAndScript")) {
                    Utils.addBrowserElement(browser, "Refresh");
                }
                browser.navigation().reload();
            }
        });
    }

    /**
     * Records "Stop" under "WebClickAndScript", then stops the current load.
     */
    private static JButton createStopButton(final Browser browser) {
        return createButton("browserStop", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (Utils.getProtocol().equals("WebClickAndScript")) {
                    Utils.addBrowserElement(browser, "Stop");
                }
                browser.navigation().stop();
            }
        });
    }

    /**
     * Zoom changes are never recorded, whatever the protocol.
     */
    private static JButton createZoomInButton(final Browser browser) {
        return createButton("zoomInBrowser", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.zoom().in();
            }
        });
    }

    private static JButton createZoomOutButton(final Browser browser) {
        return createButton("zoomOutBrowser", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.zoom().out();
            }
        });
    }

    /**
     * Remote debugging for browser.
     */
    private static JButton createDebuggingModeButton(Browser browser) {
        // One DevTools frame is built when the button is created and reused on every click. Its
        // dispose closes the current devToolsBrowser before disposing the window.
        debuggingFrame = new JFrame("DevTools") {
            @Override
            public void dispose() {
                // Exceptions are swallowed so the frame is disposed even if devToolsBrowser is null
                // or already closed.
                try {
                    devToolsBrowser.close();
                } catch (Exception e) {
                }
                super.dispose();
            }
        };
        return createButton("debuggingMode", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An earlier DevTools browser is closed and its view removed before the new one.
                debuggingFrame.dispose();
                debuggingFrame.getContentPane().removeAll();
                // Each click makes a new browser through the static main frame, so closing the
                // frame closes only the latest DevTools browser.
                devToolsBrowser = chromeMainFrame.getNewBrowserInstance();
                final BrowserView view = BrowserView.newInstance(devToolsBrowser);
                debuggingFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                debuggingFrame.add(view, BorderLayout.CENTER);
                // The frame spans the default screen at height 300 and sits against its bottom
                // edge. For a 1920x1080 screen at origin 0,0: size 1920x300, location (0, 780).
                // Width is taken from maxX, so it equals the screen width only when minX is 0.
                final Rectangle screenRectangle = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
                int maxX = (int) screenRectangle.getMaxX();
                int maxY = (int) screenRectangle.getMaxY();
                debuggingFrame.setSize(maxX, 300);
                int x = (int) screenRectangle.getMinX();
                int y = maxY - debuggingFrame.getHeight();
                debuggingFrame.setLocation(x, y);

                debuggingFrame.setVisible(true);

                // Loads the remote debugging URL of the toolbar's browser. If there is none,
                // orElseThrow throws IllegalStateException after the frame is already visible.
                devToolsBrowser.navigation()
                        .loadUrl(browser.devTools().remoteDebuggingUrl().orElseThrow(IllegalStateException::new));
            }
        });
    }

    /**
     * Opens the header dialog by invoking showHeaderWindow on scriptMain and keeps the returned
     * dialog. Any failure, including a missing scriptMain, is only printed.
     */
    private static JButton createHeaderCookieButton() {
        return createButton("h_file", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (headerDialog != null && headerDialog.isVisible()) {
                        headerDialog.requestFocus();
                        return;
                    }
                    m = scriptMain.getClass().getDeclaredMethod("showHeaderWindow");
                    headerDialog = (JDialog) m.invoke(scriptMain, (Object[]) null);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * The browser argument is not used. The dialog comes from transactionUi, which is created only
     * once per recording.
     */
    private static JButton createTransactionNameButton(Browser browser) {
        return createButton("tx_name", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (transactionUi == null) {
                    transactionUi = new CustomTrxUi();
                }
                transactionUi.showCustomUi();

            }
        });
    }

    private static JButton createStopRecordingButton(Browser browser) {
        return createButton("StopRecording", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // All recording buttons are disabled first, so stop cannot run twice. The steps
                // below then run in order: end and close the transaction, close the header dialog,
                // attach headers, and stop. If one throws, the buttons are as before, to try again.
                boolean canPause = pauseRecordingButton.isEnabled(), canResume = resumeRecordingButton.isEnabled();
                stopRecordingButton.setEnabled(false);
                cancelRecordingButton.setEnabled(false);
                pauseRecordingButton.setEnabled(false);
                resumeRecordingButton.setEnabled(false);
                commentRecordingButton.setEnabled(false);
                try {
                    // The open transaction is ended with updateEndTnx before its dialog is
                    // disposed. The field is then cleared so a later click starts a new
                    // CustomTrxUi.
                    if (transactionUi != null) {
                        transactionUi.updateEndTnx();
                        transactionUi.trxDialog.dispose();
                        transactionUi = null;
                    }
                    if (headerDialog != null) {
                        headerDialog.dispose();
                    }
                    // Headers are attached to the last recorded element after the dialogs close
                    // and before either stop path runs.
                    Utils.addHeadersToLastElement();
                    if (Utils.getNsChromeBrowser() != null) {
                        // The progress bar with its label shows while the stop runs off the EDT.
                        progressBar.setLabelMsg("Stopping recording ...");
                        progressBar.setVisible(true);
                        // stopRecord runs on a new thread, so the click returns at once. The
                        // progress bar is hidden from that thread when stopRecord returns.
                        new Thread(() -> {
                            Utils.getNsChromeBrowser().stopRecord();
                            progressBar.setVisible(false);
                        }).start();
                    } else {
                        // Without an NSChromeBrowser, the stop is delegated to the eventStop
                        // method of scriptMain.
                        m = scriptMain.getClass().getDeclaredMethod("eventStop");
                        m.invoke(scriptMain, (Object[]) null);
                    }
                } catch (Exception err) {
                    // Stop, cancel and comment are re-enabled, while pause and resume return to
                    // the states saved before the click.
                    err.printStackTrace();
                    stopRecordingButton.setEnabled(true);
                    cancelRecordingButton.setEnabled(true);
                    pauseRecordingButton.setEnabled(canPause);
                    resumeRecordingButton.setEnabled(canResume);
                    commentRecordingButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Unlike stop, cancel disables no buttons, does not end the open transaction before disposing
     * its dialog, and does not attach headers.
     */
    private static JButton createCancelRecordingButton(Browser browser) {
        return createButton("CancelRecording", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (transactionUi != null) {
                        transactionUi.trxDialog.dispose();
                        transactionUi = null;
                    }
                    // The field keeps the disposed dialog. It is no longer visible, so the header
                    // button will open a new one.
                    if (headerDialog != null) {
                        headerDialog.dispose();
                    }
                    if (Utils.getNsChromeBrowser() != null) {
                        // For NSChromeBrowser, sets recorder state 1 and stops the XPRA instance
                        // for NSChromeBrowser.userName. It does not reflect into scriptMain.
                        Utils.RECORDER_STATE = 1;
                        XPRAUtil.stopXpraInstance(NSChromeBrowser.userName);
                    } else {
                        m = scriptMain.getClass().getDeclaredMethod("eventCancel");
                        m.invoke(scriptMain, (Object[]) null);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    private static JButton createPauseRecordingButton(Browser browser) {
        return createButton("PauseRecording", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pause and resume toggle each other once the host has paused, so exactly one of
                // them is enabled after a click.
                try {
                    m = scriptMain.getClass().getDeclaredMethod("eventPause");
                    m.invoke(scriptMain, (Object[]) null);
                    pauseRecordingButton.setEnabled(false);
                    resumeRecordingButton.setEnabled(true);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * Calls eventResume on scriptMain. Only after it returns normally are pause enabled and resume
     * disabled; an exception leaves both unchanged.
     */
    private static JButton createResumeRecordingButton(Browser browser) {
        return createButton("ResumeRecording", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    m = scriptMain.getClass().getDeclaredMethod("eventResume");
                    m.invoke(scriptMain, (Object[]) null);
                    pauseRecordingButton.setEnabled(true);
                    resumeRecordingButton.setEnabled(false);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * Calls eventComment on scriptMain and changes no button state; errors are only printed.
     */
    private static JButton createCommentRecordingButton(Browser browser) {
        return createButton("CommentRecording", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    m = scriptMain.getClass().getDeclaredMethod("eventComment");
                    m.invoke(scriptMain, (Object[]) null);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads two icons from the name, e.g. "browserBack" gives "browserBack.png" as the normal icon
     * and "browserBackSel.png" as the rollover icon.
     */
    private static JButton createButton(String iconName, Action action) {
        final ActionButton button = new ActionButton(action);
        button.setIcon(ResourceLoader.loadIcon(iconName + ".png"));
        button.setRolloverIcon(ResourceLoader.loadIcon(iconName + "Sel.png"));
        return button;
    }

    /**
     * Simple button with icon.
     */
    private static class ActionButton extends JButton {

        /**
         * Creates new button (without title) with specified {@link Action}
         * instance.
         *
         * @param action
         *            the action to be used for button creation
         */
        private ActionButton(Action action) {
            // The action is bound first, then its text is cleared so only the icon shows. The
            // button has no filled area and no border, and it never takes focus, so clicks leave
            // focus in the address bar or page.
            super(action);
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEmptyBorder());
            setBorderPainted(false);
            setRolloverEnabled(true);
            setText(null);
            setFocusable(false);
            setDefaultCapable(false);
        }
    }
}
