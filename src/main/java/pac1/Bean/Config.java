package pac1.Bean;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Work folder and the settings in <workPath>/etc/config.properties.
 */
public class Config
{
	public static String getWorkPath()
	{
		return System.getProperty("ixrorio.workPath", System.getProperty("user.dir"));
	}

	/** The value of key, or "" when the file or the key is missing. */
	public static String getValue(String key)
	{
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(getWorkPath(), "etc", "config.properties")))
		{
			props.load(reader);
		}
		catch (Exception e)
		{
			return "";
		}
		return props.getProperty(key, "").trim();
	}
}
