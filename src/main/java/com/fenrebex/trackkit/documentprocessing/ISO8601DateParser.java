package com.fenrebex.trackkit.documentprocessing;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 (xsd:dateTime) text for GPX time, KML when and the CSV date column.
 */
public class ISO8601DateParser {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Date, optional time with optional seconds and fraction, optional zone (Z or an offset such as
	 * +02:00, +0200, +02). Text without a zone is taken as UTC, as GPX prescribes.
	 */
	private static final Pattern DATE_TIME = Pattern.compile(
			"(-?\\d{4,})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
					+ "(Z|[+-]\\d{2}(?::?(\\d{2}))?)?");

	/**
	 * Parses ISO 8601 date and time text.
	 *
	 * @return the date, or null when the text is empty or not ISO 8601.
	 */
	public static Date parse(String input) {
		if (input == null) {
			return null;
		}
		Matcher m = DATE_TIME.matcher(input.trim());
		if (!m.matches()) {
			return null;
		}
		Calendar calendar = new GregorianCalendar(UTC);
		calendar.clear();
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
				Integer.parseInt(m.group(3)),
				m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
				m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
				m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
		if (m.group(7) != null) {
			// Only milliseconds are kept: ".5" is 500 ms, ".123456" is 123 ms.
			calendar.set(Calendar.MILLISECOND,
					Integer.parseInt((m.group(7) + "00").substring(0, 3)));
		}
		long time = calendar.getTimeInMillis();
		String zone = m.group(8);
		if (zone != null && !zone.equals("Z")) {
			int minutes = Integer.parseInt(zone.substring(1, 3)) * 60
					+ (m.group(9) != null ? Integer.parseInt(m.group(9)) : 0);
			time -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60000L;
		}
		return new Date(time);
	}

	/**
	 * Formats the date as UTC ISO 8601 to the second, e.g. 2020-01-05T13:02:03Z.
	 *
	 * @return the text, or an empty string for a null date.
	 */
	public static String toString(Date date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(UTC);
		return format.format(date);
	}
}
