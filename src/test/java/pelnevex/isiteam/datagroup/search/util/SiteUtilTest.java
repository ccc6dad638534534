/*
 * Checks three SiteUtil methods. getSite splits a "site:" prefix from the rest of a query and
 * keeps the spaces. reverseStringByDot turns a URL or host into the reversed dotted site form.
 * isHost accepts letters, digits and single dots.
 */
package pelnevex.isiteam.datagroup.search.util;

import static org.junit.Assert.*;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class SiteUtilTest {

	@Test
	public void getSiteSplitsTheSiteFromTheQuery() {
		assertArrayEquals(new String[] { "sina.com.cn ", " news" }, SiteUtil.getSite("site:sina.com.cn news"));
		assertArrayEquals(new String[] { "news" }, SiteUtil.getSite("news"));
		assertEquals(0, SiteUtil.getSite("").length);
	}

	@Test
	public void getSiteKeepsEachThreadsOwnMatch() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// Two threads call getSite at once on different inputs, and each result must come from its
		// own input.
		Future<?> other = pool.submit(() -> {
			for (int i = 0; i < 100000; i++) {
				assertEquals("qq.com", SiteUtil.getSite("site:qq.com")[0]);
			}
		});
		for (int i = 0; i < 100000; i++) {
			assertEquals("sina.com.cn ", SiteUtil.getSite("site:sina.com.cn news")[0]);
		}
		other.get();
		pool.shutdown();
	}

	@Test
	public void reverseStringByDotDropsSchemeWwwPathAndEmptySegments() {
		// Scheme, www and path are dropped and the host is lower-cased, so News becomes news.
		assertEquals("cn.com.sina.news.", SiteUtil.reverseStringByDot("http://www.News.sina.com.cn/a/b.html"));
		// A leading dot yields no empty segment, and a blank input yields "".
		assertEquals("com.a.sina.", SiteUtil.reverseStringByDot(".sina.a.com"));
		assertEquals("", SiteUtil.reverseStringByDot(" "));
	}

	@Test
	public void isHostTakesLettersDigitsAndSingleDots() {
		assertTrue(SiteUtil.isHost("news.sina.com.cn"));
		assertFalse(SiteUtil.isHost("sina@.com.cn"));
		assertFalse(SiteUtil.isHost("sina..com"));
		assertFalse(SiteUtil.isHost(""));
	}
}
