package com.ixrorio.browser;

/**
 * A transaction the user named while recording. Times are ms since the epoch; the end time stays 0
 * while the transaction is open.
 */
public class CustomTransaction {

	private String transactionName;
	private double startTime;
	private double endTime = 0;

	public CustomTransaction(String name, double startTime) {
		this.transactionName = name;
		this.startTime = startTime;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public double getStartTime() {
		return startTime;
	}

	public double getEndTime() {
		return endTime;
	}

	public void setEndTime(double endTime) {
		this.endTime = endTime;
	}
}
