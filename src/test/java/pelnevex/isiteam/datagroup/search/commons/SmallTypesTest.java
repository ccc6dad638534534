/*
 * Checks that SortOrder.reverse swaps asc and desc. It also checks that NoSuchThingException
 * prints its info in brackets after the class name while getMessage stays null.
 */
package pelnevex.isiteam.datagroup.search.commons;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmallTypesTest {

	@Test
	public void sortOrderReverses() {
		assertEquals(SortOrder.asc, SortOrder.desc.reverse());
		assertEquals(SortOrder.desc, SortOrder.asc.reverse());
	}

	@Test
	public void noSuchThingExceptionShowsItsInfo() {
		NoSuchThingException e = new NoSuchThingException("core news$3");
		assertEquals("NoSuchThingException[core news$3]", e.toString());
		assertNull(e.getMessage());
	}
}
