/*
 * Checks ISISearcher's IK-based word splitting of mixed Chinese and English text. analysis returns
 * the distinct words. extractKeywords ranks them by how often they occur, cuts the list to a limit
 * and can skip words below a minimum length.
 */
package pelnevex.isiteam.datagroup.search.searcher;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ISISearcherAnalysisTest {

	private static final String TEXT = "北京欢迎你 北京 Hello hello world 上海 北京";

	@Test
	public void analysisSplitsChineseAndEnglishOnEveryCall() {
		// Runs twice so that a second call on the shared analyzer must split the text as well.
		for (int i = 0; i < 2; i++) {
			Set<String> words = ISISearcher.analysis(TEXT);
			assertTrue(words.toString(), words.containsAll(Arrays.asList("北京", "上海", "hello", "world")));
		}
	}

	@Test
	public void extractKeywordsPutsTheMostFrequentFirst() {
		// 北京 occurs three times and hello twice, so a limit of 2 gives these two; -1 gives every
		// distinct word.
		assertEquals(Arrays.asList("北京", "hello"), ISISearcher.extractKeywords(TEXT, 2));
		List<String> all = ISISearcher.extractKeywords(TEXT, -1);
		assertEquals("北京", all.get(0));
		assertEquals(ISISearcher.analysis(TEXT).size(), all.size());
	}

	@Test
	public void extractKeywordsSkipsShortWords() {
		// A minimum length of 5 keeps only hello and world; with 2, the top word is 北京 with its
		// count of 3.
		assertEquals(Arrays.asList("hello", "world"), ISISearcher.extractKeywords(TEXT, 10, 5));
		List<Map.Entry<String, Integer>> counted = ISISearcher.extractKeywordsWith(TEXT, 1, 2);
		assertEquals(1, counted.size());
		assertEquals("北京", counted.get(0).getKey());
		assertEquals(Integer.valueOf(3), counted.get(0).getValue());
	}
}
