package pac1.Bean;

/**
 * String helpers for the script generators.
 */
public class ScriptUtilsBean
{
	/** Escapes backslash, double quote, newline, CR and tab for a C/Java string literal; null gives "". */
	public static String escapeStr(String str)
	{
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** URL pattern with '*' wildcards -> regular expression (Xerces syntax) matching the whole URL. */
	public static String getRegexStr(String pattern)
	{
		// Xerces fails "^.*x" (a leading .* after ^); a leading * needs no anchor.
		StringBuilder sb = new StringBuilder(pattern != null && pattern.startsWith("*") ? "" : "^");
		for (char c : (pattern == null ? "" : pattern).toCharArray())
		{
			if (c == '*')
				sb.append(".*");
			else
			{
				if ("\\.+?^$|()[]{}-".indexOf(c) >= 0)
					sb.append('\\');
				sb.append(c);
			}
		}
		return sb.append('$').toString();
	}
}
