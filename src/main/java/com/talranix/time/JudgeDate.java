package com.talranix.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 判断日期格式
 */
public class JudgeDate
{
	/**
	 * True when str is a real date written exactly in the pattern, zero-padding included: with
	 * "yyyy-MM-dd HH:mm:ss", "2016-03-05 09:05:00" is a date, "2016-3-5 9:5", "2016-02-30 10:00:00"
	 * and "" are not.
	 */
	public static boolean isDate(String str, String pattern)
	{
		if (str == null || str.length() == 0)
			return false;
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINESE);
		// Strict parsing rejects overflowing fields such as February 30 instead of rolling them
		// into March.
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(str, position);
		// The index check rejects trailing text; the round trip rejects unpadded fields like
		// "9:5".
		return date != null && position.getIndex() == str.length() && format.format(date).equals(str);
	}
}
