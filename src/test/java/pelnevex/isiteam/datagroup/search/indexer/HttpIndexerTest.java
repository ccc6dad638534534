/*
 * Checks that HttpIndexer returns the URL of the core it wrote to, named index$1 on a chosen
 * server. It opens index$2 once the max index size is reached, and indexObject maps annotated bean
 * fields to index fields.
 */
package pelnevex.isiteam.datagroup.search.indexer;

import static org.junit.Assert.*;
import static pelnevex.isiteam.datagroup.search.SearchServers.*;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.solr.client.solrj.beans.Field;
import org.junit.Test;

public class HttpIndexerTest {

	/**
	 * Bean for indexObject: id keeps its field name, and the Field annotation stores headline as
	 * title.
	 */
	public static class News {
		@Field
		String id;
		@Field("title")
		String headline;

		News(String id, String headline) {
			this.id = id;
			this.headline = headline;
		}
	}

	@Test
	public void indexDataUsesAServerFromRedis() throws Exception {
		String name = uniqueName("indexer");
		String core = new HttpIndexer().indexData(name, docs("1|hello world", "2|other"));
		// The no-argument indexer may pick either configured server, so both URLs pass; the core
		// URL is the assertion's message.
		assertTrue(core, core.equals("http://" + SLAVES.get(0) + "/solr/" + name + "$1")
				|| core.equals("http://" + SLAVES.get(1) + "/solr/" + name + "$1"));
		assertEquals(1, count(core, "title:hello"));
	}

	@Test
	public void indexDataOpensTheNextCoreAtTheMaxIndexSize() throws Exception {
		String name = uniqueName("indexer");
		String first = "http://" + SLAVES.get(0) + "/solr/" + name + "$1";
		HttpIndexer indexer = new HttpIndexer(SLAVES.subList(0, 1));
		assertEquals(first, indexer.indexData(name, docs("1")));
		assertEquals(first, indexer.indexData(name, docs("2")));
		// With a limit of 0 the existing $1 counts as full, so the next call creates $2 while both
		// earlier documents stay in $1.
		indexer.setMaxIndexSize(0);
		String second = indexer.indexData(name, docs("3"));
		assertEquals("http://" + SLAVES.get(0) + "/solr/" + name + "$2", second);
		assertEquals(2, count(first, "*:*"));
		assertEquals(1, count(second, "id:3"));
	}

	@Test
	public void indexObjectMapsAnnotatedFields() throws Exception {
		Collection<Object> beans = new ArrayList<Object>();
		beans.add(new News("7", "annotated bean"));
		String core = new HttpIndexer(SLAVES).indexObject(uniqueName("beans"), beans);
		assertEquals(1, count(core, "id:7 AND title:bean"));
	}
}
