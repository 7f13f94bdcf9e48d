/*
 * Shows a list of strings in a wrap-content popup and turns a tap into a position callback. The
 * owner fills it through refreshData, which hands the list to an AbstractSpinerAdapter bound to
 * the ListView, and registers an IOnItemSelectListener with setItemListener. onItemClick closes
 * the popup first and then passes the tapped position on.
 */
package com.talranix.spiner.demo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talranix.guojiajia.R;

import java.util.List;

/**
 * Drop-down menu (layout spiner_window_layout): a tap on an entry closes it and reports the
 * entry's position to the item listener.
 */
public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener
{
	private AbstractSpinerAdapter.IOnItemSelectListener mItemSelectListener;
	private AbstractSpinerAdapter<String> mAdapter;

	public SpinerPopWindow(Context context)
	{
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.spiner_window_layout, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes key input and the back key can dismiss it.
		setFocusable(true);
		// A background lets a touch outside the menu close it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setAnimationStyle(R.style.PopupWindowAnimation);

		ListView listView = (ListView) view.findViewById(R.id.listview);
		// The adapter class is abstract, so an empty anonymous subclass is needed to create one.
		mAdapter = new AbstractSpinerAdapter<String>(context)
		{
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	public void setItemListener(AbstractSpinerAdapter.IOnItemSelectListener listener)
	{
		mItemSelectListener = listener;
	}

	public void refreshData(List<String> list, int selIndex)
	{
		// A null list or a selIndex of -1 skips the update, so the rows shown before stay.
		if (list != null && selIndex != -1)
			mAdapter.refreshData(list, selIndex);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		// Closed before the listener runs, so the listener may open another popup or screen.
		dismiss();
		if (mItemSelectListener != null)
			mItemSelectListener.onItemClick1(pos);
	}
}
