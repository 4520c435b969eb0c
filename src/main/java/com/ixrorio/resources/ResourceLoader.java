package com.ixrorio.resources;

import com.ixrorio.browser.Utils;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Icons kept in this package's resources.
 */
public class ResourceLoader
{
	private static final String className = "ResourceLoader";

	/**
	 * @return the icon, or null when there is no such resource.
	 */
	public static ImageIcon loadIcon(String name)
	{
		URL url = ResourceLoader.class.getResource(name);
		if (url == null)
		{
			Utils.scriptLog.debugLog(className, "loadIcon", "", "", "Icon not found: " + name);
			return null;
		}
		return new ImageIcon(url);
	}
}
