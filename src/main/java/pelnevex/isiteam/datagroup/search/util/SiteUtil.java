/*
 * Pulls a "site:" restriction out of a query string and normalises host names: getSite splits off
 * the site, reverseStringByDot reverses a domain's dot segments, and isHost allows only ASCII
 * letters, digits and single dots.
 */
package pelnevex.isiteam.datagroup.search.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * 从查询串中提取site: 
 * 
 */
public class SiteUtil {

	/**
	 * The match is "site:" followed by letters and dots ending in a letter, plus at most one
	 * whitespace char; digits and hyphens are not matched.
	 */
	private static Pattern sitePattern = Pattern.compile("site:(\\pL|\\.)+\\pL\\s?");

	/**
	 * Returns an empty array when Validator.check fails, a one-element array holding the input
	 * when no site token is found, or a two-element array of site and rest-of-query, so callers
	 * must check the length.
	 */
	public static String[] getSite(String string) {
		if (Validator.check(string)==false) {				// null && "" 情况.
			return new String[0];							// 不处理
		}

		String[] siteAndQueryString = null;
		Matcher siteMatcher = sitePattern.matcher(string);
		if ( siteMatcher.find() ) {
			siteAndQueryString = new String[2];
			// The optional trailing whitespace is part of the match, so for "foo site:a.cn bar"
			// element 0 is "a.cn " and element 1 is "foo  bar".
			String site = siteMatcher.group();
			site = site.replace("site:", "");				// 去掉site前缀
			siteAndQueryString[0] =  site;
			siteAndQueryString[1] = siteMatcher.replaceFirst(" ");
		} else {
			siteAndQueryString = new String[] { string };	// 不处理
		}
		return siteAndQueryString;
	}

	/**
	 * 如这里反转:
	 * news.sina.com.cn --> cn.com.sina.news.
	 * 
	 *@param url 待反转的域名或URL
	 *@return 按点反转后的串, 每段后带"."
	 */
	public static String reverseStringByDot(String url) {
		if (Validator.check(url)==false) {
			return "";
		}
		
		StringBuilder newUrlString = new StringBuilder();
		url = url.toLowerCase(); 
		url = url.replace('。', '.');
		url = url.replaceFirst("^(http://)?(https://)?(ftp://)?(www\\.)?", "");
		
		//去掉后面非域名的部分
		if (url.indexOf("/") != -1) {
			url = url.substring(0, url.indexOf("/"));//去掉后面/...
		}
		
		// Empty segments are skipped, so ".sina.a.com" gives "com.a.sina.", with a dot after each
		// kept segment.
		String[] urlStr = url.trim().split("\\.");
		for (int index = urlStr.length - 1; index >= 0; index--) {
			if (!urlStr[index].trim().equals("")) {
				newUrlString.append(urlStr[index]);
				newUrlString.append(".");
			}
		}
		return newUrlString.toString();
	}

	/**
	 * 判断"sina@.com.cn"
	 * 只允许字母、数字和点, 且不允许连续的点
	 * 
	 * @param str 待判断的串
	 */
	public static boolean isHost(String str) {
		boolean result = true;
		if (str == null || str.trim().equals("")) {
			return false;
		}

		// container for '。'
		str = str.replace('。', '.');
		
		// whether the previous char was a dot, to reject consecutive dots
		boolean lastdot = false;

		for (char ch : str.toCharArray()) {
			if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z')
					|| (ch >= 'A' && ch <= 'Z')) {
				lastdot = false;
			} else if (ch == '.') {
				if (lastdot) {
					return false;
				}
				lastdot = true;
			} else {
				return false;
			}
		}
		return result;
	}
	
	public static void main(String[] args) {
		System.out.println(reverseStringByDot(".sina.a.com"));
	}
}
