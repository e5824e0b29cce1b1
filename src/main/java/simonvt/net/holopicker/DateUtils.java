package simonvt.net.holopicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * reformat date
	 * 
	 * @param date
	 *            the date text
	 * @param from
	 *            pattern used to parse the date
	 * @param to
	 *            pattern used to format the result
	 * @return the reformatted date, or an empty string if it could not be parsed
	 */
	public static String reformatDate(String date, String from, String to) {
		// If parsing or formatting fails, the stack trace is printed and this empty string is
		// returned.
		String result = "";
		SimpleDateFormat fromFormat = new SimpleDateFormat(from);
		Date parsed = new Date();
		try {
			parsed = fromFormat.parse(date);
			SimpleDateFormat toFormat = new SimpleDateFormat(to);
			if (toFormat != null) {
				result = toFormat.format(parsed);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any other exception, such as one caused by a null argument, also yields the empty
			// string.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Converts the year of a date between the Gregorian and the ROC calendar
	 * (years above 1000 lose 1911, others gain 1911).
	 * 
	 * @param date
	 *            the date text
	 * @param beforePattern
	 *            pattern used to parse the date
	 * @param afterPattern
	 *            pattern used to format the result
	 * @return the converted date, an empty string for a null date, or null if
	 *         it could not be parsed
	 */
	public static String convertRocYear(String date, String beforePattern,
			String afterPattern) {
		// A null date gives the empty string, but a parse failure gives null, so callers must
		// handle both.
		if (date == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(beforePattern);
		SimpleDateFormat sdf2 = new SimpleDateFormat(afterPattern);
		String result = null;
		Calendar ca = Calendar.getInstance();
		try {
			ca.setTime(sdf.parse(date));
			// Years above 1000 are taken as Gregorian and lose 1911, so 2020 becomes 109. Smaller
			// years gain 1911, so 109 becomes 2020. The day is kept in the Gregorian year, since
			// a calendar's own year 73 has no 29 February where 1984 has one: the ROC year is
			// written, or read, as literal text beside it.
			int year = ca.get(Calendar.YEAR);
			if (year > 1000) {
				result = new SimpleDateFormat(withYear(afterPattern, year - 1911)).format(ca.getTime());
			} else {
				result = sdf2.format(new SimpleDateFormat(withYear(beforePattern, year) + " yyyy")
						.parse(date + " " + (year + 1911)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** The pattern with its run of year letters replaced by the year as quoted, zero-padded text. */
	private static String withYear(String pattern, int year) {
		int start = pattern.indexOf('y');
		int end = pattern.lastIndexOf('y') + 1;
		return pattern.substring(0, start) + "'" + String.format("%0" + (end - start) + "d", year) + "'"
				+ pattern.substring(end);
	}

}
