package com.talranix.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 数据类型转换
 */
public class Parse {
	/**
	 * Created on first use; synchronized so that threads share the one instance.
	 */
	private static Parse instance;

	private Parse() {
	}

	public static synchronized Parse getInstance() {
		if (instance == null) {
			instance = new Parse();
		}
		return instance;
	}

	/**
	 * Never null: null gives "", anything else its toString().
	 */
	public String isNull(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * true only for Boolean.TRUE or the text "true" (any case); null and anything else are false.
	 */
	public boolean parseBool(Object o) {
		return Boolean.parseBoolean(isNull(o).trim());
	}

	/**
	 * Numbers are converted; text is parsed, a decimal text is cut to its whole part; missing or
	 * unparsable input gives 0.
	 */
	public int parseInt(Object o) {
		if (o instanceof Number) {
			// A Long beyond the int range wraps round. A Double is cut to its whole part and held
			// within the int range.
			return ((Number) o).intValue();
		}
		String s = isNull(o).trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// Text such as "12.9" gives 12 and "-3.7" gives -3. Text that is not a number at all
			// gives 0 through parseDouble.
			return (int) parseDouble(s);
		}
	}

	/**
	 * As parseInt, for long values; 0 for missing or unparsable input.
	 */
	public long parseLong(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		String s = isNull(o).trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) parseDouble(s);
		}
	}

	/**
	 * Numbers are converted, text (String, CharSequence such as a TextView's text) is parsed;
	 * missing, unparsable or non-finite input gives 0.
	 */
	public double parseDouble(Object o) {
		double d;
		if (o instanceof Number) {
			d = ((Number) o).doubleValue();
		} else {
			try {
				d = Double.parseDouble(isNull(o).trim());
			} catch (NumberFormatException e) {
				d = 0;
			}
		}
		// Text such as "NaN" or "Infinity" parses, and numbers can hold these values too; all of
		// them become 0.
		return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
	}

	/**
	 * parseDouble rounded (half up) to the decimals the DecimalFormat pattern allows, e.g.
	 * "#.##" gives 2.35 for 2.345.
	 */
	public double parseDouble(Object o, String pattern) {
		// Locale.US fixes '.' as the separator and grouping is off, so the formatted text can be
		// parsed back.
		DecimalFormat df = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
		df.setRoundingMode(RoundingMode.HALF_UP);
		df.setGroupingUsed(false);
		// Going through the text form rounds the value as written: "2.345" gives 2.35 with
		// HALF_UP.
		return parseDouble(df.format(new BigDecimal(String.valueOf(parseDouble(o)))));
	}

	/**
	 * Never null: a map is copied into a new HashMap, a JSON object text is decoded, anything
	 * else gives an empty map.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> parseMap(Object o) {
		if (o instanceof String) {
			// Text that is not JSON, or fails to parse, stays a String and so gives an empty map.
			o = Resolve.getInstance().json((String) o);
		}
		if (o instanceof Map) {
			return new HashMap<String, Object>((Map<String, Object>) o);
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Never null: a list is copied into a new ArrayList, a JSON array text is decoded, anything
	 * else gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> parseList(Object o) {
		if (o instanceof String) {
			o = Resolve.getInstance().json((String) o);
		}
		if (o instanceof List) {
			// Items are not checked: they are whatever the list held, maps or not.
			return new ArrayList<Map<String, Object>>((List<Map<String, Object>>) o);
		}
		return new ArrayList<Map<String, Object>>();
	}
}
