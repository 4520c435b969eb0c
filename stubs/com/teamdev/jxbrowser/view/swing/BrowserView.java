// Stand-in for JxBrowser (not the library): the Swing view of a browser, showing its page's text; a right
// click asks the browser's ShowContextMenuCallback.
package com.teamdev.jxbrowser.view.swing;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.ui.Point;

public final class BrowserView extends JPanel {
	private final Browser browser;
	private final JTextArea text = new JTextArea();

	private BrowserView(Browser browser) {
		super(new BorderLayout());
		this.browser = browser;
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		add(text, BorderLayout.CENTER);
		MouseAdapter contextMenu = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				ShowContextMenuCallback callback = browser.callback(ShowContextMenuCallback.class);
				if (e.getButton() == MouseEvent.BUTTON3 && callback != null) {
					java.awt.Point at = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), BrowserView.this);
					callback.on(new ShowContextMenuCallback.Params(browser, Point.of(at.x, at.y)), () -> {
					});
				}
			}
		};
		addMouseListener(contextMenu);
		text.addMouseListener(contextMenu);
		// The navigation fires TitleChanged as soon as it shows a document, before its load events: the
		// view takes the new page's text then, so what paints the view in those events sees it.
		browser.on(TitleChanged.class, event -> showPage());
		showPage();
	}

	public static BrowserView newInstance(Browser browser) {
		return new BrowserView(browser);
	}

	private void showPage() {
		String page = browser.mainFrame().flatMap(Frame::document).flatMap(Document::documentElement).map(Element::innerText).orElse("");
		text.setText(page);
	}
}
