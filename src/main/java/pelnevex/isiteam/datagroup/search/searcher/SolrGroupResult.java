package pelnevex.isiteam.datagroup.search.searcher;

/**
 * 分组后lucene检索结果封装
 * 
 */
public class SolrGroupResult {
	/**
	 * groupField的值
	 */
	private String groupValue;
	/**
	 * 本组共结果数目
	 */
	private long numfound;
	
	/**
	 * The values of the group's documents one document after another, each in the order of the
	 * requested fields. Stored and returned as the same array reference, with no copy in either
	 * direction.
	 */
	String[]results;

	public String getGroupValue() {
		return groupValue;
	}

	public void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	public long getNumfound() {
		return numfound;
	}

	public void setNumfound(long numfound) {
		this.numfound = numfound;
	}

	public String[] getResults() {
		return results;
	}

	public void setResults(String[] results) {
		this.results = results;
	}

}
