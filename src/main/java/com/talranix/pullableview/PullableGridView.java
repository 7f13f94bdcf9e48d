package com.talranix.pullableview;

import android.content.Context;
import android.util.AttributeSet;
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
		// Uses the edge tests in PullableListView, which take any AbsListView, so a GridView
		// qualifies; child 0 is the first cell.
		return isRefresh && PullableListView.atTop(this);
	}

	@Override
	public boolean canPullUp()
	{
		// The last cell's bottom stands for the last row's bottom.
		return isLoadMore && PullableListView.atBottom(this);
	}
}
