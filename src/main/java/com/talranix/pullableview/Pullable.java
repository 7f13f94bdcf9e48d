package com.talranix.pullableview;

/**
 * The content of a PullToRefreshLayout: says whether it may be pulled down (refresh) or up (load
 * more) at this moment.
 */
public interface Pullable
{
	/**
	 * Both may hold at once: in the shown lists an empty or not yet laid out view counts as at its
	 * top and at its bottom.
	 */
	boolean canPullDown();

	boolean canPullUp();
}
