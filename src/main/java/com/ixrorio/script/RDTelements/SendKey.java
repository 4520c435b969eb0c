package com.ixrorio.script.RDTelements;

/**
 * A recorded RDT change: the value typed or chosen in an input.
 */
public class SendKey extends Click {

	protected String value = "";

	@Override
	public String toString() {
		return "ns_rdt_send_key(" + commonArgs() + ", \"value=" + value + "\");";
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
