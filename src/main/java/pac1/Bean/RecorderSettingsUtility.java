/*
 * Loads a profile by deserializing its JSON with Gson into the given settings class.
 */
package pac1.Bean;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import com.google.gson.Gson;

/**
 * Reads a recording profile (.prof, JSON of the settings class's fields).
 */
public class RecorderSettingsUtility
{
	public static <T> Optional<T> getBrowserSettingsByProfile(String path, Class<T> cls)
	{
		try (Reader reader = Files.newBufferedReader(Paths.get(path)))
		{
			// An empty file makes Gson return null, which becomes an empty Optional; read or parse
			// errors are logged and also give empty.
			return Optional.ofNullable(new Gson().fromJson(reader, cls));
		}
		catch (Exception e)
		{
			Log.stackTraceLog("RecorderSettingsUtility", "getBrowserSettingsByProfile", "", "", "Cannot read profile " + path, e);
			return Optional.empty();
		}
	}
}
