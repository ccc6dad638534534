/*
 * Checks TimeUtil conversions between Date and the patterns yyyy-MM-dd HH:mm:ss, yyyyMMddHHmmss
 * and their shorter forms. It also covers date arithmetic, getting the hour, and inclusive
 * comparison of yyyyMMdd strings. One test checks that parsing and formatting give correct results
 * when two threads use them at once.
 */
package pelnevex.isiteam.datagroup.search.util;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class TimeUtilTest {

	@Test
	public void formatsAndParses() {
		Date date = TimeUtil.parse2YYYY_MM_DD_HH_MM_SS("2011-12-13 14:15:06");
		assertEquals("20111213141506", TimeUtil.format2YYYYMMDDHHMMSS(date));
		assertEquals("2011-12-13", TimeUtil.format2YYYY_MM_DD(TimeUtil.parse2YYYYMMDDHHMMSS("20111213141506")));
		assertEquals("2011121314", TimeUtil.format2YYYYMMDDHH(date));
		// A string in another pattern parses to null instead of throwing, and formatting null
		// gives "".
		assertNull(TimeUtil.parse2YYYY_MM_DD("13/12/2011"));
		assertEquals("", TimeUtil.format2YYYYMMDD(null));
	}

	@Test
	public void formatsAndParsesOnSeveralThreadsAtOnce() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// The two threads parse and format different dates at the same time, so any mix-up between
		// them would show as a wrong string.
		Future<?> other = pool.submit(() -> {
			for (int i = 0; i < 20000; i++) {
				assertEquals("19990101000000", TimeUtil.format2YYYYMMDDHHMMSS(TimeUtil.parse2YYYY_MM_DD("1999-01-01")));
			}
		});
		for (int i = 0; i < 20000; i++) {
			assertEquals("20111213141506", TimeUtil.format2YYYYMMDDHHMMSS(TimeUtil.parse2YYYY_MM_DD_HH_MM_SS("2011-12-13 14:15:06")));
		}
		other.get();
		pool.shutdown();
	}

	@Test
	public void plusAndMinusMoveAcrossLargerFields() {
		Date date = TimeUtil.parse2YYYY_MM_DD("2011-12-31");
		// Adding a day to Dec 31 rolls into the next year; a month before Dec 31 gives Nov 30, the
		// last day of the shorter month.
		assertEquals("2012-01-01", TimeUtil.format2YYYY_MM_DD(TimeUtil.plus(date, Calendar.DAY_OF_MONTH, 1)));
		assertEquals("2011-11-30", TimeUtil.format2YYYY_MM_DD(TimeUtil.minus(date, Calendar.MONTH, 1)));
		// Taking 30 minutes from midnight crosses into the previous day.
		assertEquals("2011-12-30 23:30:00",
				TimeUtil.format2YYYY_MM_DD_HH_MM_SS(TimeUtil.minusMinuts(date, 30)));
	}

	@Test
	public void getHourNeedsAFullTimeElseFallsBack() {
		assertEquals("14", TimeUtil.getHour("2011-12-13 14:15:06"));
		// Without a time part getHour falls back to "25"; the two-argument form returns its second
		// argument for null.
		assertEquals("25", TimeUtil.getHour("2011-12-13"));
		assertEquals("08", TimeUtil.getHour(null, "08"));
	}

	@Test
	public void betweenIsInclusive() {
		assertTrue(TimeUtil.between("20111213", "20111213", "20111231"));
		assertFalse(TimeUtil.between("20120101", "20111213", "20111231"));
	}

	@Test
	public void stripsPunctuationAndCuts() {
		// Separators are removed and the result is cut to the pattern's length; a shorter input is
		// kept as it is, and an empty one gives null.
		assertEquals("20111213", TimeUtil.getTimeYYYYMMDD("2011-12-13 14:15:06"));
		assertEquals("20111213141506", TimeUtil.getTimeYYYYMMDDHHMMSS("2011-12-13 14:15:06.123"));
		assertEquals("2011", TimeUtil.getTimeYYYYMMDD("2011"));
		assertNull(TimeUtil.getTimeYYYYMMDD(""));
		// The six-digit input, too short to hold an hour, gives null.
		assertEquals("2011121314", TimeUtil.getYYYYMMDDHH("20111213141506"));
		assertNull(TimeUtil.getYYYYMMDDHH("201112"));
	}
}
