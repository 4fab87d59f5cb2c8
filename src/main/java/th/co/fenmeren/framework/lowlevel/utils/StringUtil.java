package th.co.fenmeren.framework.lowlevel.utils;

import java.util.Vector;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Splits on each occurrence of the literal separator, e.g. "a=1; b=2" by "; " gives
	 * {"a=1","b=2"}. Text without the separator comes back as {text}.
	 */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int index;
		while ((index = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, index));
			start = index + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * True where the regular expression is found anywhere in content.
	 */
	public static boolean IsMatch(String content, String regex) {
		return Pattern.compile(regex).matcher(content).find();
	}
}
