package pelnevex.isiteam.datagroup.search.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * Escapes Solr's query syntax and whitespace, so that the term stays one field:term clause,
	 * but leaves "*" as a wildcard.
	 */
	public static String escapeSolrQueryChars(String term) {
		return ClientUtils.escapeQueryChars(term).replace("\\*", "*");
	}

	/**
	 * 按出现次数从多到少排序
	 */
	public static List<Map.Entry<String, Integer>> sort(Map<String, Integer> map) {
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				return b.getValue().compareTo(a.getValue());
			}
		});
		return list;
	}
}
