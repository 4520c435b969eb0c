package com.ixrorio.chromium.tabbedFactory;

import com.teamdev.jxbrowser.browser.Browser;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The recorder window's menu bar.
 */
public class ChromeMenuBar {

	private final JFrame frame;

	/** The browser is not used by the menu: it only closes the window. */
	public ChromeMenuBar(JFrame frame, Browser browser) {
		this.frame = frame;
	}

	public JMenuBar createMenuBar() {
		JMenuItem exit = new JMenuItem("Exit");
		// Closing goes through the frame's own listener, which asks to confirm.
		exit.addActionListener(e -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(exit);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		return menuBar;
	}
}
