package com.ixrorio.chromium.tabbedFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Tab captions in a row above the content of the selected tab.
 */
public class TabbedPane extends JPanel {

	private final List<Tab> tabs = new ArrayList<Tab>();
	private final JPanel captions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	private final CardLayout cards = new CardLayout();
	private final JPanel contents = new JPanel(cards);

	public TabbedPane() {
		super(new BorderLayout());
		add(captions, BorderLayout.NORTH);
		add(contents, BorderLayout.CENTER);
	}

	public void addTab(Tab tab) {
		tabs.add(tab);
		captions.add(tab.getCaption());
		contents.add(tab.getContent(), cardName(tab));
		revalidate();
	}

	public void selectTab(Tab tab) {
		cards.show(contents, cardName(tab));
	}

	/** Disposes each tab's content, which closes its browser, and removes the tabs. */
	public void disposeAllTabs() {
		for (Tab tab : tabs) {
			tab.getContent().dispose();
		}
		tabs.clear();
		captions.removeAll();
		contents.removeAll();
		revalidate();
		repaint();
	}

	private static String cardName(Tab tab) {
		return "tab" + System.identityHashCode(tab);
	}
}
