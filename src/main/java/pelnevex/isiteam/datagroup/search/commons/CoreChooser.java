package pelnevex.isiteam.datagroup.search.commons;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class CoreChooser {
    private static Logger logger = Logger.getLogger(CoreChooser.class);
     public static List<String> getCoresByType(List<String> servers, String corePrefix) {
    	List<String> coreUlrList = new LinkedList<String>();
    	for(String server : servers){
    		String infoUri = "http://" + server + "/solr/commons/solrinfo.jsp";
    		CoreInfoHandler handler= new CoreInfoHandler();
			List<Status> status = handler.getStatus(infoUri);
    		for(Status s : status){
    			if(s.getCoreName().startsWith(corePrefix+"$")){
    				String coreUrl = "http://" +  server + "/solr/" + s.getCoreName();
    				coreUlrList.add(coreUrl);
    			}
    		}
		}
		return coreUlrList;
	}
    
    public static List<String> getAllCores(List<String> servers) {
    	List<String> coreUlrList = new LinkedList<String>();
    	for(String server : servers){
    		String infoUri = "http://" + server + "/solr/commons/solrinfo.jsp";
    		CoreInfoHandler handler= new CoreInfoHandler();
			List<Status> status = handler.getStatus(infoUri);
    		for(Status s : status){
    			String coreUrl = "http://" +  server + "/solr/" + s.getCoreName();
    			coreUlrList.add(coreUrl);
    		}
		}
		return coreUlrList;
	}
     public static List<String> getAllNormalCores(List<String> servers,String... prefixs) {
      // No prefixes means no cores, and no server is contacted.
      if(prefixs==null || prefixs.length==0)return new ArrayList<String>(0);
      List<String> coreUlrList = new LinkedList<String>();
      for(String server : servers){
       String infoUri = "http://" + server + "/solr/commons/solrinfo.jsp";
       logger.debug("infopage\t" + infoUri);
       System.out.println("infopage" + "\t"+infoUri);
       CoreInfoHandler handler= new CoreInfoHandler();
       List<Status> status = handler.getStatus(infoUri);
       for(Status s : status){
        String coreName = s.getCoreName();
        // A core is added once per matching prefix, so repeating a prefix in the array duplicates
        // its URLs.
        for(String prefix:prefixs){
         if(s.getCoreName().startsWith(prefix+"$")){
          String coreUrl = "http://" +  server + "/solr/" + coreName;
          coreUlrList.add(coreUrl);
         }
        }
       }
  }
  return coreUlrList;
 }

    public static void main(String[] args) {
        PropertyConfigurator.configure("conf/log4j.properties"); 
        new CoreChooser();
    }

}
