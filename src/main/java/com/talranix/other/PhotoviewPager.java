/*
 * Acts as a standard ViewPager, except that an IllegalArgumentException thrown while deciding
 * whether to intercept a touch is caught.
 */
package com.talranix.other;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PhotoviewPager extends ViewPager {

	public PhotoviewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoviewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event with the child view instead of letting the
			// exception escape.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
