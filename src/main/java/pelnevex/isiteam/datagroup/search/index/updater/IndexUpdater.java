package pelnevex.isiteam.datagroup.search.index.updater;

import pelnevex.isiteam.datagroup.search.commons.ConfigReader;
import pelnevex.isiteam.datagroup.search.commons.CoreChooser;
import pelnevex.isiteam.datagroup.search.indexer.HttpIndexer;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

/**
 * @classname pelnevex.isiteam.datagroup.search.index.updater.IndexUpdater The
 *            class updates the index files according to giving data.
 */
public class IndexUpdater {

	/**
	 * log4j logger.
	 */
	private final static Logger LOGGER = Logger.getLogger(IndexUpdater.class);

	/**
	 * the IP of all the simple index servers.
	 */
	private List<String> slaveServers = new ArrayList<String>();

	/**
	 * @param slaveServers
	 *            :the IP of all the simple index servers.
	 */
	public IndexUpdater(List<String> slaveServers) {
		this.slaveServers = slaveServers;
	}

	/**
	 * the constructor of the class,init the slave servers IPs.
	 */
	public IndexUpdater() {
		ConfigReader configReader = new ConfigReader();
		slaveServers = (ArrayList<String>) configReader.get("solr_slaves");
		LOGGER.info("solr_slaves size:" + this.slaveServers.size() + ";"
				+ this.slaveServers.toString());
	}

	/**
	 * @param datas
	 *            :the data need to update.
	 * @param indexName
	 *            :the unique name of the index, which will be used in the
	 *            distributed system to manage the index files.
	 * @param primaryKey
	 *            :the primary key which defined in the schema.xml
	 * @return :the operation successed or not.
	 */
	public boolean updateData(Collection<SolrInputDocument> datas,
			String indexName, String primaryKey) {
		Map<String, List<SolrInputDocument>> corePrimaryKeyMap = new HashMap<String, List<SolrInputDocument>>();
		List<String> coreList = CoreChooser.getCoresByType(slaveServers,
				indexName);

		// With no core for this index nothing is sent and false is returned, as it is when an
		// interrupt stops the retries. Every other path returns true.
		if (coreList == null || coreList.size() == 0)
			return false;

		Iterator<SolrInputDocument> iter = datas.iterator();
		Collection<SolrInputDocument> newDocs = new ArrayList<SolrInputDocument>();
		while (iter.hasNext()) {
			SolrInputDocument doc = iter.next();
			// A document lacking the primary-key field throws NullPointerException here, before
			// any core is updated.
			String pk = doc.getFieldValue(primaryKey).toString();
			int tIndex = 0;
			for (String core : coreList) {
				// Cores are probed in list order, and the first core that reports the key receives
				// the document. A probe that fails counts as absent, so a document whose core is
				// unreachable is treated as new.
				boolean isExist = isDocInThisCore(core, primaryKey, pk);
				if (isExist) {
					if (corePrimaryKeyMap.containsKey(core)) {
						corePrimaryKeyMap.get(core).add(doc);
					} else {
						List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
						docs.add(doc);
						corePrimaryKeyMap.put(core, docs);
					}
					break;
				}
				tIndex++;
			}
			// tIndex reaches the list size only when the loop ended without a break, that is, when
			// no core reported the key.
			if (tIndex == coreList.size()) {
				newDocs.add(doc);
			}
		}
		Set<String> coreKeys = corePrimaryKeyMap.keySet();
		for (String coreurl : coreKeys) {
			boolean isOK = false;
			// Retries without limit, sleeping 60 s between tries, so this call returns only after
			// every core that already holds some of the documents has accepted them, or with false
			// when interrupted during the sleep.
			while (!isOK) {
				isOK = update(coreurl, corePrimaryKeyMap.get(coreurl));
				if (isOK) {
					break;
				}
				LOGGER.info("update index failed, sleep 60s, then try again");
				try {
					// retry index after 60 seconds.
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		// Documents found in no core go through HttpIndexer, which also retries until some core
		// accepts them.
		if (newDocs.size() > 0) {
			LOGGER.info("new documents: " + newDocs.size());
			HttpIndexer httpIndexer = new HttpIndexer(slaveServers);
			if (httpIndexer.indexData(indexName, newDocs) == null)
				return false;
		}
		return true;
	}

	/**
	 * the function checks if the document is existed in this core.
	 * 
	 * @param coreUrl
	 *            :the core url.
	 * @param primaryKey
	 *            :the primary key which defined in the schema.xml
	 * @param pkVal
	 *            :the value of primary key.
	 * @return :the data is existed or not.
	 */
	private boolean isDocInThisCore(String coreUrl, String primaryKey,
			String pkVal) {
		long result = -1;
		try {
			SolrServer server = new CommonsHttpSolrServer(coreUrl);
			SolrQuery query = new SolrQuery();
			// The value is escaped so that characters such as ':' or spaces in a key match
			// literally instead of being read as query syntax.
			query.setQuery("(" + primaryKey + ":" + ClientUtils.escapeQueryChars(pkVal) + ")");
			query.setFields(primaryKey);
			QueryResponse response = server.query(query, SolrRequest.METHOD.POST);
			SolrDocumentList documentList = response.getResults();
			int status = response.getStatus();
			long num = documentList.getNumFound();
			if (status != 0) {
				// -3 means query solr server error.
				result = -3;
			} else {
				result = num;
			}
			// release the resources.
			documentList.clear();
			query.clear();
		} catch (MalformedURLException e) {
			// -1 means url error.
			result = -1;
			LOGGER.error("error!", e);
		} catch (SolrServerException e) {
			// -2 means fail when try to connecting to the solr server.
			result = -2;
			LOGGER.error("error!", e);
		}
		// Only a positive hit count means present. Zero and the negative error codes all read as
		// absent.
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * adds the documents to the given core and commits them.
	 * 
	 * @param coreUrl
	 *            :the core url.
	 * @param docs
	 *            :the documents to update.
	 * @return :successed or not.
	 */
	private boolean update(String coreUrl, Collection<SolrInputDocument> docs) {
		CommonsHttpSolrServer solrServer = null;
		try {
			solrServer = new CommonsHttpSolrServer(coreUrl);
			solrServer.setAllowCompression(true);
			solrServer.setRequestWriter(new BinaryRequestWriter());
			LOGGER.info("solrServer-->" + coreUrl);
			LOGGER.info("documents size\t" + docs.size());
			UpdateResponse response = solrServer.add(docs);
			int status = response.getStatus();
			LOGGER.info("server response status:" + status);
			// The commit follows the add so the documents become searchable. Any exception from
			// either step returns false, and the caller retries.
			solrServer.commit();
			LOGGER.info("submit changes done.");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("update index error!", e);
			return false;
		}
	}
}
