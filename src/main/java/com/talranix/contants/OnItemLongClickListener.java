/*
 * Callback for a long press on one row of a list of maps.
 */
package com.talranix.contants;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

/**
 * 列表项长按监听
 */
public interface OnItemLongClickListener {
	public void itemLongClick(View v, ArrayList<Map<String, Object>> list, int position);
}
