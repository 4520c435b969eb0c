/*
 * Appends log lines to two files under the temp folder: debug lines go to the debug log unless the
 * config debugFlag is off, and stack traces go to both the error and the debug log. Each line is
 * built by line and written through append, which is synchronized so concurrent calls in this
 * process do not interleave their text.
 */
package pac1.Bean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logger used before a ScriptLog exists: <java.io.tmpdir>/ixrorio/ScriptRecorder_debug.log and _error.log.
 */
public class Log
{
	private static final Path DIR = Paths.get(System.getProperty("java.io.tmpdir"), "ixrorio");

	public static void debugLog(String cls, String method, String a, String b, String msg)
	{
		// Reads config.properties on every call; a missing file or key gives "", which keeps debug
		// logging on.
		if (!"off".equals(Config.getValue("debugFlag")))
			append(DIR.resolve("ScriptRecorder_debug.log"), line(cls, method, a, b, msg));
	}

	public static void stackTraceLog(String cls, String method, String a, String b, String msg, Throwable e)
	{
		StringWriter trace = new StringWriter();
		if (e != null)
			e.printStackTrace(new PrintWriter(trace));
		String text = line(cls, method, a, b, msg) + trace;
		append(DIR.resolve("ScriptRecorder_error.log"), text);
		append(DIR.resolve("ScriptRecorder_debug.log"), text);
	}

	/** One log line: time|class|method|a|b|message (also used by ScriptLog). */
	public static String line(String cls, String method, String a, String b, String msg)
	{
		// SimpleDateFormat is not thread-safe, so each call makes its own instead of sharing one.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		return time + "|" + cls + "|" + method + "|" + a + "|" + b + "|" + msg + System.lineSeparator();
	}

	/** Appends text to file, creating its folder; a failure goes to stderr only. */
	public static synchronized void append(Path file, String text)
	{
		try
		{
			// Creates the ixrorio folder on the first write; folders that already exist are left
			// as they are.
			Files.createDirectories(file.toAbsolutePath().getParent());
			Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (Exception e)
		{
			System.err.println("Log write failed for " + file + ": " + e);
		}
	}
}
