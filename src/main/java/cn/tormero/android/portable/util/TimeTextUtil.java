package cn.tormero.android.portable.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a server time (epoch seconds) into the text shown to the user: "Just now", minutes ago,
 * today's or yesterday's time, or a date.
 */
public class TimeTextUtil {

	public static String formatTimestamp(long ts) {
		// Seconds to milliseconds, e.g. 90 becomes 90000.
		long millis = ts * 1000;
		Calendar now = Calendar.getInstance();
		long diff = now.getTimeInMillis() - millis;
		// Negative differences also land here.
		if (diff < 60 * 1000L) {
			// Also for times slightly ahead of the device clock.
			return "Just now";
		}
		if (diff < 60 * 60 * 1000L) {
			// Truncates, e.g. 150000 ms gives 2 minutes.
			long minutes = diff / (60 * 1000L);
			return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		Date date = then.getTime();
		if (sameDay(then, now)) {
			return "Today " + format("HH:mm", date);
		}
		// The year is read before the day is subtracted, since stepping back from the first day of
		// a year changes it.
		int year = now.get(Calendar.YEAR);
		now.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(then, now)) {
			return "Yesterday " + format("HH:mm", date);
		}
		// The same calendar year as now gives a date without the year.
		if (then.get(Calendar.YEAR) == year) {
			return format("MM-dd HH:mm", date);
		}
		return format("yyyy-MM-dd", date);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
