package com.ixrorio.script.elements;

/**
 * A recorded click on an image or an input of type image.
 */
public class ImageLink extends AbstractElement {

	public ImageLink() {
		setType("IMG");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "content", getContent());
	}

	@Override
	public String getSimpleName() {
		return NS_IMAGE;
	}
}
