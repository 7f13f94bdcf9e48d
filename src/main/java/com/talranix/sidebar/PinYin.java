package com.talranix.sidebar;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class PinYin
{
	/**
	 * Full pinyin of the text in lower case, without tones: each Chinese character gives its first
	 * reading ("北京" gives "beijing"), any other character is kept as it is. Never null; "" for
	 * null or empty text.
	 */
	public static String getPinYin(String input)
	{
		if (input == null)
			return "";
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 绿 gives "lv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder output = new StringBuilder();
		// Trimmed first, so leading and trailing spaces are dropped and all-space text gives "".
		for (char ch : input.trim().toCharArray())
		{
			String[] readings = null;
			// Only the range U+4E00 to U+9FA5 is looked up; letters, digits and other characters
			// are kept as they are.
			if (Character.toString(ch).matches("[\\u4E00-\\u9FA5]"))
			{
				try
				{
					readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
				} catch (BadHanyuPinyinOutputFormatCombination e)
				{
					// pinyin4j throws this only for an invalid tone-mark format, which this one is
					// not; the character would then be kept as it is.
					e.printStackTrace();
				}
			}
			if (readings != null && readings.length > 0)
				output.append(readings[0]);
			else
				output.append(ch);
		}
		return output.toString();
	}
}
