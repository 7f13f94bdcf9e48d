package com.talranix.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.talranix.application.MyApplication;
import com.talranix.host.HostSupport;
import com.talranix.utils.CrashHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch: splash, update check, then the guide on a first run or the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartFragmentActivityTest {
	private MyApplication app;

	@Before
	public void setUp() {
		app = HostSupport.begin();
		// The registry of open screens is static: screens of earlier tests must not count.
		CrashHandler.clearActivityList();
	}

	@After
	public void tearDown() {
		HostSupport.closeAll();
	}

	/** Launches the splash; returns the screen it opens (null if none) once it has closed. */
	private Intent launch() {
		// Drains intents started earlier, so the one returned belongs to this launch.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		final StartFragmentActivity splash = HostSupport.open(StartFragmentActivity.class, new Intent(app, StartFragmentActivity.class));
		HostSupport.waitUntil("the splash to close", () -> splash.isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsTheGuide() {
		assertEquals(MainFragmentActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void laterRunGoesStraightHome() {
		// commit() writes synchronously, so the flag is stored before the splash reads it.
		app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void relaunchOverOpenScreensOnlyClosesTheSplash() {
		HostSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
		// With a screen already open, the splash only finishes and starts nothing.
		assertNull(launch());
	}
}
