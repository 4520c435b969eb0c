package com.ixrorio.script.elements;

/**
 * A recorded click on an image-map area.
 */
public class ImageMap extends AbstractElement {

	public ImageMap() {
		setType("AREA");
	}

	@Override
	public String toString() {
		return flowLine(getSimpleName(), "", "content", getContent());
	}

	@Override
	public String getSimpleName() {
		return NS_MAP_AREA;
	}
}
