/*
 * Builds three documents with ids example-0 to example-2 and a title each, and indexes them under
 * the index name "example". It prints the core URL that indexData returns. It then searches that
 * index for titles containing "hello", sorted by id ascending, and prints the total and the id and
 * title of each hit.
 */
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.SolrInputDocument;

import pelnevex.isiteam.datagroup.search.commons.FieldOccurs;
import pelnevex.isiteam.datagroup.search.commons.SortOrder;
import pelnevex.isiteam.datagroup.search.indexer.HttpIndexer;
import pelnevex.isiteam.datagroup.search.searcher.ISISearcher;

/**
 * Indexes a few news documents, then searches them; the servers come from Redis.
 */
public class IndexAndSearch {

	public static void main(String[] args) {
		String[] titles = { "Hello search", "Solr says hello", "Nothing to see" };
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		for (int i = 0; i < titles.length; i++) {
			SolrInputDocument doc = new SolrInputDocument();
			doc.addField("id", "example-" + i);
			doc.addField("title", titles[i]);
			docs.add(doc);
		}
		System.out.println("indexed into " + new HttpIndexer().indexData("example", docs));

		ISISearcher searcher = new ISISearcher(new String[] { "example" });
		searcher.addKeywordsQuery("title", "hello", FieldOccurs.MUST);
		searcher.addSortField("id", SortOrder.asc);
		// execute takes the fields to return, and each result row holds their values in that
		// order, so doc[0] is the id and doc[1] the title.
		searcher.execute(new String[] { "id", "title" });
		System.out.println("found " + searcher.getTotal());
		for (String[] doc : searcher.getResults()) {
			System.out.println(doc[0] + "\t" + doc[1]);
		}
	}
}
