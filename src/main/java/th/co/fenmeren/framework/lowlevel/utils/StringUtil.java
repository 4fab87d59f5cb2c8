package th.co.fenmeren.framework.lowlevel.utils;

import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Splits on each occurrence of the literal separator, e.g. "a=1; b=2" by "; " gives
	 * {"a=1","b=2"}. Text without the separator comes back as {text}.
	 */
	public static String[] split(String text, String separator) {
		return text.split(Pattern.quote(separator), -1);
	}

	/**
	 * True where the regular expression is found anywhere in content.
	 */
	public static boolean IsMatch(String content, String regex) {
		return Pattern.compile(regex).matcher(content).find();
	}
}
