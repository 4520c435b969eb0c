package com.ixrorio.chromium.util;

import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.browser.ChromeBrowserConfigurationSettings;
import com.ixrorio.chromium.tabbedFactory.ProgressBar;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 * Browser helpers shared by the window and the listeners: the checkpoint-popup flag, the switch for
 * capturing HTTP traffic, page snapshots and progress bars.
 */
public class ChromeUtils {

	private static final String className = "ChromeUtils";
	private static ChromeUtils chromeUtils;
	/** Set while the checkpoint popup is open: the listeners record nothing then. */
	public static volatile boolean isCheckPointPopUpEnabled = false;
	private volatile boolean captureRequestAndResponse = false;
	private int snapshotCount = 0;

	private ChromeUtils() {
	}

	public static synchronized ChromeUtils getChromeUtils() {
		if (chromeUtils == null)
			chromeUtils = new ChromeUtils();
		return chromeUtils;
	}

	public void setCaptureRequestAndResponse(boolean capture) {
		captureRequestAndResponse = capture;
	}

	public boolean isCaptureRequestAndResponse() {
		return captureRequestAndResponse;
	}

	/**
	 * Paints the browser's view into snapshot_<n>.png in the script folder and returns the file
	 * name, or "" when that fails.
	 */
	public synchronized String getChomeScreenShot(Browser browser, String url) {
		try {
			BrowserView view = ChromeBrowserConfigurationSettings.browserMap.get(browser);
			BufferedImage image = new BufferedImage(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			try {
				view.paint(g);
			} finally {
				g.dispose();
			}
			File dir = new File(Utils.getScriptNameWithPath());
			dir.mkdirs();
			File file;
			do {
				file = new File(dir, "snapshot_" + (++snapshotCount) + ".png");
			} while (file.exists());
			ImageIO.write(image, "png", file);
			Utils.scriptLog.debugLog(className, "getChomeScreenShot", "", "", "Snapshot " + file.getName() + " of " + url);
			return file.getName();
		} catch (Exception e) {
			Utils.scriptLog.stackTraceLog(className, "getChomeScreenShot", "", "", "Snapshot of " + url + " failed: ", e);
			return "";
		}
	}

	public ProgressBar getProgressBar(JFrame frame) {
		return new ProgressBar(frame);
	}

	public ProgressBar getProgressBarForPopUpWindow(JFrame frame) {
		return new ProgressBar(frame);
	}
}
