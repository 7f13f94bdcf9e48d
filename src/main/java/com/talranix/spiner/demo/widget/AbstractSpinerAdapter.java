package com.talranix.spiner.demo.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talranix.guojiajia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a SpinerPopWindow (layout spiner_item_layout), one per object, shown by its text. The
 * list given to refreshData is kept, not copied, so the caller may change it in place.
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter
{
	/**
	 * Inflates rows with this context, so it needs one carrying the app's theme.
	 */
	private Context mContext;
	private List<T> mObjects = new ArrayList<T>();

	public AbstractSpinerAdapter(Context context)
	{
		mContext = context;
	}

	/**
	 * Shows these objects; the rows are not marked as selected, so selIndex is not used.
	 */
	public void refreshData(List<T> objects, int selIndex)
	{
		mObjects = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mObjects.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return mObjects.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// The id is the position, so ids shift whenever the list changes.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		// A recycled row is reused; only a fresh one is inflated.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.spiner_item_layout, parent, false);
		TextView textView = (TextView) convertView.findViewById(R.id.textView);
		// String.valueOf turns a null object into the text "null" instead of throwing.
		textView.setText(String.valueOf(mObjects.get(pos)));
		return convertView;
	}

	/**
	 * 选中条目的回调
	 */
	public static interface IOnItemSelectListener
	{
		/**
		 * Gets the tapped row's position in the list given to refreshData.
		 */
		void onItemClick1(int pos);
	}
}
