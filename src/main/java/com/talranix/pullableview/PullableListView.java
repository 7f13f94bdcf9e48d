package com.talranix.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView content of a PullToRefreshLayout. It adds no header, footer or scroll listener of its
 * own; refresh and load-more are both allowed until switched off.
 */
public class PullableListView extends ListView implements Pullable
{
	/** 是否可以下拉刷新 */
	private boolean isRefresh = true;
	/** 是否可以上拉加载 */
	private boolean isLoadMore = true;

	public PullableListView(Context context)
	{
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setRefresh(boolean b)
	{
		isRefresh = b;
	}

	public void setLoadMore(boolean b)
	{
		isLoadMore = b;
	}

	@Override
	public boolean canPullDown()
	{
		return isRefresh && atTop(this);
	}

	@Override
	public boolean canPullUp()
	{
		return isLoadMore && atBottom(this);
	}

	/** At the top: empty or not laid out yet, or the first row (or header) shown from its top edge. */
	static boolean atTop(AbsListView list)
	{
		// getCount 0 means no items, getChildCount 0 means items exist but no rows are laid out;
		// either way a pull is allowed.
		if (list.getCount() == 0 || list.getChildCount() == 0)
			return true;
		// A negative top means the first row is partly scrolled off above the list.
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0;
	}

	/** At the bottom: empty or not laid out yet, or the last row shown down to its bottom edge. */
	static boolean atBottom(AbsListView list)
	{
		if (list.getCount() == 0 || list.getChildCount() == 0)
			return true;
		if (list.getLastVisiblePosition() == list.getCount() - 1)
		{
			// Child indices start at the first visible position, so rows 10 to 14 shown puts the
			// last row at child 14 - 10 = 4.
			View last = list.getChildAt(list.getLastVisiblePosition() - list.getFirstVisiblePosition());
			// The last row counts only when its bottom edge is inside the list's measured height.
			return last != null && last.getBottom() <= list.getMeasuredHeight();
		}
		return false;
	}
}
