package com.ixrorio.chromium.tabbedFactory;

/**
 * A tab: its caption and its content (toolbar and browser view).
 */
public class Tab {

	private final TabCaption caption;
	private final TabContent content;

	public Tab(TabCaption caption, TabContent content) {
		this.caption = caption;
		this.content = content;
	}

	public TabCaption getCaption() {
		return caption;
	}

	public TabContent getContent() {
		return content;
	}
}
