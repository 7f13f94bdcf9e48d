/*
 * Passes each onScrollChanged call of the ScrollView to one optional listener, after the super
 * call, with the new and the old scroll offsets.
 */
package com.talranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its listener (View's own listener needs API 23).
 */
public class MyScrollView extends ScrollView
{
	/**
	 * Only one listener is held; a new one replaces the old, and null stops the calls.
	 */
	private OnScrollChangeListener1 onScrollChangeListener1;

	public MyScrollView(Context context)
	{
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangeListener1(OnScrollChangeListener1 l)
	{
		onScrollChangeListener1 = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangeListener1 != null)
			onScrollChangeListener1.onScrollChange(this, l, t, oldl, oldt);
	}

	/**
	 * 滚动监听
	 */
	public interface OnScrollChangeListener1
	{
		void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
	}
}
