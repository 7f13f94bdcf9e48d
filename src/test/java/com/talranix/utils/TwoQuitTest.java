/*
 * Drives TwoQuit.finish against two activities registered with CrashHandler, using the paused main
 * looper to place each call either outside or inside the window in which a repeated call finishes
 * every registered activity and empties the list.
 */
package com.talranix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TwoQuitTest {
	@Test
	public void onlyASecondPressWithinTwoSecondsFinishesTheOpenActivities() {
		// The list is static, so it is cleared first; activities left by other tests would
		// otherwise change the counts asserted below.
		CrashHandler.clearActivityList();
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		CrashHandler.add(first);
		CrashHandler.add(second);
		TwoQuit twoQuit = new TwoQuit();

		twoQuit.finish(RuntimeEnvironment.getApplication());
		// After 2500 ms the first call no longer counts, so this call only opens a new window:
		// nothing finishes and both activities stay listed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		twoQuit.finish(RuntimeEnvironment.getApplication());
		assertFalse(second.isFinishing());
		assertEquals(2, CrashHandler.getActivityListSize());

		// This call comes 1500 ms after the previous one, inside its window, so it finishes both
		// activities.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		twoQuit.finish(RuntimeEnvironment.getApplication());
		assertTrue(first.isFinishing() && second.isFinishing());
		assertEquals(0, CrashHandler.getActivityListSize());
	}
}
