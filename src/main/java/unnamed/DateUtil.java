package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time texts, taken from the device clock (which holds local time).
 */
public final class DateUtil {

	private DateUtil() {
	}

	/** "yyyy-MM-dd HH:mm:ss". */
	public static String format(Date date) {
		Calendar c = toCalendar(date);
		// 19 is the length of "yyyy-MM-dd HH:mm:ss".
		StringBuffer sb = new StringBuffer(19);
		appendDate(sb, c, '-');
		sb.append(' ');
		appendTime(sb, c);
		return sb.toString();
	}

	/** "yyyy-MM-dd HH:mm:ss+hh:mm" with the given offset from GMT in minutes. */
	public static String format(Date date, int tzMinutes) {
		StringBuffer sb = new StringBuffer(format(date));
		// Example: -330 gives "-05:30", and 0 gives "+00:00".
		int m = tzMinutes;
		sb.append(m < 0 ? '-' : '+');
		if (m < 0) {
			m = -m;
		}
		pad2(sb, m / 60);
		sb.append(':');
		pad2(sb, m % 60);
		return sb.toString();
	}

	/** "yyyyMMdd": sorts by date and is safe in a file name. */
	public static String formatDate(Date date) {
		StringBuffer sb = new StringBuffer(8);
		// A separator of 0 means no separator, so the result is eight digits.
		appendDate(sb, toCalendar(date), (char) 0);
		return sb.toString();
	}

	/** "HH:mm:ss". */
	public static String formatTime(Date date) {
		StringBuffer sb = new StringBuffer(8);
		appendTime(sb, toCalendar(date));
		return sb.toString();
	}

	/** Date and time for people: same as format(Date). */
	public static String formatDateTime(Date date) {
		return format(date);
	}

	private static Calendar toCalendar(Date date) {
		// A new Calendar on each call, so no state is shared between threads.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	/** Appends year, month and day, with sep between them unless sep is 0. */
	private static void appendDate(StringBuffer sb, Calendar c, char sep) {
		// The year is not padded; only month and day get two digits.
		sb.append(c.get(Calendar.YEAR));
		if (sep != 0) {
			sb.append(sep);
		}
		pad2(sb, c.get(Calendar.MONTH) + 1);
		if (sep != 0) {
			sb.append(sep);
		}
		pad2(sb, c.get(Calendar.DAY_OF_MONTH));
	}

	private static void appendTime(StringBuffer sb, Calendar c) {
		pad2(sb, c.get(Calendar.HOUR_OF_DAY));
		sb.append(':');
		pad2(sb, c.get(Calendar.MINUTE));
		sb.append(':');
		pad2(sb, c.get(Calendar.SECOND));
	}

	private static void pad2(StringBuffer sb, int v) {
		// 7 becomes "07"; values of 10 and up are appended as they are.
		if (v < 10) {
			sb.append('0');
		}
		sb.append(v);
	}
}
