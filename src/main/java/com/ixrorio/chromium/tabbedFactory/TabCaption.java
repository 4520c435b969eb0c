package com.ixrorio.chromium.tabbedFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The caption of a tab: the page title.
 */
public class TabCaption extends JPanel {

	private final JLabel label = new JLabel();

	public TabCaption() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
		label.setPreferredSize(new Dimension(200, 20));
		add(label, BorderLayout.CENTER);
	}

	/** May be called from a browser thread: the label is changed on the event thread. */
	public void setTitle(String title) {
		SwingUtilities.invokeLater(() -> {
			label.setText(title);
			label.setToolTipText(title);
		});
	}
}
