package com.talranix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that moves an index view (one page wide share of the tab row) along with the pages:
 * on page i the index sits under tab i, and it slides between tabs while the pages scroll.
 */
public class IndexViewPager extends ViewPager
{
	/** 指示器 */
	private View index;

	public IndexViewPager(Context context)
	{
		super(context);
	}

	public IndexViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setIndex(View index)
	{
		this.index = index;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels)
	{
		super.onPageScrolled(position, offset, offsetPixels);
		if (index != null)
		{
			// The index is one tab wide, so on page 1 at offset 0.5 a 120 px index moves 180 px,
			// halfway between tabs 1 and 2.
			index.setTranslationX((position + offset) * index.getWidth());
		}
	}
}
