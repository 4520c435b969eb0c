package com.ixrorio.resources;

import com.ixrorio.browser.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Text of the scripts and styles injected into pages: Console.js and editable.css from this package,
 * jQuery and jQuery UI from their webjars on the classpath.
 */
public class ReadJsFileFromJar
{
	private static final String className = "ReadJsFileFromJar";
	private static final Map<String, String> WEBJAR_FILES = Map.of(
	        "jquery.min.js", "/META-INF/resources/webjars/jquery/3.7.1/jquery.min.js",
	        "jquery-ui.js", "/META-INF/resources/webjars/jquery-ui/1.13.2/jquery-ui.js");

	/**
	 * @return the file's text, or "" when it cannot be read.
	 */
	public String getJsFileData(String fileName)
	{
		String path = WEBJAR_FILES.getOrDefault(fileName, fileName);
		try (InputStream in = ReadJsFileFromJar.class.getResourceAsStream(path))
		{
			if (in == null)
			{
				Utils.scriptLog.debugLog(className, "getJsFileData", "", "", "Resource not found: " + path);
				return "";
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e)
		{
			Utils.scriptLog.stackTraceLog(className, "getJsFileData", "", "", "Exception reading " + path, e);
			return "";
		}
	}
}
