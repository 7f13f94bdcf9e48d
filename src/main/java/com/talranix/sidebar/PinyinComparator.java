package com.talranix.sidebar;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders rows for the side bar: by "sortLetters" (A-Z, with "#" after Z), then by "pinYin".
 */
public class PinyinComparator implements Comparator<Map<String, Object>>
{
	@Override
	public int compare(Map<String, Object> o1, Map<String, Object> o2)
	{
		String l1 = text(o1.get("sortLetters"));
		String l2 = text(o2.get("sortLetters"));
		boolean other1 = "#".equals(l1);
		boolean other2 = "#".equals(l2);
		// '#' sorts after every letter; a plain compareTo would put it before "A", since '#' comes
		// below 'A'.
		if (other1 != other2)
			return other1 ? 1 : -1;
		int c = l1.compareTo(l2);
		if (c != 0)
			return c;
		// For the same letter, rows are ordered by full pinyin, with a missing value taken as "".
		return text(o1.get("pinYin")).compareTo(text(o2.get("pinYin")));
	}

	private static String text(Object o)
	{
		return o == null ? "" : o.toString();
	}
}
