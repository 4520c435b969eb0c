package com.ixrorio.chromium.tabbedFactory;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small undecorated, non-modal window with a running progress bar and a message, centred on its
 * owner (on the screen when there is none).
 */
public class ProgressBar {

	private final JFrame owner;
	private final JDialog dialog;
	private final JLabel label = new JLabel("Loading ...");

	public ProgressBar(JFrame owner) {
		this.owner = owner;
		dialog = new JDialog(owner, false);
		dialog.setUndecorated(true);
		// Never takes the focus from the page or the address bar.
		dialog.setFocusableWindowState(false);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(0, 4));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(6, 10, 6, 10)));
		panel.add(label, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		dialog.add(panel);
		dialog.setSize(260, 60);
	}

	public void setLabelMsg(String msg) {
		onEventThread(() -> label.setText(msg));
	}

	/** Callable from any thread. */
	public void setVisible(boolean visible) {
		onEventThread(() -> {
			if (visible)
				dialog.setLocationRelativeTo(owner);
			dialog.setVisible(visible);
		});
	}

	private static void onEventThread(Runnable task) {
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeLater(task);
	}
}
