/*
 * Builds lines with Log.line and appends them to files in one shared folder. Debug lines depend on
 * the debugFlag setting; stack traces go to both files.
 */
package com.cavisson.ixrorio.gui.java.client.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import pac1.Bean.Log;

/**
 * Debug and error log files of one recording, in the folder given by setLogFilePath (java.io.tmpdir until then).
 */
public class ScriptLog
{
	private final String debugFile;
	private final String errorFile;
	private final ScriptConfig config;
	private String logDir = System.getProperty("java.io.tmpdir");

	public ScriptLog(String debugFile, String errorFile, ScriptConfig config)
	{
		this.debugFile = debugFile;
		this.errorFile = errorFile;
		this.config = config;
	}

	public synchronized void setLogFilePath(String dir)
	{
		logDir = dir;
	}

	public void debugLog(String cls, String method, String a, String b, String msg)
	{
		// Any value but exactly "off", including null when the key is unset, keeps debug logging
		// on.
		if (!"off".equals(config.getValue("debugFlag")))
			write(debugFile, Log.line(cls, method, a, b, msg));
	}

	public void stackTraceLog(String cls, String method, String a, String b, String msg, Throwable e)
	{
		StringWriter trace = new StringWriter();
		// With a null throwable only the message line is written.
		if (e != null)
			e.printStackTrace(new PrintWriter(trace));
		String line = Log.line(cls, method, a, b, msg) + trace;
		write(errorFile, line);
		write(debugFile, line);
	}

	/**
	 * Shares the monitor with setLogFilePath and rebuilds the path on every call, so a new folder
	 * applies from the next line.
	 */
	private synchronized void write(String file, String text)
	{
		Path path = Paths.get(logDir, file);
		Log.append(path, text);
	}
}
