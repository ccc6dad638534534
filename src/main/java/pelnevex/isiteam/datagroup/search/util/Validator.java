package pelnevex.isiteam.datagroup.search.util;

import java.util.Collection;

/**
 * 判断参数是否有可用的内容
 */
public class Validator {

	/**
	 * false for null, "" and a string of blanks only.
	 */
	public static boolean check(String string) {
		return string != null && string.trim().length() > 0;
	}

	public static boolean check(String[] strings) {
		return strings != null && strings.length > 0;
	}

	public static boolean check(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
