package com.talranix.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView content of a PullToRefreshLayout. It adds no scroll listener of its own; refresh and
 * load-more are both allowed until switched off.
 */
public class PullableGridView extends GridView implements Pullable
{
	/** 是否可以下拉刷新 */
	private boolean isRefresh = true;
	/** 是否可以上拉加载 */
	private boolean isLoadMore = true;

	public PullableGridView(Context context)
	{
		super(context);
	}

	public PullableGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullableGridView(Context context, AttributeSet attrs, int defStyle)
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
		if (!isRefresh)
			return false;
		// An empty list (no cells) or one not laid out yet counts as being at the top.
		if (getCount() == 0 || getChildCount() == 0)
			return true;
		// At the top when the first row is shown from its top edge.
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean canPullUp()
	{
		if (!isLoadMore)
			return false;
		if (getCount() == 0 || getChildCount() == 0)
			return true;
		// At the bottom when the last cell is shown down to its bottom edge.
		if (getLastVisiblePosition() == getCount() - 1)
		{
			View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
			return last != null && last.getBottom() <= getMeasuredHeight();
		}
		return false;
	}
}
