/*
 * Builds the guide screen and checks that it has three pages and that tapping the first page's
 * picture does not end it. It then moves to the last page, taps that page's picture, and expects
 * the flag stored as false, the home screen started and the guide finishing.
 */
package com.talranix.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talranix.guojiajia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run guide: its last page stores isFirstIn=false and opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

	@Test
	public void lastPageStoresFirstRunDoneAndOpensHome() {
		// setup() takes the activity through create, start, resume and a visible window, so the
		// pager is laid out before it is looked up.
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ViewPager viewpager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(3, viewpager.getAdapter().getCount());

		// The first page's picture does not lead on.
		activity.findViewById(R.id.iv_start).performClick();
		assertFalse(activity.isFinishing());

		viewpager.setCurrentItem(2);
		// setCurrentItem only schedules the change, so idling the main looper lets the pager
		// attach the last page's view before the loop below.
		shadowOf(Looper.getMainLooper()).idle();
		// The pager keeps views for the current page and its neighbours, so the picture is found
		// by scanning its children, and only those with a click listener are tapped.
		for (int i = 0; i < viewpager.getChildCount(); i++) {
			View start = viewpager.getChildAt(i).findViewById(R.id.iv_start);
			if (start.hasOnClickListeners()) {
				start.performClick();
			}
		}

		// The default is true, so this passes only if the key was written as false.
		assertFalse(activity.getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
