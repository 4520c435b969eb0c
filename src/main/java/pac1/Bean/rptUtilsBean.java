package pac1.Bean;

/**
 * String helpers for report and script data.
 */
public class rptUtilsBean
{
	/** Escapes backslash and double quote; null gives "". */
	public static String handleSpecialChars(String str)
	{
		if (str == null)
			return "";
		return str.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
