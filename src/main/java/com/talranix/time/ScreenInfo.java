/*
 * Reads the pixel height of the activity's default display once, at construction; getHeight
 * returns that stored value.
 */
package com.talranix.time;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size of an activity's display.
 */
public class ScreenInfo
{
	/** 屏幕高度, px */
	private int height;

	public ScreenInfo(Activity activity)
	{
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		height = metric.heightPixels;
	}

	public int getHeight()
	{
		return height;
	}
}
