/*
 * Robolectric tests of two helpers that screens inherit, run on SareaActivity brought through its
 * whole start-up. isBackground is judged from the importance of this package's entry in the
 * ActivityManager process list. replaceFragment with no container places the fragment in
 * android.R.id.content.
 */
package com.talranix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.support.v4.app.Fragment;

import com.talranix.fragmentactivity.SareaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The helpers every screen inherits, on the plainest screen. */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own activity.
	 */
	private final SareaActivity screen = Robolectric.buildActivity(SareaActivity.class).setup().get();

	@Test
	public void isBackgroundOnlyWhenTheProcessIsNotInTheForeground() {
		// An entry with this package name and pid; the shadow ActivityManager returns exactly the
		// list that is set.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				screen.getPackageName(), Process.myPid(), null);
		ActivityManager manager = (ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(manager).setProcesses(Collections.singletonList(process));
		assertFalse(screen.isBackground());
		// The same entry, now marked as cached, must count as background.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(manager).setProcesses(Collections.singletonList(process));
		assertTrue(screen.isBackground());
	}

	@Test
	public void replaceFragmentWithoutAContainerShowsItInTheContentFrame() {
		Fragment fragment = new Fragment();
		screen.replaceFragment(fragment);
		// A commit runs later, so pending transactions are run before the fragment is checked.
		screen.getSupportFragmentManager().executePendingTransactions();
		assertTrue(fragment.isAdded());
		assertEquals(android.R.id.content, fragment.getId());
	}
}
