package pelnevex.isiteam.datagroup.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrInputDocument;

import pelnevex.isiteam.datagroup.search.commons.ConfigReader;

/**
 * What the tests against the servers of stubs/start.sh share.
 */
public class SearchServers {

	@SuppressWarnings("unchecked")
	public static final List<String> SLAVES = (List<String>) new ConfigReader().get("solr_slaves");

	/** An index name of this run alone. */
	public static String uniqueName(String prefix) {
		return prefix + System.nanoTime();
	}

	/** Documents of fields id, title, pubtime and site, each given as "id|title|pubtime|site". */
	public static List<SolrInputDocument> docs(String... rows) {
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		for (String row : rows) {
			String[] values = row.split("\\|");
			SolrInputDocument doc = new SolrInputDocument();
			String[] names = { "id", "title", "pubtime", "site" };
			for (int i = 0; i < values.length; i++) {
				doc.addField(names[i], values[i]);
			}
			docs.add(doc);
		}
		return docs;
	}

	public static long count(String coreUrl, String query) throws Exception {
		return new CommonsHttpSolrServer(coreUrl).query(new SolrQuery(query)).getResults().getNumFound();
	}
}
