/*
 * Callback that receives the clicked view, the list of row maps behind it, and the item's index.
 */
package com.talranix.other;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

public interface OnItemClickListener {
	public void itemClick(View v, ArrayList<Map<String, Object>> dataList,
			int index);
}
