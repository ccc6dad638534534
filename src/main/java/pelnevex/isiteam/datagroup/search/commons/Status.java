/*
 * Holds one core's entry from the status page. Gson fills the fields by matching JSON keys to the
 * field names, so renaming a field breaks parsing.
 */
package pelnevex.isiteam.datagroup.search.commons;

public class Status {
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILED = "FAILED";
	private String returnCode;
	/**
	 * Core names of an index have the form "<index>$<suffix>", which the prefix filters rely on.
	 */
	private String coreName;
	private String indexDir;
	private String lastUpdateTime;
	/**
	 * IndexDeleter treats a value below 100 as an empty core; an entry without this key keeps 0.
	 */
	private long fileLength;
	public String getCoreName() {
		return coreName;
	}
	public void setCoreName(String coreName) {
		this.coreName = coreName;
	}

	public String getIndexDir() {
		return indexDir;
	}
	public void setIndexDir(String indexDir) {
		this.indexDir = indexDir;
	}
	
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	public String getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public long getFileLength() {
		return fileLength;
	}
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
	@Override
	public String toString() {
		return "Status [coreName=" + coreName + ", fileLength=" + fileLength
				+ ", indexDir=" + indexDir + ", lastUpdateTime="
				+ lastUpdateTime + ", returnCode=" + returnCode + "]";
	}

}
