/*
 * Fetches the Solr master and slave addresses from Redis and holds them in a per-instance map. The
 * map uses the keys "solr_master" (a String, null when unavailable) and "solr_slaves" (an
 * ArrayList of strings, possibly empty). The Redis host and port come from conf/search.properties,
 * which the static block reads once into fields shared by all instances. Constructors call init,
 * which fills the map; get and getConfigMap only read it afterwards.
 */
package pelnevex.isiteam.datagroup.search.commons;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class ConfigReader {

    /**
     * Filled only by init; it stays empty when init returns early, so get then yields null for
     * both keys.
     */
    private HashMap<String, Object> configMap = new HashMap<String, Object>();
    private static String redis_host;
    private static int redis_port;

    private static final Logger logger = Logger.getLogger(ConfigReader.class);
    static {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream("conf/search.properties");
            properties.load(in);
            redis_host = properties.getProperty("search_config_redis_host");
            // A missing port key parses the default "-1", which is the marker init checks for.
            redis_port = Integer.parseInt(properties.getProperty("search_config_redis_port", "-1"));
        } catch (Exception e) {
            logger.error("load search.properties error!", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    public ConfigReader() {
        init(redis_host, redis_port);

    }

    public ConfigReader(String redis_host, int redis_port) {
        init(redis_host, redis_port);
    }

    public ConfigReader(String redis_config_key) {
        init(redis_host, redis_port);
    }


    public void init(String redis_host, int redis_port) {
        // Either a null host or a port of -1 makes init return before contacting Redis.
        if (redis_host == null || redis_port == -1) {
            return;
        }
        String solr_master = null;
        String solr_slaves = null;
        int time = 1;

        // Makes up to four attempts: time goes 1→2→3→4 on the first three failures, and the fourth
        // failure breaks out. Each failure waits 5 s, including the last one, so an unreachable
        // Redis blocks the caller for about 20 s and leaves both values null.
        while (true) {
            Jedis redis = new Jedis(redis_host, redis_port);
            try {
                solr_master = redis.get("solr_master");
                solr_slaves = redis.get("solr_slaves");
                redis.disconnect();
                break;
            } catch (Exception e) {
                redis.disconnect();
                logger.error("connect to redis error", e);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                }
                if (time <= 3) {
                    time++;
                } else {
                    break;
                }
            }
        }
        List<String> slaveServers = new ArrayList<String>();
        if (solr_slaves != null) {
            // Entries are split on commas without trimming, so "h1:8983,h2:8983" gives two entries
            // and an empty string gives one empty entry.
            for (String solr_slave : solr_slaves.split(",")) {
                slaveServers.add(solr_slave);
            }
        }
        configMap.put("solr_master", solr_master);
        configMap.put("solr_slaves", slaveServers);
    }

    public HashMap<String, Object> getConfigMap() {
        // Returns the live map, not a copy, so changes a caller makes are seen by later get calls.
        return this.configMap;
    }

    public Object get(String key) {
        return configMap.get(key);
    }

    public static void main(String[] args) {
        ConfigReader configReader = new ConfigReader();
        configReader.getConfigMap();
        @SuppressWarnings("unchecked")
        ArrayList<String> slaveServers = (ArrayList<String>) configReader.get("solr_slaves");
        // Needs at least two slave entries; with fewer, get(1) throws.
        System.out.println("random-->" + slaveServers.get(0) + ";" + slaveServers.get(1));
    }

}
