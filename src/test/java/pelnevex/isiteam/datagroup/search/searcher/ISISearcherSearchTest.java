/*
 * Indexes five documents of one index, ids 1 to 3 on the first slave and 4 and 5 on the second. It
 * then runs searches, facets and grouping through ISISearcher and compares the result rows, joined
 * into text, with the expected ids and values. A searcher is reused after reset, so each query
 * starts without the clauses, sorts and paging of the one before.
 */
package pelnevex.isiteam.datagroup.search.searcher;

import static org.junit.Assert.*;
import static pelnevex.isiteam.datagroup.search.SearchServers.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import pelnevex.isiteam.datagroup.search.commons.FieldOccurs;
import pelnevex.isiteam.datagroup.search.commons.KeywordsCombine;
import pelnevex.isiteam.datagroup.search.commons.SortOrder;
import pelnevex.isiteam.datagroup.search.indexer.HttpIndexer;

/**
 * Searches over cores of one index on both servers of stubs/start.sh.
 */
public class ISISearcherSearchTest {

	private static final String[] ID = { "id" };
	private static String[] index = { uniqueName("searcher") };

	@BeforeClass
	public static void indexOnBothServers() {
		// Rows give id, title, pubtime and reversed site; cn.com.sina. and com.qq. have two
		// documents each, cn.com.sina.news. one.
		new HttpIndexer(SLAVES.subList(0, 1)).indexData(index[0], docs("1|hello world|20120101|cn.com.sina.",
				"2|hello solr|20120102|cn.com.sina.", "3|good morning|20120103|com.qq."));
		new HttpIndexer(SLAVES.subList(1, 2)).indexData(index[0],
				docs("4|hello again|20120104|com.qq.", "5|world news|20120105|cn.com.sina.news."));
	}

	@Test
	public void searchesTheShardsOfBothServers() {
		// With no server given, the searcher reaches the cores on both slaves, as hits 1, 2 and 4
		// show.
		ISISearcher searcher = new ISISearcher(index);
		searcher.addKeywordsQuery("title", "hello", FieldOccurs.MUST);
		searcher.addSortField("pubtime", SortOrder.desc);
		searcher.execute(new String[] { "id", "title" });
		assertEquals("4 hello again,2 hello solr,1 hello world", joined(searcher.getResults(), 0, 1));
		// The total counts all hits, not only the rows returned.
		assertEquals(3, searcher.getTotal());

		searcher.reset();
		// The range keeps ids 2, 3 and 4; start 1 and row 1 skip the earliest and return id 3,
		// while the total stays 3.
		searcher.addRangeTerms("pubtime", "20120102", "20120104");
		searcher.addSortField("pubtime", SortOrder.asc);
		searcher.setStart(1);
		searcher.setRow(1);
		searcher.setMatchAllQuery();
		searcher.execute(ID);
		assertEquals("3", joined(searcher.getResults(), 0));
		assertEquals(3, searcher.getTotal());

		searcher.reset();
		searcher.addKeywordsQuery("title", "absent", FieldOccurs.MUST);
		searcher.execute(ID);
		// A query without hits gives an empty list and a total of 0.
		assertTrue(searcher.getResults().isEmpty());
		assertEquals(0, searcher.getTotal());
	}

	@Test
	public void siteAndConditionQueriesMatchOnTheServers() {
		ISISearcher searcher = new ISISearcher(SLAVES.get(0), SLAVES, index);
		// The prefix cn.com.sina.* matches ids 1, 2 and 5, and excluding id 5 leaves 1 and 2.
		searcher.addSiteQuery("www.sina.com.cn", FieldOccurs.MUST, true);
		searcher.addPrimitiveTermQuery("id", "5", FieldOccurs.MUST_NOT);
		searcher.addSortField("id", SortOrder.asc);
		searcher.execute(ID);
		assertEquals("1,2", joined(searcher.getResults(), 0));

		searcher.reset();
		searcher.addConditionStart();
		// The required group matches id 3 by the phrase and id 5 by news; the optional world
		// clause cannot add id 1, which fails the group.
		searcher.addQueryCondition(searcher.getQueryCondition("title", "good morning", true), KeywordsCombine.AND);
		searcher.addQueryCondition(searcher.getQueryCondition("title", "news", false), KeywordsCombine.OR);
		searcher.addConditionEnd();
		searcher.addPhraseQuery("title", "world", FieldOccurs.SHOULD);
		searcher.addSortField("id", SortOrder.desc);
		searcher.execute(ID);
		assertEquals("5,3", joined(searcher.getResults(), 0));
	}

	@Test
	public void aServersOwnCoreSearchesOnlyThatServer() {
		// Given only the second slave's address, the search stays on its cores: ids 4 and 5.
		ISISearcher searcher = new ISISearcher(SLAVES.get(1), index);
		searcher.setMatchAllQuery();
		searcher.addSortField("id", SortOrder.asc);
		searcher.execute(ID);
		assertEquals("4,5", joined(searcher.getResults(), 0));
	}

	@Test
	public void facetsCountAndOrderAsAsked() {
		ISISearcher searcher = new ISISearcher(index);
		searcher.setMatchAllQuery();
		// A limit of 0 returns every value, highest count first; the tie of 2 comes out
		// alphabetically here.
		assertEquals("cn.com.sina. 2,com.qq. 2,cn.com.sina.news. 1",
				joined(searcher.facetCountQueryOrderByCount("site", 0), 0, 1));
		searcher.reset();
		searcher.setMatchAllQuery();
		// The enum variant with limit 2 returns the top two by count.
		assertEquals("cn.com.sina. 2,com.qq. 2", joined(searcher.facetCountQueryOrderByCountInEnum("site", 2), 0, 1));
		searcher.reset();
		searcher.addKeywordsQuery("title", "hello", FieldOccurs.MUST);
		// Counts cover only the hits: hello matches ids 1 and 2 on sina and 4 on qq; -1 returns
		// all values.
		assertEquals("cn.com.sina. 2,com.qq. 1", joined(searcher.facetCountQueryOrderByAlphabet("site", -1), 0, 1));
		searcher.reset();
		searcher.setMatchAllQuery();
		assertEquals("cn.com.sina. 2,cn.com.sina.news. 1",
				joined(searcher.facetCountQueryOrderByAlphabetInEnum("site", 2), 0, 1));
		searcher.reset();
		searcher.setMatchAllQuery();
		// The map form maps each value to its count, and the enum variant must give an equal map.
		Map<String, Long> map = searcher.facetCountQueryOrderByAlphabetMap("site", 0);
		assertEquals(3, map.size());
		assertEquals(Long.valueOf(2), map.get("com.qq."));
		searcher.reset();
		searcher.setMatchAllQuery();
		assertEquals(map, searcher.facetCountQueryOrderByAlphabetMapInEnum("site", 0));

		String[] fields = { "site", "pubtime" };
		searcher.reset();
		searcher.addKeywordsQuery("title", "world", FieldOccurs.MUST);
		// World hits are ids 1 and 5, so every value counts 1, and a limit of 1 keeps the
		// alphabetically first of each field.
		Map<String, List<String[]>> byCount = searcher.facetCountQueryOrderByCount(fields, 1);
		assertEquals("cn.com.sina. 1", joined(byCount.get("site"), 0, 1));
		assertEquals("20120101 1", joined(byCount.get("pubtime"), 0, 1));
		searcher.reset();
		searcher.addKeywordsQuery("title", "world", FieldOccurs.MUST);
		// Alphabetical with limit 0 gives both days of the world hits.
		assertEquals("20120101 1,20120105 1", joined(searcher.facetCountQueryOrderByAlphabet(fields, 0).get("pubtime"), 0, 1));
	}

	@Test
	public void groupingGivesOneResultPerGroupWithItsCount() {
		ISISearcher searcher = new ISISearcher(index);
		searcher.setMatchAllQuery();
		searcher.addSortField("id", SortOrder.asc);
		List<String[]> groups = new ArrayList<String[]>();
		// Each row holds the group value, the group's full count, and the id of its first document
		// by ascending id.
		for (SolrGroupResult group : searcher.groupQuery("site", 1, ID)) {
			groups.add(new String[] { group.getGroupValue(), group.getNumfound() + "", group.getResults()[0] });
		}
		// Groups appear in the order of their first documents: ids 1, 3 and 5.
		assertEquals("cn.com.sina. 2 1,com.qq. 2 3,cn.com.sina.news. 1 5", joined(groups, 0, 1, 2));

		searcher.reset();
		searcher.setMatchAllQuery();
		searcher.addSortField("id", SortOrder.asc);
		List<SolrGroupResult> two = searcher.groupQuery("site", 2, new String[] { "id", "content" });
		// A group's results are flat, with the fields of each document in turn; content, absent
		// here, reads as "". com.qq. holds ids 3 and 4.
		assertArrayEquals(new String[] { "3", "", "4", "" }, two.get(1).getResults());
	}

	@Test
	public void aRejectedQueryFailsAndLeavesNoResponse() {
		ISISearcher searcher = new ISISearcher(index);
		searcher.setMatchAllQuery();
		searcher.execute(ID);
		// An unclosed group makes the server reject the query, so execute throws and getResults
		// gives null, not the earlier rows.
		searcher.addConditionStart();
		try {
			searcher.execute(ID);
			fail();
		} catch (RuntimeException e) {
			assertNull(searcher.getResults());
		}
	}

	/** The given columns of each row, joined by spaces, the rows by commas. */
	private static String joined(List<String[]> rows, int... columns) {
		// An empty row list gives "".
		StringBuilder sb = new StringBuilder();
		for (String[] row : rows) {
			sb.append(sb.length() == 0 ? "" : ",");
			for (int i = 0; i < columns.length; i++) {
				sb.append(i == 0 ? "" : " ").append(row[columns[i]]);
			}
		}
		return sb.toString();
	}
}
