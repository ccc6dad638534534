/*
 * Builds queries through ISISearcher and reads back the keyword string and the SolrQuery
 * parameters. Each add call appends a clause, prefixed by a space and its occurs symbol. Blank
 * terms add nothing, and escaping keeps colons and spaces inside one term.
 */
package pelnevex.isiteam.datagroup.search.searcher;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

import pelnevex.isiteam.datagroup.search.commons.FieldOccurs;
import pelnevex.isiteam.datagroup.search.commons.KeywordsCombine;
import pelnevex.isiteam.datagroup.search.commons.SortOrder;

/**
 * Query building, read back without asking a server: the slave list is empty.
 */
public class ISISearcherQueryTest {

	/**
	 * The host argument points at a port nothing listens on; no test here calls execute.
	 */
	private ISISearcher searcher = new ISISearcher("localhost:1", new ArrayList<String>(), new String[] { "news" });

	@Test
	public void keywordAndPhraseClausesCarryTheirOccurs() {
		searcher.addKeywordsQuery("title", "a b", FieldOccurs.MUST);
		searcher.addKeywordsQuery("title", "  ", FieldOccurs.MUST);
		searcher.addKeywordsQuery("title", Arrays.asList("a b", "c:d"), FieldOccurs.SHOULD);
		searcher.addKeywordsQuery(new String[] { "t", "c" }, "a", FieldOccurs.MUST_NOT);
		searcher.addPhraseQuery("t", "a b", FieldOccurs.MUST);
		searcher.addPhraseQuery(new String[] { "t", "c" }, Arrays.asList("a", "b"), FieldOccurs.SHOULD);
		// Words in one string become an AND group, and a list becomes an OR of such groups.
		// Several fields give an OR over the fields, phrase clauses quote each word, and the blank
		// "  " call adds nothing.
		assertEquals(" +title:(a AND b) (title:(a AND b) OR title:(c\\:d)) -( t:(a) OR c:(a))"
				+ " +t:(\"a\" AND \"b\") ( t:(\"a\") OR c:(\"a\") OR  t:(\"b\") OR c:(\"b\"))",
				searcher.getKeywordString());
	}

	@Test
	public void primitiveTermStaysOneClause() {
		searcher.addPrimitiveTermQuery("id", "a b:c", FieldOccurs.MUST);
		// Blank and null terms are dropped, and the rest are joined with OR; a single term stays
		// unparenthesised.
		searcher.addPrimitiveTermQuery("id", new String[] { " ", "x", null, "y z" }, FieldOccurs.MUST_NOT);
		// A list with no usable term adds no clause at all.
		searcher.addPrimitiveTermQuery("id", new String[] { null, " " }, FieldOccurs.MUST);
		assertEquals(" +id:a\\ b\\:c -id:(x OR y\\ z)", searcher.getKeywordString());
	}

	@Test
	public void siteQueriesReverseTheHostAndKeepTheWildcard() {
		// Hosts are reversed by dot without www, e.g. news.sina.com.cn becomes cn.com.sina.news.,
		// and true adds a trailing wildcard. A text that is not a host goes to site_name_string
		// instead.
		searcher.addSiteQuery("news.sina.com.cn", FieldOccurs.MUST, true);
		searcher.addSiteListQuery(new LinkedHashSet<String>(Arrays.asList("sina.com", "www.qq.com")), false);
		searcher.addSiteNameOrHostQuery("sina.com.cn", FieldOccurs.SHOULD, false);
		searcher.addSiteNameOrHostQuery("新浪 网", FieldOccurs.SHOULD, true);
		assertEquals(" +site:cn.com.sina.news.* +(site:com.sina.  OR site:com.qq.)"
				+ " site:cn.com.sina. site_name_string:*新浪\\ 网*", searcher.getKeywordString());
	}

	@Test
	public void conditionGroupJoinsItsConditions() {
		// Each condition is written after its combine word, except the first, whose word is
		// dropped; the whole group is required.
		searcher.addConditionStart();
		searcher.addQueryCondition(searcher.getQueryCondition("f", "a", false), KeywordsCombine.AND);
		searcher.addQueryCondition(searcher.getQueryCondition("g", "b c", true), KeywordsCombine.OR);
		searcher.addQueryCondition(searcher.getQueryCondition(new String[] { "h", "i" },
				new String[] { "d", "e" }, false, KeywordsCombine.AND), KeywordsCombine.AND);
		searcher.addConditionEnd();
		assertEquals(" +( (f:(a)) OR (g:(\"b\" AND \"c\")) AND ( h:(d) AND i:(e)))", searcher.getKeywordString());
		// No values give an empty condition string.
		assertEquals("", searcher.getQueryCondition(new String[] { "h" }, new String[0], false, KeywordsCombine.OR));
	}

	@Test
	public void rangeSortAndPagingGoToTheParameters() {
		// The open end of a range becomes *, and bounds that are both null or blank add no filter.
		searcher.addRangeTerms("price", "10", null);
		searcher.addRangeTerms("price", null, " ");
		// A null order sorts descending.
		searcher.addSortField("time", null);
		searcher.addSortField("id", SortOrder.asc);
		searcher.setStart(20);
		searcher.setRow(10);
		// Ranges become filter queries, so the keyword string stays empty.
		assertArrayEquals(new String[] { "+price:[10 TO *]" }, searcher.getQuery().getFilterQueries());
		assertEquals("time desc,id asc", searcher.getQuery().getSortField());
		assertEquals("20", searcher.getQuery().get("start"));
		// setStart also sets shard.start, and setRow sets shard.rows.
		assertEquals("20", searcher.getQuery().get("shard.start"));
		assertEquals("10", searcher.getQuery().get("shard.rows"));
		assertEquals("", searcher.getKeywordString());
	}
}
