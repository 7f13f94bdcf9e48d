/*
 * Adds section lookups by first letter to the map-row adapter, using each row's "sortLetters"
 * value; sections are character codes.
 */
package com.talranix.base;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 按首字母分组的列表适配器，分组字母取每行的 "sortLetters"
 */
public abstract class MyBaseLetterAdapter extends MyBaseAdapter {

	public MyBaseLetterAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
			DisplayImageOptions options) {
		super(list, context, imageLoader, options);
	}

	/**
	 * 第 position 行所在分组：其首字母的 char 值（如 'A'），没有字母时为 -1
	 */
	public int getSectionForPosition(int position) {
		String letter = getParse().isNull(list.get(position).get("sortLetters"));
		// Example: "beijing" becomes "BEIJING", so the section is 'B', which is 66.
		return letter.length() > 0 ? letter.toUpperCase().charAt(0) : -1;
	}

	/**
	 * 分组（字母的 char 值）第一行的位置，没有该字母的行时为 -1
	 */
	public int getPositionForSection(int section) {
		// Linear scan from the top, so the first matching row wins and each call costs one pass
		// over the list.
		for (int i = 0; i < getCount(); i++) {
			if (getSectionForPosition(i) == section) {
				return i;
			}
		}
		return -1;
	}
}
