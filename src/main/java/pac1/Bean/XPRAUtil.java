/*
 * Runs xpra stop for this process's DISPLAY, waiting at most five seconds for it.
 */
package pac1.Bean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stops the XPRA session the recorder runs in (its display is this process's DISPLAY).
 */
public class XPRAUtil
{
	public static void stopXpraInstance(String user)
	{
		List<String> cmd = new ArrayList<>(List.of("xpra", "stop"));
		String display = System.getenv("DISPLAY");
		// Without DISPLAY, plain "xpra stop" runs with no display argument.
		if (display != null && !display.isEmpty())
			cmd.add(display);
		try
		{
			// Output is discarded so a full pipe cannot block the child; after five seconds it is
			// destroyed, and the run is logged either way.
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!process.waitFor(5, TimeUnit.SECONDS))
				process.destroy();
			Log.debugLog("XPRAUtil", "stopXpraInstance", "", "", "Ran " + cmd + " for user " + user);
		}
		catch (Exception e)
		{
			Log.stackTraceLog("XPRAUtil", "stopXpraInstance", "", "", "Cannot stop the xpra instance of user " + user, e);
		}
	}
}
