/*
 * Static helpers that turn Dates and millisecond times into text with fixed patterns or
 * locale-chosen patterns, and parse text back into a Date. Each method builds a fresh
 * SimpleDateFormat per call, so no formatter instance is shared between threads.
 */
package com.samsung.android.mdw.util.date;

import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss"; 
	public static final String FORMAT_MILLI = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String FORMAT_MILLI_ONLY_TIME = "HH:mm:ss.SSS";
	
	public static String formatWithLocale(Locale locale, Date date, String skeleton) {
        String pattern;

        // getBestDateTimePattern exists only from API 17. On older releases the skeleton and
        // locale are ignored and the fixed FORMAT pattern is used.
        if(Build.VERSION.SDK_INT > 16) {
			pattern = DateFormat.getBestDateTimePattern(locale, skeleton);
        } else {
			pattern = FORMAT;
        }

        // The locale picks only the pattern; the formatter itself uses the default locale for
        // month and day names.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        return sdf.format(date);
    }
	
	public static String format(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
		return formatter.format(date);
	}
	
	public static String formatMS(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_MILLI);
		return formatter.format(date);
	}
	
	/**
	 * Format the date information.
	 * @param date The date.
	 * @return Formatted date. YYYY M-D
	 */
	public static String formatDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so a MONTH value of 2 prints as 3; no field is
		// zero-padded, so a day of 5 prints as 5, not 05.
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		return String.format("%d %d-%d", year, month, day);
	}
	
	public static String formatTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// Minutes are not padded either: 9 hours and 5 minutes gives "9:5".
		return String.format("%d:%d", hour, min);
	}
	
	public static Date getTodayTime() {
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}
		
	public static String formatString (String format, Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(format); 
		return formatter.format(date).toString();
	}

	public static Date parseDateFromString(String dateText, String format, Date defaultVal) {
		Date date = null;
		
		// A null or empty format falls back to FORMAT_MILLI.
		if (TextUtils.isEmpty(format)) {
			format = FORMAT_MILLI;
		}
		
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			date = formatter.parse(dateText);
		} catch (ParseException e) {
			e.printStackTrace();
			date = defaultVal;
		}
		
		return date;
	}
	public static String formatMSOnlyTime(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_MILLI_ONLY_TIME);
		return formatter.format(date);
	}

	public static String getCurrentTimeStr() {
		return getTimeStr(System.currentTimeMillis());
	}
	
	public static String getTimeStr(long dateTime) {
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_MILLI);
		// SimpleDateFormat.format accepts the boxed long as a millisecond count.
		return formatter.format(dateTime).toString();
	}
}
