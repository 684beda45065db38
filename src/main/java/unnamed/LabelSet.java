package unnamed;

import java.util.Calendar;

/**
 * A cron-like schedule: the sets of minutes, hours, days, months and weekdays at which it is due,
 * each held as a bit mask. An empty day, month or weekday mask means "any"; a schedule with no
 * minute or no hour is off.
 */
public final class LabelSet {

	/** Bit n set: due in minute n (0..59). */
	public long minutes;
	/** Bit n set: due in hour n (0..23). */
	public int hours;
	/** Bit n set: due on day of month n (1..31); 0 = every day. */
	public int days;
	/** Bit n set: due in month n (0 = January, as Calendar.MONTH); 0 = every month. */
	public int months;
	/** Bit n set: due on Calendar.DAY_OF_WEEK n (1 = Sunday .. 7 = Saturday); 0 = every weekday. */
	public int weekdays;
	/** Event posted when the schedule is due. */
	public int eventId;

	public LabelSet() {
	}

	/** True when the schedule has at least one minute and one hour. */
	public boolean isEnabled() {
		return minutes != 0L && hours != 0;
	}

	/** True when the schedule is due at the minute the calendar holds. */
	public boolean matches(Calendar now) {
		if (!isEnabled()) {
			return false;
		}
		// 1L is needed because minutes reach 59; an int shift would wrap at 32.
		if ((minutes & (1L << now.get(Calendar.MINUTE))) == 0L) {
			return false;
		}
		if ((hours & (1 << now.get(Calendar.HOUR_OF_DAY))) == 0) {
			return false;
		}
		// Day n uses bit n, so bit 0 is unused and day 31 is the int's sign bit.
		if (days != 0 && (days & (1 << now.get(Calendar.DAY_OF_MONTH))) == 0) {
			return false;
		}
		if (months != 0 && (months & (1 << now.get(Calendar.MONTH))) == 0) {
			return false;
		}
		// DAY_OF_WEEK runs 1..7, so bit 0 of weekdays is unused.
		return weekdays == 0 || (weekdays & (1 << now.get(Calendar.DAY_OF_WEEK))) != 0;
	}
}
