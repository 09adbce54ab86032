/*
 * Shared date patterns plus helpers that format and parse with them, returning null instead of
 * throwing.
 */
package ru.zendavex.utill;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {
	private static final String TAG = "g";

	public static final SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat slashDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static final SimpleDateFormat fileStampFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SS");
	
	public static final String formatDate(final Date dateArg, final SimpleDateFormat format) {
		if (dateArg == null || format == null)
			return null;
		else
			return format.format(dateArg);
	}

	public static final Date parseDate(final String dateArg, final SimpleDateFormat format) {
		// The "00.00.0" placeholder is treated like a null argument, and any parse exception also
		// yields null, so callers must handle a null date.
		if (dateArg == null || format == null || "00.00.0".equals(dateArg))
			return null;
		
		try {
			return format.parse(dateArg);
		} catch (Exception e) {
			return null;
		}
	}
}
