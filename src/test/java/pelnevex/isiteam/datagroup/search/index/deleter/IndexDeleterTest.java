/*
 * Indexes documents under a fresh name on the first slave and checks each IndexDeleter operation
 * by counting what the core still holds. The operations are deletes by id, by id list and by
 * pubtime (one day, before a day, or in a range), unloading with or without data, dropping empty
 * cores, and optimizing. A second slave served by failingSlave shows that one failing core makes
 * the result false while the working core is still changed.
 */
package pelnevex.isiteam.datagroup.search.index.deleter;

import static org.junit.Assert.*;
import static pelnevex.isiteam.datagroup.search.SearchServers.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.request.LukeRequest;
import org.junit.Test;

import pelnevex.isiteam.datagroup.search.commons.CoreInfoHandler;
import pelnevex.isiteam.datagroup.search.commons.Status;
import pelnevex.isiteam.datagroup.search.indexer.HttpIndexer;

public class IndexDeleterTest {

	private IndexDeleter deleter = new IndexDeleter();
	private String slave = SLAVES.get(0);
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own index name and
	 * cores.
	 */
	private String name = uniqueName("deleter");

	/**
	 * Returns the URL of the core that received the rows, which count then queries.
	 */
	private String indexOnOneSlave(String... rows) {
		return new HttpIndexer(Arrays.asList(slave)).indexData(name, docs(rows));
	}

	@Test
	public void deletesByIdAndByIdList() throws Exception {
		String core = indexOnOneSlave("1", "2", "3", "4");
		assertTrue(deleter.deleteById(name, "1"));
		assertTrue(deleter.deleteById(name, Arrays.asList("2", "3")));
		// Four documents minus ids 1, 2 and 3 leave only id 4.
		assertEquals(1, count(core, "*:*"));
		assertEquals(1, count(core, "id:4"));
		// A null or empty index name makes both forms return false.
		assertFalse(deleter.deleteById(null, "4"));
		assertFalse(deleter.deleteById("", Arrays.asList("4")));
	}

	@Test
	public void deletesByTime() throws Exception {
		String core = indexOnOneSlave("1|a|20120101", "2|a|20120115", "3|a|20120120", "4|a|20120201", "5|a|20120301");
		assertTrue(deleter.deleteByDateOnParticularTime(name, "pubtime", "20120115"));
		assertEquals(0, count(core, "id:2"));
		// The document dated 20120101 itself is deleted, so the "before" bound includes that day.
		assertTrue(deleter.deleteByDateBeforeParticularTime(name, "pubtime", "20120101"));
		assertEquals(0, count(core, "id:1"));
		// The range removes ids 3 and 4, with both ends included, leaving id 5 alone of the five.
		assertTrue(deleter.deleteByDateInRange(name, "pubtime", "20120120", "20120201"));
		assertEquals(1, count(core, "*:*"));
		assertFalse(deleter.deleteByDateInRange(null, "pubtime", "1", "2"));
	}

	@Test
	public void aFailingCoreMakesDeletesAndUnloadIndexReturnFalse() throws Exception {
		String core = indexOnOneSlave("1|a|20120101", "2|a|20120102", "3|a|20120103");
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// The stub's info page lists three cores of this index, so the deleter addresses it, and
		// every other request to it fails.
		String failing = failingSlave(asked, name + "$1", name + "$2", name + "$3");
		IndexDeleter withFailing = new IndexDeleter(Arrays.asList(slave, failing));

		// Both id deletes return false because of the stub, yet the real core has lost ids 1 and
		// 2: one document remains.
		assertFalse(withFailing.deleteById(name, "1"));
		assertFalse(withFailing.deleteById(name, Arrays.asList("2")));
		assertEquals(1, count(core, "*:*"));
		assertFalse(withFailing.deleteByDateOnParticularTime(name, "pubtime", "20120103"));
		assertFalse(withFailing.deleteByDateBeforeParticularTime(name, "pubtime", "20120103"));
		assertFalse(withFailing.deleteByDateInRange(name, "pubtime", "20120101", "20120103"));
		// The date deletes also reach the real core: every document is gone though each call
		// returned false.
		assertEquals(0, count(core, "*:*"));

		// Clears the log so that only the requests of unloadIndex are counted.
		asked.clear();
		assertFalse(withFailing.unloadIndex(name, false));
		// One UNLOAD per listed stub core, three in all, shows unloadIndex carries on after a
		// failure; the real core is gone too.
		assertEquals(3, asked.stream().filter(a -> a.contains("action=UNLOAD")).count());
		assertTrue(deleter.getAllCoreNameInSalve(slave, name).isEmpty());
	}

	@Test
	public void unloadEmptyCoreKeepsCoresWithDataAndOneOfAllEmpty() {
		HttpIndexer indexer = new HttpIndexer(Arrays.asList(slave));
		indexer.indexData(name, docs("1"));
		// A limit of 0 makes each later indexData open a new core, so the three documents land in
		// $1, $2 and $3.
		indexer.setMaxIndexSize(0);
		indexer.indexData(name, docs("2"));
		indexer.indexData(name, docs("3"));
		// Deleting id 3 leaves $3 without documents.
		deleter.deleteById(name, "3");

		assertTrue(deleter.unloadEmptyCore(name));
		// Only the empty $3 is unloaded; sorting makes the check independent of the listing order.
		assertEquals(Arrays.asList(name + "$1", name + "$2"), sorted(deleter.getAllCoreNameInSalve(slave, name)));

		deleter.deleteById(name, Arrays.asList("1", "2"));
		// With every core empty, one of them is still kept.
		deleter.unloadEmptyCore(name);
		assertEquals(1, deleter.getAllCoreNameInSalve(slave, name).size());
	}

	@Test
	public void unloadIndexKeepsOrDeletesItsData() {
		String other = uniqueName("deleter");
		indexOnOneSlave("1");
		new HttpIndexer(Arrays.asList(slave)).indexData(other, docs("1"));
		// Looked up before unloading, since the info page no longer lists the cores afterwards.
		File kept = indexDir(name), deleted = indexDir(other);

		assertTrue(deleter.unloadIndex(name, false));
		assertTrue(deleter.unloadIndex(other, true));
		assertTrue(deleter.getAllCoreNameInSalve(slave, name).isEmpty());
		assertTrue(deleter.getAllCoreNameInSalve(slave, other).isEmpty());
		// Unloading with false leaves the data directory on disk; with true it is removed.
		assertTrue(kept.exists());
		assertFalse(deleted.exists());
	}

	@Test
	public void optimizeMergesAwayDeletedDocuments() throws Exception {
		String core = indexOnOneSlave("1", "2");
		indexOnOneSlave("3");
		deleter.deleteById(name, "1");
		// A delete only marks the document, so maxDoc still counts all three until optimize merges
		// it away.
		assertEquals(3, maxDoc(core));
		deleter.optimize(name);
		assertEquals(2, maxDoc(core));

		// Second round without an index name: ids 2, 3 and 4 with 2 deleted leave a maxDoc of 2
		// after optimizeAll.
		indexOnOneSlave("4");
		deleter.deleteById(name, "2");
		deleter.optimizeAll();
		assertEquals(2, maxDoc(core));
	}

	private File indexDir(String indexName) {
		// The commons core's info page lists every core on the slave; returns null when the index
		// has no $1 core there.
		for (Status s : new CoreInfoHandler().getStatus("http://" + slave + "/solr/commons/solrinfo.jsp")) {
			if (s.getCoreName().equals(indexName + "$1")) {
				return new File(s.getIndexDir());
			}
		}
		return null;
	}

	private static int maxDoc(String core) throws Exception {
		// Luke's maxDoc counts deleted documents not yet merged, unlike the numFound of a query.
		return new LukeRequest().process(new CommonsHttpSolrServer(core)).getMaxDoc();
	}

	/**
	 * Sorts in place and returns the same list, so comparisons do not depend on listing order.
	 */
	private static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}
}
