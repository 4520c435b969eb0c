/*
 * Runs a non-modal, always-on-top dialog that starts and ends named transactions in the shared
 * Utils.customTrxList. A transaction counts as open while its end time is 0. Start appends a new
 * one with the current time, End closes the most recently started open one, and updateEndTnx
 * closes all that remain open. Because End always picks the last open entry, transactions can be
 * nested.
 */
package com.ixrorio.chromium.tabbedFactory;

import com.ixrorio.browser.CustomTransaction;
import com.ixrorio.browser.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to start and end named transactions around the steps being recorded.
 */
public class CustomTrxUi {

	private static final String className = "CustomTrxUi";
	public JDialog trxDialog;
	private final JTextField nameField = new JTextField(20);
	private final JLabel status = new JLabel(" ");

	public CustomTrxUi() {
		// A null owner leaves the dialog unattached to any frame.
		trxDialog = new JDialog((Frame) null, "Add Transaction", false);
		JButton start = new JButton("Start");
		start.addActionListener(e -> startTransaction());
		JButton end = new JButton("End");
		end.addActionListener(e -> endTransaction());

		JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fields.add(new JLabel("Transaction name:"));
		fields.add(nameField);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(start);
		buttons.add(end);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		panel.add(fields, BorderLayout.NORTH);
		panel.add(status, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		trxDialog.add(panel);
		trxDialog.pack();
		trxDialog.setAlwaysOnTop(true);
	}

	public void showCustomUi() {
		// The dialog is centred only when it is not already showing, so a visible dialog the user
		// has moved stays where it is.
		if (!trxDialog.isVisible())
			trxDialog.setLocationRelativeTo(null);
		trxDialog.setVisible(true);
		trxDialog.toFront();
	}

	/** Ends every transaction still open (at stop). */
	public void updateEndTnx() {
		for (CustomTransaction trx : Utils.customTrxList) {
			if (trx.getEndTime() == 0)
				trx.setEndTime(System.currentTimeMillis());
		}
	}

	private void startTransaction() {
		String name = nameField.getText().trim();
		// Blank and whitespace-only names are refused.
		if (name.isEmpty()) {
			JOptionPane.showMessageDialog(trxDialog, "Enter a transaction name.");
			return;
		}
		Utils.customTrxList.add(new CustomTransaction(name, System.currentTimeMillis()));
		Utils.scriptLog.debugLog(className, "startTransaction", "", "", "Transaction started: " + name);
		status.setText("Started: " + name);
		nameField.setText("");
	}

	/** Ends the transaction started last that is still open. */
	private void endTransaction() {
		// Scanning from the end picks the latest open transaction: start A, start B, then End
		// closes B, a second End closes A, and a third End reports that none is open.
		for (int i = Utils.customTrxList.size() - 1; i >= 0; i--) {
			CustomTransaction trx = Utils.customTrxList.get(i);
			if (trx.getEndTime() == 0) {
				trx.setEndTime(System.currentTimeMillis());
				Utils.scriptLog.debugLog(className, "endTransaction", "", "", "Transaction ended: " + trx.getTransactionName());
				status.setText("Ended: " + trx.getTransactionName());
				return;
			}
		}
		status.setText("No transaction is open.");
	}
}
