/*
 * Represents a recorded link click; its flow line carries the element content under the content
 * argument.
 */
package com.ixrorio.script.elements;

/**
 * A recorded click on a link.
 */
public class Link extends AbstractElement {

	public Link() {
		setType("LINK");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "content", getContent());
	}

	@Override
	public String getSimpleName() {
		return NS_LINK;
	}
}
