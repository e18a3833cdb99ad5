/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: date text as yyyy-MM-dd and yyyy-MM-dd HH:mm:ss. */
package com.dradavo.data.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String DATE = "yyyy-MM-dd";

	private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	public static String getStringTime(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String convertDateToString(Date date) {
		return getStringTime(DATE, date);
	}

	public static String convertDateTimeToString(Date date) {
		return getStringTime(DATETIME, date);
	}

	public static Date convertStringToDate(String value) {
		return parse(DATE, value);
	}

	public static Date convertStringToDateTime(String value) {
		return parse(DATETIME, value);
	}

	private static Date parse(String pattern, String value) {
		try {
			return new SimpleDateFormat(pattern).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(value, e);
		}
	}
}
