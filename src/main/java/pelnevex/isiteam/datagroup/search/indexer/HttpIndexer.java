package pelnevex.isiteam.datagroup.search.indexer;

import pelnevex.isiteam.datagroup.search.commons.ConfigReader;
import pelnevex.isiteam.datagroup.search.commons.CoreInfoHandler;
import pelnevex.isiteam.datagroup.search.commons.Status;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;

/**
 * @classname pelnevex.isiteam.datagroup.search.indexer.HttpIndexer The class for
 *            indexing the data as binary package via HTTP protocol.
 */
public class HttpIndexer {

	/**
	 * the ips of solr slave machines.
	 */
	private List<String> slaveServers = new ArrayList<String>();

	/**
	 * the max index size , after exceed this size ,it will call for a new
	 * core
	 */
	private long maxIndexSize = 1024 * 1024 * 1024;

	/**
	 * log for this class.
	 */
	private final static Logger LOGGER = Logger.getLogger(HttpIndexer.class);

	/**
	 * @param maxIndexSize
	 *            in MB
	 */
	public void setMaxIndexSize(long maxIndexSize) {
		// The argument is in megabytes, so 512 becomes 536870912 bytes.
		this.maxIndexSize = maxIndexSize * 1024 * 1024;
	}

	/**
	 * @param slaveServers
	 *            :the ips of solr slave machines.
	 */
	public HttpIndexer(List<String> slaveServers) {
		this.slaveServers = slaveServers;
	}

	/**
	 * the constructor of the class.
	 */
	public HttpIndexer() {
		ConfigReader configReader = new ConfigReader();
		slaveServers = (ArrayList<String>) configReader.get("solr_slaves");
		LOGGER.info("solr_slaves size:" + this.slaveServers.size() + ";"
				+ this.slaveServers.toString());
	}

	/**
	 * @param indexName
	 *            the unique name of the index, which will be used in the
	 *            distributed system to manage the index files.
	 * @param docs
	 *            :the collection of the documents.
	 * @return the core information.
	 */
	public String indexData(String indexName, Collection<SolrInputDocument> docs) {
		String core = null;
		boolean isOK = false;
		// Loops until some core accepts the documents, with no limit on attempts, and returns null
		// when interrupted. Each pass picks a fresh random server, so a retry may land on another
		// server or on a newly created core.
		while (!isOK) {
			core = getCoreToIndexByRandomServer(indexName);
			if (core == null) {
				try {
					// try to get core-information again after 60 seconds.
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
				continue;
			}
			isOK = index(core, docs);
			if (isOK) {
				break;
			}
			LOGGER.info("index data failed, sleep 60s, then try again");
			try {
				// retry index after 60 seconds.
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return core;
	}

	/**
	 * Adds the documents as a compressed binary request and commits. A malformed URL or any
	 * exception returns false, so indexData retries.
	 */
	private boolean index(String coreUrl, Collection<SolrInputDocument> docs) {
		CommonsHttpSolrServer solrServer = null;
		try {
			solrServer = new CommonsHttpSolrServer(coreUrl);
			solrServer.setAllowCompression(true);
			solrServer.setRequestWriter(new BinaryRequestWriter());
		} catch (MalformedURLException e) {
			LOGGER.error("get solrServer error!", e);
		}
		LOGGER.info("solrServer-->" + coreUrl);
		if (solrServer != null) {
			try {
				LOGGER.info("documents size\t" + docs.size());
				UpdateResponse response = solrServer.add(docs);
				int status = response.getStatus();
				LOGGER.info("server response status:" + status);
				solrServer.commit();
				LOGGER.info("submit documents done");
			} catch (Exception e) {
				LOGGER.info("index error!", e);
				return false;
			} finally {
				solrServer.getHttpClient().getHttpConnectionManager().closeIdleConnections(0);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * @param indexName
	 *            the unique name of the index, which will be used in the
	 *            distributed system to manage the index files.
	 * @param docs
	 *            :the collection of the documents.
	 * @return the core information.
	 */
	public String indexObject(String indexName, Collection<Object> docs) {
		String core = null;
		boolean isOK = false;
		while (!isOK) {
			core = getCoreToIndexByRandomServer(indexName);
			if (core == null) {
				try {
					// try to get core-information again after 60 seconds.
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
				continue;
			}
			isOK = indexCollection(core, docs);
			if (isOK) {
				break;
			}
			LOGGER.info("index data failed, sleep 60s, then try again");
			try {
				// retry index after 60 seconds.
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return core;
	}

	/**
	 * @param coreUrl
	 *            :the server and core's url.
	 * @param data
	 *            :collection of documents.
	 * @return successed or not.
	 */
	private boolean indexCollection(String coreUrl, Collection<Object> data) {
		CommonsHttpSolrServer solrServer = null;
		try {
			solrServer = new CommonsHttpSolrServer(coreUrl);
			solrServer.setAllowCompression(true);
			solrServer.setRequestWriter(new BinaryRequestWriter());
		} catch (MalformedURLException e) {
			LOGGER.error("get solrServer error!", e);
		}
		LOGGER.info("solrServer-->" + coreUrl);
		if (solrServer != null) {
			try {
				LOGGER.info("documents size\t" + data.size());
				LOGGER.info("submit documents");
				// addBeans maps each object through SolrJ's @Field annotations. Any failure in the
				// add or the commit ends in false.
				UpdateResponse response = solrServer.addBeans(data);
				LOGGER.info("submit documents done");
				int status = response.getStatus();
				LOGGER.info("server response status:" + status);
				LOGGER.info("submit changes.");
				solrServer.commit();
				LOGGER.info("submit changes done.");
				LOGGER.info("index data done.");
				return true;
			} catch (SolrServerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				solrServer.getHttpClient().getHttpConnectionManager().closeIdleConnections(0);
			}

		}
		return false;
	}

	/**
	 * picks a random slave server and returns the url of the core to index
	 * into, creating a new core when needed.
	 * 
	 * @param indexName
	 *            :the name of the index.
	 * @return the core url, or null on failure.
	 */
	private String getCoreToIndexByRandomServer(String indexName) {
		if (slaveServers == null || slaveServers.size() == 0) {
			LOGGER.error("slave servers can't be null ");
			return null;
		}
		// get a server IP Address randomly.
		int random = (int) (Math.random() * slaveServers.size());
		String server = slaveServers.get(random);
		String infoUri = "http://" + server + "/solr/commons/solrinfo.jsp";
		// get all the core information of this server.
		CoreInfoHandler handler = new CoreInfoHandler();
		List<Status> status = handler.getStatus(infoUri);
		if (status == null) {
			return null;
		}
		// select the right node of the server according the giving index
		// name.
		List<Status> preSelectCores = new LinkedList<Status>();
		for (Status s : status)
			if (s.getCoreName().startsWith(indexName + "$")) {
				preSelectCores.add(s);
			}
		if (preSelectCores.size() == 0) {
			// no suitable node, add a new core of this kind of index.
			String core = createNewCore(indexName, "1", server);
			if (core == null) {
				LOGGER.error("create core failed == > http://" + server + "/solr/"
						+ indexName + "/1");
			}
			return core;
		} else {
			// get the newly core of this kind of index.
			Status lastCore = findLastCore(preSelectCores);
			// get the file size of this core.
			long length = lastCore.getFileLength();
			// The block with the highest number is filled until its file length reaches
			// maxIndexSize, and a new block is opened at or above the limit. With the default of 1
			// GiB, a core at 1073741824 bytes gets a successor.
			if (length < maxIndexSize) {
				// the size satisfied the index requirement,then index data
				// to this node.
				String coreUrl = "http://" + server + "/solr/" + lastCore.getCoreName();
				return coreUrl;
			} else {
				String newCore = null;
				// cannot find a suitable node,then create a new core and
				// index the previous failed data into it.
				// generate a new core address including data path.
				String[] split = lastCore.getCoreName().split("\\$");
				if (split != null && split.length == 2) {
					int currentNum = Integer.parseInt(split[1]);
					// create core for path prefix/[block_id+1]
					int newNum = currentNum + 1;
					String prefix = split[0];
					newCore = createNewCore(prefix, newNum + "", server);
				}
				if (newCore != null) {
					LOGGER.debug("add new core sucessed,put it to random list->" + newCore);
					return newCore;
				} else {
					LOGGER.error("create new core failed! url =>http://" + server + "/solr/");
					return null;
				}
			}
		}
	}

	/**
	 * @param statusList
	 *            :a status list of the cores.
	 * @return :the last core.
	 */
	private Status findLastCore(List<Status> statusList) {
		if (statusList == null || statusList.size() == 0) {
			return null;
		}
		Map<Integer, Status> numStatusMap = new HashMap<Integer, Status>();
		// Starts at Integer.MIN_VALUE so that any parsed block number replaces it. If no name
		// splits into exactly two parts, the lookup returns null. With duplicate numbers the later
		// core wins.
		int maxNum = Integer.MIN_VALUE;
		for (Status s : statusList) {
			String coreName = s.getCoreName();
			String[] split = coreName.split("\\$");
			if (split != null && split.length == 2) {
				int num = Integer.parseInt(split[1]);
				numStatusMap.put(num, s);
				maxNum = Math.max(maxNum, num);
			}
		}
		return numStatusMap.get(maxNum);
	}

	/**
	 * @param indexName
	 *            : the name of the index.
	 * @param blockId
	 *            :the block id
	 * @param server
	 *            :the server address.
	 * @return the url of the core.
	 */
	private String createNewCore(String indexName, String blockId, String server) {
		// The core name uses "$" and the data path uses "/", so ("news","2") gives news$2 stored
		// under news/2.
		String coreName = indexName + "$" + blockId;
		String path = indexName + "/" + blockId;
		try {
			// Only the data path is percent-encoded before it goes into the query string.
			String encodePath = URIUtil.encodePath(path);
			String parameters = "corename=" + coreName + "&datapath=" + encodePath;
			String actionUrl = "http://" + server
					+ "/solr/commons/doAddCoreSilent.jsp?" + parameters;
			boolean success = addNewCore(actionUrl);
			if (!success) {
				return null;
			}
			String coreUrl = "http://" + server + "/solr/" + coreName;
			return coreUrl;
		} catch (URIException e) {
			LOGGER.error("create new core error!", e);
			return null;
		}
	}

	/**
	 * requests the server to add a new core.
	 * 
	 * @param coreUrl
	 *            :the url of the add-core action.
	 * @return true if the server answered "success".
	 */
	private boolean addNewCore(String coreUrl) {
		HttpClientParams params = new HttpClientParams();
		params.setContentCharset("utf-8");
		HttpClient client = new HttpClient(params);
		HttpMethod method = new GetMethod(coreUrl);
		String responseBodyAsString = null;
		try {
			client.executeMethod(method);
			responseBodyAsString = method.getResponseBodyAsString();
			// Only a body that is exactly "success" after trimming counts. Any other reply, error
			// pages included, returns false.
			if (!responseBodyAsString.trim().equals("success")) {
				return false;
			}
		} catch (HttpException e) {
			LOGGER.error("add new core error!", e);
			return false;
		} catch (IOException e) {
			LOGGER.error("add new core error!", e);
			return false;
		} finally {
			// A new HttpClient is built per call, so the connection is released and idle ones are
			// closed at once rather than left open.
			method.releaseConnection();
			client.getHttpConnectionManager().closeIdleConnections(0);
		}
		return true;
	}
}
