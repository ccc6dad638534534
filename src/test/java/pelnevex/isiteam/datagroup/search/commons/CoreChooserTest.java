/*
 * Indexes one name on each of two servers and a second name on one of them, then checks how
 * CoreChooser lists cores. It lists them by index name across servers, as URLs ending in "$1",
 * lists all normal cores of several names, and lists every core of the servers, including
 * isireserve. An unreachable server gives an empty list instead of an exception.
 */
package pelnevex.isiteam.datagroup.search.commons;

import static org.junit.Assert.*;
import static pelnevex.isiteam.datagroup.search.SearchServers.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pelnevex.isiteam.datagroup.search.indexer.HttpIndexer;

public class CoreChooserTest {

	@Test
	public void listsTheCoresOfAnIndexOnEveryServer() {
		String name = uniqueName("chooser");
		String other = uniqueName("chooser");
		new HttpIndexer(SLAVES.subList(0, 1)).indexData(name, docs("1"));
		new HttpIndexer(SLAVES.subList(1, 2)).indexData(name, docs("2"));
		new HttpIndexer(SLAVES.subList(1, 2)).indexData(other, docs("3"));
		List<String> expected = Arrays.asList("http://" + SLAVES.get(0) + "/solr/" + name + "$1",
				"http://" + SLAVES.get(1) + "/solr/" + name + "$1");

		// One "$1" core per server that holds the index, listed in the order of SLAVES.
		assertEquals(expected, CoreChooser.getCoresByType(SLAVES, name));
		// Three cores: name on both servers plus other on the second.
		assertEquals(3, CoreChooser.getAllNormalCores(SLAVES, name, other).size());
		// With no index names given, the list is empty.
		assertTrue(CoreChooser.getAllNormalCores(SLAVES).isEmpty());
		List<String> all = CoreChooser.getAllCores(SLAVES);
		assertTrue(all.containsAll(expected));
		assertTrue(all.contains("http://" + SLAVES.get(1) + "/solr/isireserve"));
	}

	@Test
	public void anUnreachablePageGivesNoCores() {
		assertTrue(new CoreInfoHandler().getStatus("http://localhost:1/solr/commons/solrinfo.jsp").isEmpty());
		assertTrue(CoreChooser.getCoresByType(Arrays.asList("localhost:1"), "news").isEmpty());
	}
}
