/*
 * Formats, parses and trims date-time values held as Date objects or digit strings. The format and
 * parse methods share static SimpleDateFormat instances and are synchronized on the class; null
 * dates format to "", while null, empty or unreadable strings parse to null. The string helpers
 * strip punctuation and cut fixed-width prefixes.
 */
package pelnevex.isiteam.datagroup.search.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 
 * 时间工具类
 * 
 */
public class TimeUtil {
		
	// SimpleDateFormat is not thread-safe, so the methods that use these formats are synchronized.
	private static DateFormat dateFormatYYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
	private static DateFormat dateFormatYYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	private static DateFormat dateFormatYYYYMMDDHH = new SimpleDateFormat("yyyyMMddHH");
	
	private static DateFormat dateFormatYYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static DateFormat dateFormatYYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Unicode punctuation, symbols and separators such as spaces, so "2011-12-13 14:15:06" becomes
	 * "20111213141506".
	 */
	private static String regex = "\\pP|\\pS|\\pZ";
	
	public static String replacePunctuation(String time){
		if(time == null) 
			return "";
		return time.replaceAll(regex, "");
	}
	
	public static synchronized String format2YYYY_MM_DD(Date date) {
		if (date == null) 
			return "";
		
		return dateFormatYYYY_MM_DD.format(date);
	}
	
	public static synchronized String format2YYYYMMDD(Date date) {
		if (date == null) 
			return "";
		return dateFormatYYYYMMDD.format(date);
	}
	
	public static synchronized String format2YYYYMMDDHH(Date date) {
		if (date == null) 
			return "";
		return dateFormatYYYYMMDDHH.format(date);
	}
	
	public static synchronized Date parse2YYYY_MM_DD(String source) {
		if (source == null || "".equals(source)) {
			return null;
		}
		// SimpleDateFormat is lenient by default and parse reads from the start of the string,
		// ignoring any trailing text, so null comes back only when no date can be read at the
		// start.
		try {
			return dateFormatYYYY_MM_DD.parse(source);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static synchronized String format2YYYY_MM_DD_HH_MM_SS(Date date) {
		if (date == null) 
			return "";
		return dateFormatYYYY_MM_DD_HH_MM_SS.format(date);
	}
	
	public static synchronized String format2YYYYMMDDHHMMSS(Date date) {
		if (date == null) 
			return "";
		return dateFormatYYYYMMDDHHMMSS.format(date);
	}
	
	public static synchronized Date parse2YYYY_MM_DD_HH_MM_SS(String source) {
		if (source == null || "".equals(source)) {
			return null;
		}
		try {
			return dateFormatYYYY_MM_DD_HH_MM_SS.parse(source);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static synchronized Date parse2YYYYMMDDHHMMSS(String source) {
		if (source == null || "".equals(source)) {
			return null;
		}
		try {
			return dateFormatYYYYMMDDHHMMSS.parse(source);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * unit is a Calendar field constant and the amount is negated before adding, so minus(d,
	 * Calendar.DAY_OF_MONTH, 2) is two days earlier; date must not be null.
	 */
	public static Date minus(Date date, int unit, int howMany) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		calendar.add(unit, -1 * howMany);
		return calendar.getTime();
	}
	
	public static Date plus(Date date, int unit, int howMany) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		calendar.add(unit, howMany);
		return calendar.getTime();
	}
	
	 public static Date minusMinuts(Date date, int minuts) {
		Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, -1 * minuts);
        return calendar.getTime();
    }

	public static Date plusMinuts(Date date, int minuts) {
		Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minuts);
        return calendar.getTime();
    }
	
	public static String getTimeYYYYMMDD(String time){
		if(time == null || time.equals("")) 
			return null;
		
		time = replacePunctuation(time);
		
		// Shorter results are returned unchanged, not padded; "2011-12-13 14:15:06" gives
		// "20111213".
		if(time.length() > 8)
			time = time.substring(0, 8);
		return time;
	}
	
	public static String getTimeYYYYMMDDHHMMSS(String time){
		if(time == null || time.equals("")) 
			return null;
		
		time = replacePunctuation(time);
		
		if(time.length() > 14)
			time = time.substring(0, 14);
		
		
		return time;
	}
	
	public static String getHour(String time, String ...candidate) {
		// Needs at least 19 chars, the length of "yyyy-MM-dd HH:mm:ss", and reads the hour digits
		// at positions 11-12, so "2011-12-13 14:15:06" gives "14"; otherwise the first candidate,
		// or "25" if none, is returned.
		if (Validator.check(time) && time.length() > 18) {
			return time.substring(11, 13);
		}
		return (candidate != null && candidate.length > 0) ? candidate[0] : "25";
	}
	
	public static boolean between(String yourTime, String startTime, String endTime) {
		// Inclusive plain string comparison, which follows time order only when all three strings
		// share one fixed-width, zero-padded format; a null yourTime throws.
		if (yourTime.compareTo(startTime) >= 0 && yourTime.compareTo(endTime) <= 0)
			return true;
		else
			return false;
	}
	
	public static String getYYYYMMDDHH(String string) {
		if(string == null)
			return null;
		
		// Returns the first 10 chars, so "20111213141506" gives "2011121314", or null when the
		// input is shorter.
		if(string.length() < 10)
			return null;
		
		return string.substring(0, 10);
	}
	
	public static void main(String[] args) {
		System.out.println(getYYYYMMDDHH("20111213141506"));
	}
}
