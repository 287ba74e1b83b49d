package com.evnerex.huichan.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

	/**
	 * A server time "yyyy-MM-dd HH:mm:ss" shown as "yyyy-MM-dd HH:mm"; anything else is returned
	 * as it is.
	 */
	public static String parseDateByFormatDefault(String date) {
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			return out.format(in.parse(date));
		} catch (Exception e) {
			return date;
		}
	}
}
