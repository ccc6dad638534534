/*
 * Checks that updateData replaces a document whose id already exists in the core holding it, and
 * indexes an unknown id into some core of the index. It returns false for an index name with no
 * core.
 */
package pelnevex.isiteam.datagroup.search.index.updater;

import static org.junit.Assert.*;
import static pelnevex.isiteam.datagroup.search.SearchServers.*;

import org.junit.Test;

import pelnevex.isiteam.datagroup.search.commons.CoreChooser;
import pelnevex.isiteam.datagroup.search.indexer.HttpIndexer;

public class IndexUpdaterTest {

	@Test
	public void replacesADocumentInItsCoreAndIndexesANewOne() throws Exception {
		String name = uniqueName("updater");
		String first = new HttpIndexer(SLAVES.subList(1, 2)).indexData(name, docs("1|old title", "2|kept"));

		assertTrue(new IndexUpdater().updateData(docs("1|new title", "3|added"), name, "id"));

		assertEquals(1, count(first, "id:1 AND title:new"));
		assertEquals(0, count(first, "title:old"));
		long added = 0;
		// The new document may land in any core of the index, so the counts are summed over all of
		// them.
		for (String core : CoreChooser.getCoresByType(SLAVES, name)) {
			added += count(core, "id:3");
		}
		assertEquals(1, added);
	}

	@Test
	public void anIndexWithNoCoreIsNotUpdated() {
		assertFalse(new IndexUpdater(SLAVES).updateData(docs("1"), uniqueName("updater"), "id"));
	}
}
