/*
 * Deletes documents from, optimizes and unloads the Solr cores that make up an index across a list
 * of slave servers. Cores are found by asking each slave's solrinfo.jsp page through
 * CoreInfoHandler; the cores of index "news" are those named "news$...". The slave list comes from
 * the constructor or from the "solr_slaves" entry of ConfigReader. Every public method rereads the
 * slaves' core lists on each call, so cores added later are picked up. Document deletes commit on
 * each core in turn with a 100 ms pause, and unloads go through the core admin API at each slave's
 * /solr/ root.
 */
package pelnevex.isiteam.datagroup.search.index.deleter;

import pelnevex.isiteam.datagroup.search.commons.ConfigReader;
import pelnevex.isiteam.datagroup.search.commons.CoreInfoHandler;
import pelnevex.isiteam.datagroup.search.commons.Status;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;

/**
 * 索引删除类，支持删除指定索引名下的索引
 * 
 */
public class IndexDeleter{
   
    private static final Logger LOGGER = Logger.getLogger(IndexDeleter.class);
    /**
     * Holds host:port entries such as "host1:8983"; the list-taking constructor stores the
     * caller's list itself.
     */
    private List<String> slaveServers = new ArrayList<String>();

    public IndexDeleter(List<String> slaveServers) {
        this.slaveServers = slaveServers;
    }

    @SuppressWarnings("unchecked")
    public IndexDeleter() {
        // Queries Redis during construction, including ConfigReader's retries; the cast holds
        // because ConfigReader stores an ArrayList under this key.
        ConfigReader  configReader = new ConfigReader(); 
        slaveServers=(ArrayList<String>) configReader.get("solr_slaves");
        LOGGER.info("solr_slaves size:"+slaveServers.size());
    }

    /**
     * 按照指定索引名与一个id，删除索引
     * @param indexName 指定索引名
     * @param id  
     * @return true表示删除操作成功，false表示删除操作失败
     */
    public boolean deleteById(String indexName,String id) {
        // Null comes back only for a null or empty index name. An index with no cores yields an
        // empty list, so the loop is skipped and true is returned.
        List<String> cores = getAllCores(indexName);
        if(cores == null) {
            LOGGER.error("get prefix : " + indexName+"  cores error!  not core  found");
            return false;
        }
		LOGGER.info("start to delete index, key="+id);
		// Each core is deleted and committed on its own. A failure is logged and the loop goes on,
		// and false is returned once any core failed.
		boolean success = true;
		for(String core : cores){
			try {
				SolrServer server = new CommonsHttpSolrServer(core);
				UpdateResponse rsp = server.deleteById(id);
				server.commit();
				LOGGER.info("delete status : " + rsp.getStatus());
				server = null;
				rsp = null;
				// The pause sits inside the try, so an interrupt here marks the core failed even
				// though its delete was already committed.
				Thread.sleep(100);
			} catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("delete index error on " + core+";key="+id);
                success = false;
			}
		}
        LOGGER.info("delete index finish!key="+id);
        return success;
    }
    
    /**
     * 按照指定索引名与一个id列表，删除索引
     * @param indexName 指定索引名
     * @param idList  
     * @return true表示删除操作成功，false表示删除操作失败
     */
    public boolean deleteById(String indexName,List<String> idList) {
    	// As in the single-id variant, null comes only from an empty name, and an index with no
    	// matching cores returns true.
    	List<String> cores = getAllCores(indexName);
        if(cores == null) {
            LOGGER.error("get prefix : " + indexName+"  cores error!  not core  found");
            return false;
        }
		// idList must be non-null, because its text is logged before any request.
		LOGGER.info("start to delete index, key="+idList.toString());
		boolean success = true;
		for(String core : cores){
			try {
				SolrServer server = new CommonsHttpSolrServer(core);
				// The whole id list goes to each core in one request, followed by one commit.
				UpdateResponse rsp = server.deleteById(idList);
				server.commit();
				LOGGER.info("delete status : " + rsp.getStatus());
				server = null;
				rsp = null;
				Thread.sleep(100);
			} catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("delete index error on " + core+";key="+idList.toString());
                success = false;
            }
        }
        LOGGER.info("delete index finish!key="+idList.toString());
        return success;
    }
    
    /**
     * 按照指定索引名,根据时间字段，删除创建于指定时间的索引
     * @param indexName 指定索引名
     * @param fieldName 用于区分不同索引时间的字段名
     * @param time  
     * @return  true表示删除操作成功，false表示删除操作失败
     */
    public boolean deleteByDateOnParticularTime(String indexName,String fieldName,String time) {
        List<String> cores = getAllCores(indexName);
        if(cores == null) {
            LOGGER.error("get prefix : " + indexName+"  cores error!  not core  found");
            return false;
        }
        // With fieldName "ts" and time "500", the query is "ts:500". The value is inserted without
        // escaping, so it must already be valid query syntax.
        String query = fieldName+":"+time;
		LOGGER.info("start to delete index, query="+query);
		boolean success = true;
		for(String core : cores){
			try {
				SolrServer server = new CommonsHttpSolrServer(core);
				// Delete-by-query removes every matching document, and the same query runs on
				// every core of the index.
				UpdateResponse rsp = server.deleteByQuery(query);
				server.commit();
				LOGGER.info("delete status : " + rsp.getStatus());
				server = null;
				rsp = null;
				Thread.sleep(100);
			} catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("delete index error on " + core+";query="+query);
                success = false;
            }
        }
        LOGGER.info("delete index finish!query="+query);
        return success;
    }
    
    /**
     * 按照指定索引名,根据时间字段，删除索引创建于给定时间之前的
     * @param indexName 指定索引名
     * @param fieldName 用于区分不同索引时间的字段名
     * @param time  
     * @return true表示删除操作成功，false表示删除操作失败
     */
    public boolean deleteByDateBeforeParticularTime(String indexName,String fieldName,String time) {
        List<String> cores = getAllCores(indexName);
        if(cores == null) {
            LOGGER.error("get prefix : " + indexName+"  cores error!  not core  found");
            return false;
        }
        // For "ts" and "500" this gives "ts:[* TO 500]", an inclusive range with an open lower
        // end, so documents at exactly the given time are deleted too.
        String query = fieldName+":"+"[* TO "+time+"]";
		LOGGER.info("start to delete index, query="+query);
		boolean success = true;
		for(String core : cores){
			try {
				SolrServer server = new CommonsHttpSolrServer(core);
				UpdateResponse rsp = server.deleteByQuery(query);
				server.commit();
				LOGGER.info("delete status : " + rsp.getStatus());
				server = null;
				rsp = null;
				Thread.sleep(100);
			} catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("delete index error on " + core+";query="+query);
                success = false;
            }
        }
        LOGGER.info("delete index finish!query="+query);
		return success;
    }
    
    /**
     * 按照指定索引名,根据时间字段，删除创建于给定时间范围之间的索引
     * @param indexName 指定索引名
     * @param fieldName 用于区分不同索引时间的字段名
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @return true表示删除操作成功，false表示删除操作失败
     */
    public boolean deleteByDateInRange(String indexName,String fieldName,String startTime,String endTime) {
    	List<String> cores = getAllCores(indexName);
        if(cores == null) {
            LOGGER.error("get prefix : " + indexName+"  cores error!  not core  found");
            return false;
        }
        // For "ts", "100" and "500" this gives "ts:[100 TO 500]", and both ends are inclusive.
        String query = fieldName+":"+"["+startTime+" TO "+endTime+"]";
		LOGGER.info("start to delete index, query="+query);
		boolean success = true;
		for(String core : cores){
			try {
				SolrServer server = new CommonsHttpSolrServer(core);
				UpdateResponse rsp = server.deleteByQuery(query);
				server.commit();
				LOGGER.info("delete status : " + rsp.getStatus());
				server = null;
				rsp = null;
				Thread.sleep(100);
			} catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("delete index error on " + core+";query="+query);
                success = false;
            }
        }
        LOGGER.info("delete index finish!query="+query);
		return success;
    }
    
    /**
     * 卸载指定索引下包含索引数据量低于某个阈值的core
     * @return  true表示删除操作成功，false表示删除操作失败
     */
    public boolean unloadEmptyCore(String indexName){
        // Starts true and turns false on any failed unload; a slave with nothing to unload, or one
        // whose status page cannot be read, leaves it unchanged.
        boolean success = true;
        for(String slave:slaveServers){
            LOGGER.info("unload empty cores in "+slave);
            // Works with names, not URLs, because the core admin request addresses cores by name
            // on the slave's /solr/ root.
            List<String> coreList=getEmptyCoreNameInSlave(slave,indexName);
            LOGGER.info("empty cores size of "+indexName+": "+coreList.size());
            if(coreList.size()>0){
                try{
                    String serverUrl= "http://" + slave + "/solr/";
                    SolrServer solrserver = new CommonsHttpSolrServer(serverUrl);
                    for(String core:coreList){
                        LOGGER.info("unload core:"+core);
                        try{
                            // false keeps the index files on disk; only the core is removed from
                            // the server.
                            CoreAdminRequest.unloadCore(core, false, solrserver);
                        }catch(Exception e){
                            // Catching per core lets the remaining cores of this slave still be
                            // unloaded.
                            LOGGER.error("unload core error!",e);
                            success = false;
                        }
                    }
                }catch(Exception e){
                    // Catches failures building the admin client for this slave; the next slave is
                    // still processed.
                    LOGGER.error("unload core error!",e);
                    success = false;
                }
            }
        }
        return success;
    }
    
    
    /**
     * 卸载指定索引下所有的core,并决定是否删除数据
     * @return  true表示删除操作成功，false表示删除操作失败
     */
    public boolean unloadIndex(String indexName,boolean isDeleteData){
        boolean success = true;
    	for(String slave:slaveServers){
            LOGGER.info("unload cores in "+slave);
        	// Takes every core named "<index>$...", whatever its size, unlike unloadEmptyCore.
        	List<String> coreList=getAllCoreNameInSalve(slave,indexName);
            LOGGER.info("cores size of "+indexName+": "+coreList.size());
        	if(coreList.size()>0){
                try{
                    String serverUrl= "http://" + slave + "/solr/";
                    SolrServer solrserver = new CommonsHttpSolrServer(serverUrl);
                    for(String core:coreList){
                        LOGGER.info("unload core:"+core);
                        try{
                            // isDeleteData is passed as the unload's delete-index flag: true also
                            // removes the core's index files, false leaves them on disk.
                            CoreAdminRequest.unloadCore(core, isDeleteData, solrserver);
                        }catch(Exception e){
                            LOGGER.error("unload core error!",e);
                            success = false;
                        }
                    }
                }catch(Exception e){
                    LOGGER.error("unload core error!",e);
                    success = false;
                }
        	}
        }
    	return success;
    }

    /**
     * 合并给定的索引
     * @param indexName 指定索引名
     */
    public void optimize(String indexName) {
        // Failures are only logged and nothing is returned, so callers cannot tell whether any
        // core was optimized.
        List<String> cores = getAllCores(indexName);
        if(cores == null) {
            LOGGER
                    .error("get prefix : " + indexName+"  cores error!  There is not any core!");
            return;
        }
		LOGGER.info("start to optimize index ="+ indexName);
		for(String core : cores){
			try {
				SolrServer server = new CommonsHttpSolrServer(core);
				// Optimize merges the core's segments; no separate commit is sent.
				UpdateResponse rsp = server.optimize();
				LOGGER.info("optimize status : " + rsp.getStatus());
				server = null;
				Thread.sleep(100);
			} catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("optimize index error on " + core+";indexName="+ indexName);
			}
        }
		LOGGER.info("end to optimize index ="+ indexName);

    }

    /**
     * 合并所有的索引，不指定indexName，合并从服务器上关联的所有索引，建议慎用此方法
     */
    public void optimizeAll() {
        // Takes every core on every slave regardless of index, so it may optimize many cores one
        // after another.
        List<String> cores = getAllCores(); //获取所有core
        if(cores == null) {
            LOGGER.error("There is not any core");
            return;
        }
		LOGGER.info("start to optimize!");
		for(String core : cores){
			try {
				SolrServer server = new CommonsHttpSolrServer(core);
				UpdateResponse rsp = server.optimize();
				LOGGER.info("optimize status : " + rsp.getStatus()+ "core="+core);
				server = null;
				Thread.sleep(100);
			} catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("optimize index error on " + core);
            }
        }
		LOGGER.info("end to optimize!");

    }

    /**
     * 获取该从服务器关联的所有索引core的URl
     * @return List<String>，存储所有索引core的URL
     */
    private List<String> getAllCores() {
        // Never null; a slave whose page cannot be read simply adds no URLs.
        List<String> coreUlrList = new LinkedList<String>();

        for (String server : slaveServers) {
            String infoUri = "http://" + server + "/solr/commons/solrinfo.jsp";
            CoreInfoHandler handler = new CoreInfoHandler();
            List<Status> status = handler.getStatus(infoUri);
            for (Status s : status) {
            	String coreName = s.getCoreName();
                String coreUrl = "http://" + server + "/solr/" + coreName;
                coreUlrList.add(coreUrl);
            }
        }
        return coreUlrList;
    }

   
    /**
     * 获取该从服务器的某个索引下所有core的URL
     * @param corePrefix 指定索引名
     * @return List<String>,存储指定索引下所有core的URL
     */
    private List<String> getAllCores(String corePrefix) {
        // Callers read null as an invalid name; an empty list means the name is valid but no core
        // matched.
        if (corePrefix == null || "".equals(corePrefix))
            return null;
        List<String> coreUlrList = new LinkedList<String>();

        for (String server : slaveServers) {
            String infoUri = "http://" + server + "/solr/commons/solrinfo.jsp";
            CoreInfoHandler handler = new CoreInfoHandler();
            List<Status> status = handler.getStatus(infoUri);
            for (Status s : status) {
            	String coreName = s.getCoreName();
                // The "$" keeps index "news" from matching cores of "newsfeed".
                if (s.getCoreName().startsWith(corePrefix + "$")) {
	                    String coreUrl = "http://" + server + "/solr/" + coreName;
	                    coreUlrList.add(coreUrl);
                }
            }
        }
        return coreUlrList;
    }
    /**
     * 获取从服务器上指定索引下文件长度小于100的core名（仅当该索引下core数大于1时）
     * @param slaveUrl 从服务器URl
     * @param indexName 指定索引名
     * @return List<String>,存储指定索引下空core的名称
     */
    private List<String> getEmptyCoreNameInSlave(String slaveUrl,String indexName) {
        // Only this slave is asked, so the core-count rule below is applied per slave.
        List<Status> coreStatusList=new LinkedList<Status>();
        List<String> emptyCoreNames = new LinkedList<String>();
        String infoUri = "http://" + slaveUrl + "/solr/commons/solrinfo.jsp";
        CoreInfoHandler handler = new CoreInfoHandler();
        List<Status> status = handler.getStatus(infoUri);
        for (Status s : status) {
        	String coreName = s.getCoreName();
            if (coreName.startsWith(indexName + "$")) {
                coreStatusList.add(s);
            }	
        }
        //该索引名下索引数小于等于1，返回
        if(coreStatusList.size()<=1){
            return emptyCoreNames;
        }
        //索引数大于1，判断大小
        for (Status s : coreStatusList) {
            String coreName = s.getCoreName();
            long fileLength = s.getFileLength();
            LOGGER.info(coreName+", file length="+fileLength);
            // Compares the fileLength reported by the status page. For example, cores news$0=50,
            // news$1=50 and news$2=5000 give [news$0, news$1].
            if (fileLength < 100) {
                LOGGER.info(coreName+", file length="+fileLength+";lower than 100,empty");
                emptyCoreNames.add(coreName);
            }
        }

        //如果该索引下core的索引数大于1，并且所有core的索引长度小于100，则不卸载该索引下所有core
        if(emptyCoreNames.size()==coreStatusList.size()){
            // If all three cores in that example were under 100, news$0 is dropped from the list,
            // so the first core in page order stays loaded.
            emptyCoreNames.remove(0);
        }
        return emptyCoreNames;
    }
    /**
     * 获取从服务器上指定索引下的所有索引core
     * @param slaveUrl 从服务器URl
     * @param indexName 指定索引名
     * @return List<String>,存储指定索引下的所有core的名称
     */
    public List<String> getAllCoreNameInSalve(String slaveUrl,String indexName) {
        // Returns names, not URLs, and an empty list when the slave's page cannot be read or
        // parsed.
        List<String> coreNames = new LinkedList<String>();
        String infoUri = "http://" + slaveUrl + "/solr/commons/solrinfo.jsp";
        CoreInfoHandler handler = new CoreInfoHandler();
        List<Status> status = handler.getStatus(infoUri);
        for (Status s : status) {
        	String coreName = s.getCoreName();
            if (s.getCoreName().startsWith(indexName+ "$")) {
                    coreNames.add(coreName);
            }
        }
        return coreNames;
    }


}
