package com.talranix.contants;

/**
 * 列表项点击监听
 * The name the app imports for a tap on one row of a list of maps. The contract,
 * itemClick(View v, ArrayList<Map<String, Object>> list, int position), is the one of
 * com.talranix.other.OnItemClickListener and is written there only.
 */
public interface OnItemClickListener extends com.talranix.other.OnItemClickListener {
}
