package pelnevex.isiteam.datagroup.search;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrInputDocument;

import com.sun.net.httpserver.HttpServer;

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

	/**
	 * A slave on this machine whose info page lists the given cores and that fails every other
	 * request; asked gets the address of each request.
	 */
	public static String failingSlave(final List<String> asked, String... cores) throws IOException {
		StringBuilder json = new StringBuilder();
		for (String core : cores) {
			json.append(json.length() == 0 ? "[" : ",").append("{\"coreName\":\"").append(core).append("\"}");
		}
		final byte[] info = json.append("]").toString().getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			boolean isInfo = exchange.getRequestURI().getPath().endsWith("/solrinfo.jsp");
			exchange.sendResponseHeaders(isInfo ? 200 : 500, isInfo ? info.length : -1);
			exchange.getResponseBody().write(isInfo ? info : new byte[0]);
			exchange.close();
		});
		server.start();
		return "localhost:" + server.getAddress().getPort();
	}

	public static long count(String coreUrl, String query) throws Exception {
		return new CommonsHttpSolrServer(coreUrl).query(new SolrQuery(query)).getResults().getNumFound();
	}
}
