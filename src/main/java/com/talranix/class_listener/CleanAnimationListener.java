package com.talranix.class_listener;

import android.view.View;
import android.view.animation.Animation;

/**
 * Ends the show / hide animation of a clear button: after the hide animation the view is GONE
 * (CleanImageView shows it again only from GONE); after the show animation it stays as it is.
 */
public class CleanAnimationListener implements Animation.AnimationListener
{
	/** true: 隐藏动画 */
	private boolean isHide;
	private View view;

	public CleanAnimationListener(boolean isHide, View view)
	{
		this.isHide = isHide;
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// GONE is set only when the hide animation ends, so the view stays visible while it plays.
		if (isHide)
			view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
