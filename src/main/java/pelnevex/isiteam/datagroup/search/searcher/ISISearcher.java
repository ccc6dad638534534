/*
 * Builds Solr query text clause by clause, runs it through SolrJ against a core server that
 * spreads the request over a list of shards, and reads back documents, totals, facet counts or
 * groups as plain strings. Each instance holds one SolrQuery plus a keyword string. The add
 * methods append Lucene-syntax clauses to that string, while range filters, sorting, paging, facet
 * and group settings go straight onto the SolrQuery. execute merges the keyword string into q,
 * sends it by POST and keeps the response for getResults and getTotal; the facet and group helpers
 * call execute themselves. State builds up across calls until reset clears it, and static helpers
 * tokenize text with a shared IKAnalyzer and count word frequencies.
 */
package pelnevex.isiteam.datagroup.search.searcher;

import pelnevex.isiteam.datagroup.search.commons.ConfigReader;
import pelnevex.isiteam.datagroup.search.commons.CoreChooser;
import pelnevex.isiteam.datagroup.search.commons.FieldOccurs;
import pelnevex.isiteam.datagroup.search.commons.KeywordsCombine;
import pelnevex.isiteam.datagroup.search.commons.SortOrder;
import pelnevex.isiteam.datagroup.search.util.SiteUtil;
import pelnevex.isiteam.datagroup.search.util.StringUtil;
import pelnevex.isiteam.datagroup.search.util.Validator;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.Group;
import org.apache.solr.client.solrj.response.GroupCommand;
import org.apache.solr.client.solrj.response.GroupResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class ISISearcher {
	/**
	 * Shared by every instance; when true, initCoreServer and execute also write the core URL and
	 * the full query to the log and to standard output.
	 */
	public static boolean debug = false ;
	/**
	 * Static and replaceable through setLogger, so a swap affects every instance.
	 */
	private static Logger LOGGER = Logger.getLogger(ISISearcher.class) ;
	/**
	 * One analyzer is shared by analysis and the extractKeywords methods, each of which opens its
	 * own token stream on it.
	 */
	private static IKAnalyzer analyzer = AnalyzerFactory.getInstanceMax() ;
	
	/**
	 * Connection to coreServer; created in initCoreServer and reused by every execute.
	 */
	private CommonsHttpSolrServer solr ;
	private final String BLANK = " " ;
	private SolrQuery query ;
	/**
	 * Accumulated clause text; each add method appends a clause that starts with a blank, and
	 * execute strips that first blank before using the text as q.
	 */
	private String keywordString = "" ; 
	/**
	 * Last response from execute, read by getResults and getTotal; the facet and group helpers
	 * also overwrite it.
	 */
	private QueryResponse response ;
	private String coreServer ;
	/**
	 * Comma-separated core addresses without scheme, such as "h1/solr/c1,h2/solr/c2"; kept so
	 * reset can add it back after clearing the query.
	 */
	private String shards ;
	/**
	 * Fields requested by the last execute; getResults and groupQuery use it to size and order
	 * their value arrays.
	 */
	private String[] fields ;
	
    /**
     * Replaces the logger for all instances, including ones already built.
     */
    public static void setLogger(Logger logger){
    	ISISearcher.LOGGER = logger ;
    }
	
	/**
	 * Reads the master address and the slave list from ConfigReader, points the connection at the
	 * master's /solr path and asks CoreChooser for the cores of indexNames on the slaves. Those
	 * core URLs become the shards parameter, so the request is spread over the listed cores.
	 */
	public ISISearcher(String[] indexNames){
		if (indexNames == null){
			LOGGER.error("prefix must not be null") ;
		}
	    ConfigReader configReader = new ConfigReader() ;
		String solr_master = configReader.get("solr_master").toString() ;
		List<String> solr_slaves = (ArrayList<String>)configReader.get("solr_slaves") ;
	    coreServer = new StringBuilder("http://").append(solr_master).append("/solr").toString() ;
		// initCoreServer creates the SolrQuery, so it has to run before shards are added to query
		// below.
		initCoreServer() ;
		List<String> coresByName = CoreChooser.getAllNormalCores(solr_slaves,indexNames);
		LOGGER.debug(coresByName.toString()) ;
		shards = coresByName.toString().replace("http://", "").replace("[", "").replace("]", "").replace(" ", "") ;
		query.add("shards",shards) ;
		LOGGER.debug(new StringBuilder("add shard\t").append(shards).toString()) ;
	}
	
	/**
	 * Uses one server both as the coordinating core, at its /solr/isireserve path, and as the only
	 * slave whose cores for prefixs become the shards.
	 */
	public ISISearcher(String coreserver,String[] prefixs){
		if (prefixs == null){
			LOGGER.error("prefix must not be null") ;
		}
		coreServer = new StringBuilder("http://").append(coreserver).append("/solr/isireserve").toString() ;
		initCoreServer() ;
		ArrayList<String> slaves = new ArrayList<String>() ;
		slaves.add(coreserver) ;
		List<String> coresByName = CoreChooser.getAllNormalCores(slaves,prefixs);
		LOGGER.debug(coresByName.toString()) ;
		shards = coresByName.toString().replace("http://", "").replace("[", "").replace("]", "").replace(" ", "") ;
		query.add("shards",shards) ;
		LOGGER.debug(new StringBuilder("add shard\t").append(shards).toString()) ;
	}
	
	/**
	 * Takes the coordinating server and the slave list from the caller instead of ConfigReader;
	 * shards are built the same way as in the other constructors.
	 */
	public ISISearcher(String coreserver,List<String> slaves,String[] prefixs){
		if (prefixs == null){
			LOGGER.error("prefix must not be null") ;
		}
		coreServer = new StringBuilder("http://").append(coreserver).append("/solr").toString() ;
		initCoreServer() ;
		List<String> coresByName = CoreChooser.getAllNormalCores(slaves,prefixs);
		LOGGER.debug(coresByName.toString()) ;
		System.out.println(coresByName.toString());
		shards = coresByName.toString().replace("http://", "").replace("[", "").replace("]", "").replace(" ", "") ;
		query.add("shards",shards) ;
		LOGGER.debug(new StringBuilder("add shard\t").append(shards).toString()) ;
		
	}
	
	/**
	 * Starts a fresh SolrQuery and opens the HTTP client for coreServer with compression, binary
	 * request writing and connect and read timeouts of 3600000 ms, which is one hour. A malformed
	 * URL is logged and rethrown as IllegalArgumentException carrying the URL, so construction
	 * fails.
	 */
	private void initCoreServer(){
		this.query = new SolrQuery() ;
		if (ISISearcher.debug){
			LOGGER.info(new StringBuilder("coreserver\t").append(coreServer).toString()) ;
			System.out.println(new StringBuilder("coreserver\t").append(coreServer).toString());
		}
		
		try {
			this.solr = new CommonsHttpSolrServer(this.coreServer) ;
			solr.setAllowCompression(true) ;
			solr.setRequestWriter(new BinaryRequestWriter()) ;
			solr.setConnectionTimeout(3600000) ;
			solr.setSoTimeout(3600000) ;
		} catch (MalformedURLException e) {
			LOGGER.error(new StringBuilder("malformed coreserevr url\t").append(coreServer).toString()) ;
			System.out.println(new StringBuilder("malformed coreserevr url\t").append(coreServer).toString());
			throw new IllegalArgumentException(coreServer, e) ;
		}
	}
	
	/**
	 * Returns the instance to its post-constructor state. Every query parameter is dropped,
	 * including sorts, filters, paging, facet and group settings, and only shards is put back. The
	 * keyword string, last response and field list are cleared, while the connection is kept.
	 */
	public void reset() {
		try{
			query.clear() ;
			query.add("shards",this.shards) ;
			keywordString = "" ; 
			response = null ;
			fields = null ;
		}catch(Exception e){
		}
	}
	
	/**
	 * Sets q directly; execute keeps this value and places any keyword clauses in front of it.
	 */
	public void setMatchAllQuery(){
		query.setQuery("*:*") ;
	}
	
	/**
	 * Splits keyword on whitespace, escapes each token with ClientUtils and joins the tokens with
	 * KeywordsCombine.AND inside one field group that carries the occurs symbol. For field title,
	 * keyword "big red" and a "+" symbol it appends " +title:(big AND red)", taking AND as the
	 * text of KeywordsCombine.AND. A null field adds nothing.
	 */
	public void addKeywordsQuery(String field, String keyword, FieldOccurs occurs) {
		if (!Validator.check(keyword))
			return;
		String[] phraseSplit = keyword.split("\\s+");
		String p;
		if (field != null) {
			String queryString = occurs.getSymbolValue() + field + ":(";
			boolean first = true;
			for (String string : phraseSplit) {
				 p = string;
				// Tokens failing Validator.check are left out; split yields an empty first token
				// when keyword starts with whitespace.
				if (Validator.check(p)) {
					p = ClientUtils.escapeQueryChars(p) ;
					if (first) {
						queryString = queryString + p ;
						first = false;
					} else
						queryString = queryString + BLANK + KeywordsCombine.AND
								+ BLANK + p;
				}
			}
			queryString = queryString + ")";
			keywordString = keywordString + BLANK + queryString;
		}
	}
	
	/**
	 * Each keyword becomes its own field group with its tokens ANDed, and the groups are ORed. The
	 * occurs symbol goes in front of a parenthesis around them all, so ["big red", "sale"] on
	 * title with a "+" symbol gives " +(title:(big AND red) OR title:(sale))".
	 */
	public void addKeywordsQuery(String field, List<String> keywords, FieldOccurs occurs) {
		if (keywords == null || keywords.size() == 0)
			return;
		String queryString = "";
		for (int i = 0; i < keywords.size(); i++) {
			String[] phraseSplit = keywords.get(i).split("\\s+");
			String p;
			queryString += (field+":(");
			boolean first = true;
			for (String string : phraseSplit) {
				 p = string;
				if (Validator.check(p)) {
					p = ClientUtils.escapeQueryChars(p) ;
					if (first){
						queryString += (p);
						first = false;
					}
					else{
						queryString += (BLANK + KeywordsCombine.AND + BLANK + p);
					}
				}
				
			}
			queryString += (")");
			if (i < keywords.size()-1){
				queryString += (BLANK + KeywordsCombine.OR + BLANK);
			}
		}
		keywordString += (BLANK + occurs.getSymbolValue()+"("+queryString+")");
	}
	
	/**
	 * Puts the same ANDed token group under every field and ORs the fields inside one parenthesis
	 * that carries occurs, so a match in any field satisfies it. Fields {title, body} with "big
	 * red" give " +( title:(big AND red) OR body:(big AND red))".
	 */
	public void addKeywordsQuery(String[] fields, String keyword, FieldOccurs occurs) {
		if (!Validator.check(keyword))
			return;
		String query = "";
		query = BLANK + occurs.getSymbolValue() + "(";
		for (int i = 0; i < fields.length; i++) {
			String queryString = fields[i] + ":(";
			String[] phraseSplit = keyword.split("\\s+");
			String p;
			boolean first = true;
			for (String string : phraseSplit) {
				p = string;
				if (Validator.check(p)) {
					p = ClientUtils.escapeQueryChars(p);
					if (first) {
						queryString = queryString + p;
						first = false;
					} else
						queryString = queryString + BLANK + KeywordsCombine.AND
								+ BLANK + p;
				}
			}
			queryString = queryString + ")";
			query = query + BLANK + queryString;
			if (i < fields.length - 1) {
				query = query + BLANK + KeywordsCombine.OR;
			}
		}
		query = query + ")";
		keywordString += query;
	}
	
	/**
	 * Crosses keywords with fields: every keyword-field pair gets its own ANDed token group, and
	 * all pairs are ORed inside one parenthesis that carries occurs. Two keywords on two fields
	 * yield four groups.
	 */
	public void addKeywordsQuery(String[] fields, List<String> keywords, FieldOccurs occurs) {
		if (keywords == null || keywords.size() == 0)
			return;
		String query = "";
		query = BLANK + occurs.getSymbolValue()+"(";
		for (int k = 0; k < keywords.size(); k++) {
			for (int i = 0; i < fields.length; i++) {
				String queryString = fields[i] + ":(";
				String[] phraseSplit = keywords.get(k).split("\\s+");
				String p;
				boolean first = true;
				for (String string : phraseSplit) {
					 p = string;
					if (Validator.check(p)) {
						p = ClientUtils.escapeQueryChars(p) ;
						if (first){
							queryString += (p);
							first = false;
						}
						else{
							queryString += (BLANK + KeywordsCombine.AND + BLANK + p);
						}
					}
					
				}
				queryString += (")");
				query += (BLANK + queryString);
				if (i < fields.length - 1) {
					query += (BLANK + KeywordsCombine.OR);
				}
			}
			// Inserts the OR between keywords; the field loop already writes the ORs between the
			// fields of one keyword.
			if (k < keywords.size()-1)
				query += (BLANK + KeywordsCombine.OR+BLANK);
		}
		query += (")");
		keywordString += (query);
	}
	
	/**
	 * Same shape as the single-field addKeywordsQuery, but each token is quoted on its own, so
	 * "big red" becomes "big" AND "red" rather than one two-word phrase.
	 */
	public void addPhraseQuery(String field, String keywords, FieldOccurs occurs) {
		if (!Validator.check(keywords))
			return;
		String[] phraseSplit = keywords.split("\\s+");
		String p;
		if (field != null) {
			String queryString = occurs.getSymbolValue() + field + ":(";
			boolean first = true;
			for (String string : phraseSplit) {
				 p = string;
				if (Validator.check(p)) {
					p = ClientUtils.escapeQueryChars(p) ;
					if (first) {
						queryString = queryString + "\"" + p + "\"";
						first = false;
					} else
						queryString = queryString + BLANK + KeywordsCombine.AND
								+ BLANK + "\"" + p + "\"";
				}
			}
			queryString = queryString + ")";
			keywordString = keywordString + BLANK + queryString;
		}
	}
	
	/**
	 * Phrase counterpart of the single-field list form: the keywords are ORed, and each keyword's
	 * tokens are quoted one by one and ANDed.
	 */
	public void addPhraseQuery(String field, List<String> keywords, FieldOccurs occurs) {
		if (keywords == null || keywords.size() == 0)
			return;
		String queryString = "";
		for (int i = 0; i < keywords.size(); i++) {
			String[] phraseSplit = keywords.get(i).split("\\s+");
			String p;
			queryString += (field+":(");
			boolean first = true;
			for (String string : phraseSplit) {
				 p = string;
				if (Validator.check(p)) {
					p = ClientUtils.escapeQueryChars(p) ;
					if (first) {
						queryString += ("\"" + p + "\"");
						first = false;
					} else {
						queryString += (BLANK + KeywordsCombine.AND + BLANK
								+ "\"" + p + "\"");
					}
				}
			}
			queryString += (")");
			if (i < keywords.size()-1){	
				queryString += (BLANK + KeywordsCombine.OR + BLANK);
			}
				
		}
		keywordString += (BLANK + occurs.getSymbolValue()+"("+queryString+")");
	}
	
	/**
	 * Phrase counterpart of the multi-field single-keyword form: the quoted, ANDed tokens are
	 * repeated under each field, and the fields are ORed.
	 */
	public void addPhraseQuery(String[] fields, String keyword, FieldOccurs occurs) {
		if (!Validator.check(keyword))
			return;
		String query = "";
		query = BLANK + occurs.getSymbolValue() + "(";
		for (int i = 0; i < fields.length; i++) {
			String queryString = fields[i] + ":(";
			String[] phraseSplit = keyword.split("\\s+");
			String p;
			boolean first = true;
			for (String string : phraseSplit) {
				p = string;
				if (Validator.check(p)) {
					p = ClientUtils.escapeQueryChars(p);
					if (first) {
						queryString = queryString + "\"" + p + "\"";
						first = false;
					} else
						queryString = queryString + BLANK + KeywordsCombine.AND
								+ BLANK + "\"" + p + "\"";
				}
			}
			queryString = queryString + ")";
			query = query + BLANK + queryString;
			if (i < fields.length - 1) {
				query = query + BLANK + KeywordsCombine.OR;
			}
		}
		query = query + ")";
		keywordString += query;
	}
	
	/**
	 * Phrase counterpart of the field-by-keyword cross product; here the empty check goes through
	 * Validator.check on the list.
	 */
	public void addPhraseQuery(String[] fields, List<String> keywords, FieldOccurs occurs) {
		if (!Validator.check(keywords))
			return;
		String query = "";
		query = BLANK + occurs.getSymbolValue()+"(";
		for (int k = 0; k < keywords.size(); k++) {
			for (int i = 0; i < fields.length; i++) {
				String queryString = fields[i] + ":(";
				String[] phraseSplit = keywords.get(k).split("\\s+");
				String p;
				boolean first = true;
				for (String string : phraseSplit) {
					 p = string;
					if (Validator.check(p)) {
						p = ClientUtils.escapeQueryChars(p) ;
						if (first){
							queryString += ("\"" + p + "\"");
							first = false;
						}
						else{
							queryString += (BLANK + KeywordsCombine.AND + BLANK + "\"" + p + "\"");
						}
					}
				}
				queryString += (")");
				query += (BLANK + queryString);
				if (i < fields.length - 1) {
					query += (BLANK + KeywordsCombine.OR);
				}
			}
			if (k < keywords.size()-1)
				query += (BLANK + KeywordsCombine.OR+BLANK);
		}
		query += (")");
		keywordString += (query);
	}
	
	/**
	 * Appends one field:term clause with the occurs symbol. The whole term is escaped with
	 * StringUtil.escapeSolrQueryChars, and no whitespace splitting or AND joining happens here.
	 */
	public void addPrimitiveTermQuery(String field, String term, FieldOccurs occurs){
		if (Validator.check(term)==false)
			return ;
		
		term = StringUtil.escapeSolrQueryChars(term) ;
		
		keywordString += (BLANK + occurs.getSymbolValue() + field + ":" + term) ;
	}
	
	/**
	 * Non-blank terms are joined with OR inside one field group that carries occurs. A null or
	 * empty array, or one of blank terms only, adds nothing.
	 */
	public void addPrimitiveTermQuery(String field, String[] terms, FieldOccurs occurs){
		if ((terms==null)||(terms.length==0)){
			return ;
		}else{
			// Kept so the group opener can be undone when no term gets past the blank check.
			String before = keywordString;
			keywordString += (BLANK + occurs.getSymbolValue() + field + ":(");
			// Any growth past this length means a term has been written. That decides whether an
			// OR separator is needed and whether the group is closed or rolled back. For plain
			// terms {"a", " ", "b"} the group reads "field:(a OR b)".
			int groupStart = keywordString.length();
			for(int i=0; i<terms.length; i++){
				String term = terms[i];
				if(term==null||term.trim().equals("")){
					continue;
				}else{
					term = StringUtil.escapeSolrQueryChars(term) ;
					if(keywordString.length() > groupStart){
						keywordString += (" OR ");
					}
					keywordString += (term);
				}
			}
			// Closes the group if a term was written; otherwise restores the text from before the
			// opener.
			keywordString = keywordString.length() > groupStart ? keywordString + ")" : before;
		}
	}
	
	public void addRangeTerms(String field , String startTerm  , String endTerm){
		addRangeTerms(field , startTerm , endTerm , FieldOccurs.MUST);
	}
	
	/**
	 * The range goes into a filter query (fq) rather than the keyword string, so it narrows
	 * matches without affecting scoring. A blank bound becomes "*", which leaves the range open on
	 * that side: price with "10" and no end gives "+price:[10 TO *]" for a "+" symbol. Nothing is
	 * added if the field is blank or both bounds are blank, and the bounds are not escaped.
	 */
	public void addRangeTerms(String field , String startTerm  , String endTerm  , FieldOccurs occurs){
		if (!Validator.check(field)){
			return ;
		}else if (!Validator.check(startTerm) && !Validator.check(endTerm)){
			return ;
		}else {
			if (!Validator.check(startTerm)){
				startTerm = "*" ;
			}
			if (!Validator.check(endTerm)){
				endTerm = "*" ;
			}
			
			String rangeString = field + ":[" + startTerm + " TO " + endTerm + "]" ;
			
			rangeString = occurs.getSymbolValue() + rangeString ;
			
			query.addFilterQuery(rangeString) ;
		}
	}

	/**
	 * 
	 * @param siteHost : opi .host.web   
	 *  or  news    .sina.web   note : if host(contains .) start with * , this method do not support
	 * @param occurs
	 * @param fuzzy
	 */
	public void addSiteQuery(String siteHost , FieldOccurs occurs , boolean fuzzy) {
		// The host is rewritten by SiteUtil.reverseStringByDot before it is matched on the site
		// field. With fuzzy, a trailing "*" is appended before addPrimitiveTermQuery escapes and
		// adds the term.
		if (Validator.check(siteHost)){
			siteHost = SiteUtil.reverseStringByDot(siteHost) ;
			if (fuzzy == true){
				siteHost = siteHost.concat("*") ;
			}
			addPrimitiveTermQuery("site" , siteHost , occurs) ;
		}
	}
	
	/**
	 * @param hosts
	 * @param fuzzy
	 */
	public void addSiteListQuery(Set<String> hosts , boolean fuzzy){
		// Unlike the other site methods, this clause is always opened with " +(" and the hosts are
		// not escaped. Each rewritten host, with "*" appended when fuzzy, becomes a site clause,
		// and the clauses are ORed.
		if (Validator.check(hosts)){
			StringBuffer str = new StringBuffer(" +(") ;
			
			boolean first = true ;
			for (String host : hosts){
				host = SiteUtil.reverseStringByDot(host) ;
				if (fuzzy == true){
					host +="*" ;
				}
				if (first){
					str.append("site:" + host) ;
					first = false ;
				}else{
					str.append("  OR site:" + host) ;
				}
			}
			
			str.append(")") ;
			
			keywordString += (str.toString()) ;
		}
	}
	
	/**
	 * 
	 * @param site : zol or zol.com.cn or *cn or www.zol*
	 * @param occurs
	 * @param fuzzy
	 */
	public void addSiteNameOrHostQuery(String site , FieldOccurs occurs , boolean fuzzy) {
		if (Validator.check(site)){
			// SiteUtil.isHost picks the branch. Hosts are rewritten and matched on site, with a
			// trailing "*" when fuzzy. Anything else is matched on site_name_string, with "*" on
			// both sides when fuzzy.
			if (SiteUtil.isHost(site)){
				site = SiteUtil.reverseStringByDot(site) ;
				if (fuzzy == true){
					site = site.concat("*") ;
				}
				addPrimitiveTermQuery("site" , site , occurs) ;
			}else{
				if (fuzzy == true){
					site = "*" + site + "*" ;
				}
				addPrimitiveTermQuery("site_name_string" , site , occurs) ;
			}
		}
	}
	
	/**
	 * Sort fields accumulate in call order until reset. Any order other than SortOrder.asc, null
	 * included, sorts descending.
	 */
	public void addSortField(String field , SortOrder order){
		if ( Validator.check(field) ){
			SolrQuery.ORDER realOrder = SolrQuery.ORDER.desc ;
			if (order == SortOrder.asc) {
				realOrder = SolrQuery.ORDER.asc ;
			}
			this.query.addSortField(field, realOrder) ;
		}
	}
	
	/**
	 * Sets start and shard.start to the same offset, which is sent along with the shards list.
	 */
	public void setStart(int start){
		this.query.set("shard.start", start + "") ;
		this.query.set("start", start + "") ;
	}
	
	/**
	 * Sets rows and shard.rows to the same page size.
	 */
	public void setRow(int rows){
		this.query.set("shard.rows", rows + "") ;
		this.query.set("rows", rows + "") ;
	}
	
	/**
	 * Exposes the live SolrQuery; changes made through it are sent by the next execute.
	 */
	public SolrQuery getQuery() {
		return query;
	}

	public String getKeywordString() {
		return keywordString;
	}
	
	/**
	 * Replaces the whole accumulated clause text, including anything the add methods have built.
	 */
	public void setKeywordString(String keywordString) {
		this.keywordString = keywordString;
	}

	/**
	 * Opens a group for addQueryCondition to fill; addConditionEnd has to close it before execute,
	 * or the parentheses stay unbalanced.
	 */
	public void addConditionStart(){
		keywordString += (BLANK + FieldOccurs.MUST.getSymbolValue() + "(");  // + and (
	}
	
	/**
	 * Right after an opening parenthesis the condition is appended bare; otherwise the combiner's
	 * enum name goes in front of it. The sequence addConditionStart, then " (title:(a))" with any
	 * combiner, then " (body:(b))" with OR, then addConditionEnd gives " +( (title:(a)) OR
	 * (body:(b)))".
	 */
	public void addQueryCondition(String queryCondition,KeywordsCombine combine){
		if(keywordString.endsWith("("))
			keywordString += (queryCondition);
		else
			keywordString += (BLANK + combine.name() + queryCondition);
	}
	
	/**
	 * Builds a standalone condition for addQueryCondition without touching keywordString. Tokens
	 * are escaped and ANDed, and each token is quoted on its own when isPhased, so title with "big
	 * red" gives " (title:(big AND red))". term must not be null, because it is split directly.
	 */
	public String getQueryCondition(String field, String term, boolean isPhased) {
		String query = "";
		query += (" (");
		query += (field + ":(");
		String[] phraseSplit = term.split("\\s+");
		String p;
		boolean first = true;
		for (String string : phraseSplit) {
			p = string;
			if (Validator.check(p)) {
				p = ClientUtils.escapeQueryChars(p) ;
				if (first) {
					if (isPhased)
						query += ("\"" + p + "\"");
					else
						query += (p);
					first = false;
				} else {
					if (isPhased)
						query += (BLANK+KeywordsCombine.AND+BLANK+"\"" + p +"\"");
					else
						query += (BLANK+KeywordsCombine.AND+BLANK+p);
				}
			}

		}
		query += ("))");
		return query;
	}
	
	/*
	 * fieldsRelationship could only be KeywordsCombine.OR or KeywordsCombine.AND 
	 * */
	public String getQueryCondition(String[] fields, String[] terms, boolean isPhased
			, KeywordsCombine fieldsRelationship) {
		// Fields and terms are paired by index. Unequal lengths return "" after a debug log, and
		// so does an empty fields array.
		if (fields.length != terms.length) {
			LOGGER.debug("the length of fields should be the same with the length of terms!");
			return "";
		}
		if (fields.length < 1)
			return "";
		String query = "";
		query = " (";
		// Each field gets its own term's ANDed token group, and the groups are joined by
		// fieldsRelationship: {title, body} with {"a", "b"} and AND give " ( title:(a) AND
		// body:(b))".
		for (int i = 0; i < fields.length; i++) {
			String queryString = fields[i] + ":(";
			String[] phraseSplit = terms[i].split("\\s+");
			String p;
			boolean first = true;
			for (String string : phraseSplit) {
				p = string;
				if (Validator.check(p)) {
					p = ClientUtils.escapeQueryChars(p);
					if (first) {
						if (isPhased) 
							queryString += ("\"" + p + "\"");
						else
							queryString += (p);
						first = false;
					} else {
						if (isPhased) 
							queryString += (BLANK+KeywordsCombine.AND+BLANK+"\"" + p +"\"");
						else
							queryString += (BLANK+KeywordsCombine.AND+BLANK+p);
					}
				}

			}
			queryString += (")");
			query += (BLANK + queryString);
			if (i < fields.length - 1) {
				query += (BLANK+fieldsRelationship.toString());
			}
		}
		query += (")");
		return query;
	}
	
	/**
	 * Closes the group opened by addConditionStart by appending ")" unconditionally.
	 */
	public void addConditionEnd(){
		keywordString += (")");
	}
	
	/**
	 * Records fields for getResults and groupQuery, with null becoming an empty array. It then
	 * merges the keyword string into q and POSTs the query. Any q already on the query stays after
	 * the keywords, such as *:* from setMatchAllQuery or text merged by an earlier execute. A
	 * blank keyword string leaves q as it is.
	 */
	public QueryResponse execute(String[] fields){
		this.fields = fields == null ? new String[0] : fields ;
		if (this.keywordString != null && !this.keywordString.trim().equals("")){
			// Drops the single leading blank that every add method writes first.
			if (keywordString.startsWith(BLANK) == true){
				this.keywordString = keywordString.substring(1) ;
			}
			
			String queryCondition = query.getQuery() ;
			if (queryCondition == null || "".equals(queryCondition)){
				queryCondition = keywordString.trim() ; 
			}else{
				queryCondition = keywordString.trim() + BLANK + queryCondition ;
			}
			query.setQuery(queryCondition) ;
		}
		
		//fl is description key ,set fields
		if (Validator.check(fields)){
			for (String f : fields){
				this.query.addField(f) ;
			}
		}
			
		if (debug) {
			try {
				// query.toString() is URL-encoded. Decoding makes it readable, and re-encoding "+"
				// as %2B keeps the occurs signs from reading as spaces if the printed URL is
				// reused.
				LOGGER.info(new StringBuilder("query:").append(coreServer).append("/select?").append(URLDecoder.decode(query.toString(), "UTF-8").replaceAll("\\+", "%2B")).toString()) ;
				System.out.println(new StringBuilder("query:").append(coreServer).append("/select?").append(URLDecoder.decode(query.toString(), "UTF-8").replaceAll("\\+", "%2B")).toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// A failed query leaves no response behind and reaches the caller.
		this.response = null ;
		try {
			// POST keeps long clause and shard lists out of the URL. A SolrServerException is
			// rethrown unchecked, and response stays null.
			this.response = solr.query(this.query, SolrRequest.METHOD.POST) ;
		} catch (SolrServerException e) {
			throw new RuntimeException(e) ;
		}
		
		return this.response ; 
	}
	
	/**
	 * Returns null before any execute or after reset(), and an empty list when there are no
	 * documents. Otherwise there is one array per document, in this.fields order, with "" for
	 * absent values; the arrays are empty when execute was given no fields.
	 */
	public List<String[]> getResults(){
		if ( this.response == null ){
			return null ;
		}
		
		SolrDocumentList documentList = this.response.getResults() ;
		
		// A document list rejected by Validator.check gives an empty list rather than null, so
		// null only means no response is held.
		if (!Validator.check(documentList)){
			return new ArrayList<String[]>(0) ;
		}
		
		List<String[]> list = new LinkedList<String[]>() ;
		for (SolrDocument doc : documentList){
			// The array length comes from the fields recorded by the last execute. The facet
			// helpers pass null, so after them every array is empty.
			String[] values = new String[this.fields.length] ;
			
			for ( int i = 0 ; i < this.fields.length ; i++ ){
				Object fieldValue = doc.getFieldValue(this.fields[i]) ;
				
				if (fieldValue!= null){
					values[i] = fieldValue.toString() ;
				}else{
					values[i] = "" ;
				}
			}
			
			list.add(values) ;
		}

		return list ;
		
	}
	
	/**
	 * return numFound
	 * @return
	 */
	public long getTotal(){
		// getNumFound is the total match count across shards and does not depend on rows; the
		// result is 0 before any execute or after reset.
		SolrDocumentList documentList = this.response == null ? null : this.response.getResults() ;
		if (documentList != null){
			return documentList.getNumFound() ;
		}else{
			return 0L ;
		}
	}

	/**
	 * Adds a facet on field with minimum count 1, sorted by count, runs execute(null) and returns
	 * [value, count] pairs. topN below 1 lifts the limit to Integer.MAX_VALUE. Facet settings and
	 * facet fields stay on the query until reset, so a later facet call also requests the earlier
	 * fields.
	 */
	public List<String[]> facetCountQueryOrderByCount(String field , int topN){
		List<String[]> list = new LinkedList<String[]>() ;
		this.query.setFacet(true) ;
		this.query.setFacetMinCount(1) ;
		
		if (topN <1){
			topN = Integer.MAX_VALUE ;
			this.query.setFacetLimit(Integer.MAX_VALUE) ;
		}else{
			this.query.setFacetLimit(topN) ;
		}
		this.query.addFacetField(field) ;
		this.query.setFacetSort("count") ;
		
		// This runs the full query, so its response also replaces the one that getResults and
		// getTotal read.
		QueryResponse repsonse = this.execute(null) ;
		FacetField facetField = repsonse.getFacetField(field) ;
		if (facetField != null){
			List<FacetField.Count> values = facetField.getValues() ;
			if (values != null && values.size() >0){
				for (FacetField.Count c : values){
					list.add(new String[]{ c.getName() , c.getCount() + ""}) ;
				}
			}
		}
		
		return list ;
	}
	
	/**
	 * Same as facetCountQueryOrderByCount, but facet.method=enum makes Solr enumerate the field's
	 * terms to count them.
	 */
	public List<String[]> facetCountQueryOrderByCountInEnum(String field , int topN){
		List<String[]> list = new LinkedList<String[]>() ;
		this.query.setFacet(true) ;
		this.query.setFacetMinCount(1) ;
		
		if (topN <1){
			topN = Integer.MAX_VALUE ;
			this.query.setFacetLimit(Integer.MAX_VALUE) ;
		}else{
			this.query.setFacetLimit(topN) ;
		}
		this.query.addFacetField(field) ;
		this.query.setFacetSort("count") ;
		this.query.set("facet.method","enum");
		
		QueryResponse repsonse = this.execute(null) ;
		FacetField facetField = repsonse.getFacetField(field) ;
		if (facetField != null){
			List<FacetField.Count> values = facetField.getValues() ;
			if (values != null && values.size() >0){
				for (FacetField.Count c : values){
					list.add(new String[]{ c.getName() , c.getCount() + ""}) ;
				}
			}
		}
		
		return list ;
	}
	
	/**
	 * Same as the count-sorted form, but facet.sort=index orders the values by indexed term order
	 * rather than by count.
	 */
	public List<String[]> facetCountQueryOrderByAlphabet(String field , int topN){
		List<String[]> list = new LinkedList<String[]>() ;
		this.query.setFacet(true) ;
		this.query.setFacetMinCount(1) ;
		
		if (topN <1){
			topN = Integer.MAX_VALUE ;
			this.query.setFacetLimit(Integer.MAX_VALUE) ;
		}else{
			this.query.setFacetLimit(topN) ;
		}
		this.query.addFacetField(field) ;
		this.query.setFacetSort("index") ;
		
		QueryResponse repsonse = this.execute(null) ;
		FacetField facetField = repsonse.getFacetField(field) ;
		if (facetField != null){
			List<FacetField.Count> values = facetField.getValues() ;
			if (values != null && values.size() >0){
				for (FacetField.Count c : values){
					list.add(new String[]{ c.getName() , c.getCount() + ""}) ;
				}
			}
		}
		
		return list ;
	}
	
	/**
	 * Index-ordered facet counted with facet.method=enum; the returned pairs keep Solr's order.
	 */
	public List<String[]> facetCountQueryOrderByAlphabetInEnum(String field , int topN){
		List<String[]> list = new LinkedList<String[]>() ;
		this.query.setFacet(true) ;
		this.query.setFacetMinCount(1) ;
		
		if (topN <1){
			topN = Integer.MAX_VALUE ;
			this.query.setFacetLimit(Integer.MAX_VALUE) ;
		}else{
			this.query.setFacetLimit(topN) ;
		}
		this.query.addFacetField(field) ;
		this.query.setFacetSort("index") ;
		this.query.set("facet.method","enum");
		
		QueryResponse repsonse = this.execute(null) ;
		FacetField facetField = repsonse.getFacetField(field) ;
		if (facetField != null){
			List<FacetField.Count> values = facetField.getValues() ;
			if (values != null && values.size() >0){
				for (FacetField.Count c : values){
					list.add(new String[]{ c.getName() , c.getCount() + ""}) ;
				}
			}
		}
		
		return list ;
	}
	
	/**
	 * Index-ordered facet returned as a value-to-count map. The HashMap does not keep Solr's
	 * ordering, and topN still caps how many values arrive.
	 */
	public Map<String,Long> facetCountQueryOrderByAlphabetMap(String field , int topN){
		Map<String,Long> map = new HashMap<String, Long>() ;
		this.query.setFacet(true) ;
		this.query.setFacetMinCount(1) ;
		
		if (topN <1){
			topN = Integer.MAX_VALUE ;
			this.query.setFacetLimit(Integer.MAX_VALUE) ;
		}else{
			this.query.setFacetLimit(topN) ;
		}
		this.query.addFacetField(field) ;
		this.query.setFacetSort("index") ;
		
		QueryResponse repsonse = this.execute(null) ;
		FacetField facetField = repsonse.getFacetField(field) ;
		if (facetField != null){
			List<FacetField.Count> values = facetField.getValues() ;
			if (values != null && values.size() >0){
				for (FacetField.Count c : values){
					map.put(c.getName() , c.getCount()) ;
				}
			}
		}
		
		return map ;
	}
	
	/**
	 * Map form counted with facet.method=enum; the map again drops the index order.
	 */
	public Map<String,Long> facetCountQueryOrderByAlphabetMapInEnum(String field , int topN){
		Map<String,Long> map = new HashMap<String, Long>() ;
		this.query.setFacet(true) ;
		this.query.setFacetMinCount(1) ;
		
		if (topN <1){
			topN = Integer.MAX_VALUE ;
			this.query.setFacetLimit(Integer.MAX_VALUE) ;
		}else{
			this.query.setFacetLimit(topN) ;
		}
		this.query.addFacetField(field) ;
		this.query.setFacetSort("index") ;
		this.query.set("facet.method","enum");
		
		QueryResponse repsonse = this.execute(null) ;
		FacetField facetField = repsonse.getFacetField(field) ;
		if (facetField != null){
			List<FacetField.Count> values = facetField.getValues() ;
			if (values != null && values.size() >0){
				for (FacetField.Count c : values){
					map.put(c.getName() , c.getCount()) ;
				}
			}
		}
		
		return map ;
	}
	
	
	
	/**
	 * Facets several fields in one request, count-ordered and counted with facet.method=enum, and
	 * returns one list per field keyed by field name. topN applies to each field separately.
	 */
	public Map<String , List<String[]> > facetCountQueryOrderByCount(String[] fields , int topN){
		Map<String , List<String[]> > resultMap = new HashMap<String , List<String[]>>() ;
		this.query.setFacet(true) ;
		this.query.setFacetMinCount(1) ;
		
		if (topN <1){
			topN = Integer.MAX_VALUE ;
			this.query.setFacetLimit(Integer.MAX_VALUE) ;
		}else{
			this.query.setFacetLimit(topN) ;
		}
		for (String column : fields){
			this.query.addFacetField(column) ;
		}
		this.query.setFacetSort("count") ;
		this.query.set("facet.method","enum");
		
		QueryResponse repsonse = this.execute(null) ;
		
		for (String column : fields){
			FacetField facetField = repsonse.getFacetField(column) ;
			List<String[]> list = new LinkedList<String[]>() ;
			if (facetField != null){
				List<FacetField.Count> values = facetField.getValues() ;
				if (values != null && values.size() >0){
					for (FacetField.Count c : values){
						list.add(new String[]{ c.getName() , c.getCount() + ""}) ;
					}
				}
			}
			// A field that Solr returns no facet for still maps to an empty list.
			resultMap.put(column, list) ;
		}
		
		return resultMap ;
	}
	
	/**
	 * Same multi-field request, ordered by index term order instead of count.
	 */
	public Map<String , List<String[]> > facetCountQueryOrderByAlphabet(String[] fields , int topN){
		Map<String , List<String[]> > resultMap = new HashMap<String , List<String[]>>() ;
		this.query.setFacet(true) ;
		this.query.setFacetMinCount(1) ;
		
		if (topN <1){
			topN = Integer.MAX_VALUE ;
			this.query.setFacetLimit(Integer.MAX_VALUE) ;
		}else{
			this.query.setFacetLimit(topN) ;
		}
		for (String column : fields){
			this.query.addFacetField(column) ;
		}
		this.query.setFacetSort("index") ;
		this.query.set("facet.method","enum");
		
		QueryResponse repsonse = this.execute(null) ;
		
		for (String column : fields){
			FacetField facetField = repsonse.getFacetField(column) ;
			List<String[]> list = new LinkedList<String[]>() ;
			if (facetField != null){
				List<FacetField.Count> values = facetField.getValues() ;
				if (values != null && values.size() >0){
					for (FacetField.Count c : values){
						list.add(new String[]{ c.getName() , c.getCount() + ""}) ;
					}
				}
			}
			resultMap.put(column, list) ;
		}
		
		return resultMap ;
	}
	
	/**
	 * group.main=false keeps the grouped layout that getGroupResponse reads. Only the first group
	 * command, the one for this group.field, is read. topN below 1 returns every document per
	 * group, and numfound is the group's own match count. A group's results hold the values of
	 * each of its documents in turn, in fields order, with "" for absent values.
	 */
	public List<SolrGroupResult> groupQuery(String field,int topN , String[] fields) {
		SolrGroupResult solrGroupResult  = null;
		List<SolrGroupResult> groupList = new LinkedList<SolrGroupResult>();
		// Grouping settings stay on the query until reset, so later executes on this instance are
		// grouped as well.
		query.set("group",true);
		query.set("group.field", field);
		query.set("group.main", false);
		if(topN<1){
			topN = Integer.MAX_VALUE;
		}
		query.set("group.limit", topN+"");
		QueryResponse repsonse = this.execute(fields);
		GroupResponse groupResponse = repsonse.getGroupResponse();
		List<GroupCommand> list = groupResponse.getValues();
		if(CollectionUtils.isNotEmpty(list)){
			GroupCommand gc = list.get(0);
			List<Group> gs = gc.getValues();
			if(CollectionUtils.isNotEmpty(gs)){
				for (Group g : gs) {
					solrGroupResult = new SolrGroupResult();
					SolrDocumentList sds = g.getResult();
					solrGroupResult.setNumfound(sds.getNumFound());
					solrGroupResult.setGroupValue(g.getGroupValue());
					String[] results = null;
					if(CollectionUtils.isNotEmpty(sds)){
						// Values are laid out row by row: document d's value for field i sits at d
						// * fields.length + i, so with 3 fields the second document's third value
						// is at index 5. A group with no documents keeps null results.
						results = new String[this.fields.length * sds.size()];
						int d = 0;
						for(SolrDocument doc : sds){
							for (int i = 0; i < this.fields.length; i++) {
								Object value = doc.getFieldValue(this.fields[i]);
								results[d * this.fields.length + i] = value == null ? "" : value.toString();
							}
							d++;
						}
					}
					solrGroupResult.setResults(results);
					groupList.add(solrGroupResult);
				}
			}
		}
		
		return groupList;
	}
	
	// 分词
		public static Set<String> analysis(String keywords) {
			// Tokenizes keywords with the shared IKAnalyzer and returns the distinct tokens in
			// first-seen order. It returns null when no token stream could be opened.
			Set<String> set = new LinkedHashSet<String>();
			StringReader reader = new StringReader(keywords);
			TokenStream ts = null;
			try {
				ts = analyzer.tokenStream("", reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (ts == null) {
				return null;
			}
			CharTermAttribute attribute = ts
					.getAttribute(CharTermAttribute.class);
			try {
				// The stream has to be reset before incrementToken. The finally block closes it
				// even when reading fails, and in that case the tokens read so far are still
				// returned.
				ts.reset();
				while (ts.incrementToken()) {
					// The term buffer can be longer than the token, so only length() characters
					// are copied.
					String word = new String(attribute.buffer(), 0, attribute
							.length());
					set.add(word);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					ts.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();

			return set;
		}

		// 词频统计
		public static List<String> extractKeywords(String text, int size) {
			// Counts how often each token occurs, orders the entries with StringUtil.sort and
			// returns up to size words in that order. size -1, or a size above the number of
			// distinct words, returns all of them. Zero or any other negative size returns an
			// empty list.
			Map<String, Integer> map = new HashMap<String, Integer>();
			StringReader reader = new StringReader(text);
			TokenStream ts = null;
			try {
				ts = analyzer.tokenStream("", reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (ts == null) {
				return null;
			}
			CharTermAttribute attribute = ts
					.getAttribute(CharTermAttribute.class);
			try {
				ts.reset();
				while (ts.incrementToken()) {
					String word = new String(attribute.buffer(), 0, attribute
							.length());
					Integer count = map.get(word);
					// A word seen for the first time starts at 1; the map never holds 0.
					if (count == null || count == 0)
						count = 1;
					else
						count++;
					map.put(word, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					ts.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();
			List<Map.Entry<String, Integer>> rt = StringUtil.sort(map);
			int rtSize = rt.size();
			// With 5 distinct words, a size of 10 or -1 becomes 5.
			if (size == -1 || size > rtSize) {
				size = rtSize;
			}
			List<String> rtList = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				rtList.add(rt.get(i).getKey());
				System.out.println(rt.get(i).getKey() + " " + rt.get(i).getValue());
			}
			return rtList;
		}

		
		/**
		 * Like extractKeywords, but tokens shorter than wordLen characters are not counted; a
		 * wordLen of 0 or below keeps every token.
		 */
		public static List<String> extractKeywords(String text, int size, final int wordLen) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			StringReader reader = new StringReader(text);
			TokenStream ts = null;
			try {
				ts = analyzer.tokenStream("", reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (ts == null) {
				return null;
			}
			CharTermAttribute attribute = ts
					.getAttribute(CharTermAttribute.class);
			try {
				ts.reset();
				while (ts.incrementToken()) {
					String word = new String(attribute.buffer(), 0, attribute
							.length());
					// Skipped tokens never enter the map, so they cannot take one of the size
					// slots.
					if(word.length()<wordLen) continue;
					Integer count = map.get(word);
					if (count == null || count == 0)
						count = 1;
					else
						count++;
					map.put(word, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					ts.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();
			List<Map.Entry<String, Integer>> rt = StringUtil.sort(map);
			int rtSize = rt.size();
			if (size == -1 || size > rtSize) {
				size = rtSize;
			}
			List<String> rtList = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				rtList.add(rt.get(i).getKey());
			}
			return rtList;
		}

		/**
		 * Same counting and wordLen filter, but returns the sorted entries together with their
		 * counts. size -1, or a size above the number of entries, returns all of them.
		 */
		public static List<Map.Entry<String, Integer>> extractKeywordsWith(String text,
				int size, final int wordLen) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			StringReader reader = new StringReader(text);
			TokenStream ts = null;
			try {
				ts = analyzer.tokenStream("", reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (ts == null) {
				return null;
			}
			CharTermAttribute attribute = ts
					.getAttribute(CharTermAttribute.class);
			try {
				ts.reset();
				while (ts.incrementToken()) {
					String word = new String(attribute.buffer(), 0, attribute
							.length());
					if(word.length()<wordLen) continue;
					Integer count = map.get(word);
					if (count == null || count == 0)
						count = 1;
					else
						count++;
					map.put(word, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					ts.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();
			List<Map.Entry<String, Integer>> rt = StringUtil.sort(map);
			int rtSize = rt.size();
			if (size == -1 || size > rtSize) {
				size = rtSize;
			}
			// The result is a subList view backed by the sorted list. A negative size other than
			// -1 is outside subList's range and throws.
			List<Map.Entry<String, Integer>> rtList = rt.subList(0, size);
			return rtList;
		}
}
