/*
 * Checks that the no-argument ConfigReader reads solr_master as one host:port string and
 * solr_slaves as a list. A null host gives an empty config map, and a negative port gives null
 * values.
 */
package pelnevex.isiteam.datagroup.search.commons;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Against the Redis of stubs/start.sh.
 */
public class ConfigReaderTest {

	@Test
	public void readsMasterAndSlavesFromRedis() {
		ConfigReader reader = new ConfigReader();
		assertEquals("localhost:8983", reader.get("solr_master"));
		assertEquals(Arrays.asList("localhost:8983", "localhost:8984"), reader.get("solr_slaves"));
	}

	@Test
	public void noHostOrNoPortGivesNoValues() {
		assertTrue(new ConfigReader(null, 6379).getConfigMap().isEmpty());
		assertNull(new ConfigReader("localhost", -1).get("solr_slaves"));
	}
}
