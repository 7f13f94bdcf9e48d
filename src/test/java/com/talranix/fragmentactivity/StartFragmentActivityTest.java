package com.talranix.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.talranix.guojiajia.R;
import com.talranix.host.HostSupport;
import com.talranix.utils.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class StartFragmentActivityTest {
	private Application app;

	@Before
	public void setUp() {
		ShopServer.start(18383);
		app = RuntimeEnvironment.getApplication();
		// The registry of open screens is static: screens of earlier tests must not count.
		CrashHandler.clearActivityList();
	}

	/** Launches the splash and returns the screen it opens (null if none) once it has closed. */
	private Intent launch() {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		final StartFragmentActivity splash = Robolectric.buildActivity(StartFragmentActivity.class).setup().get();
		HostSupport.waitUntil("the splash to close", () -> splash.isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsTheGuideAndItsLastPageOpensHome() {
		Intent guide = launch();
		assertEquals(MainFragmentActivity.class.getName(), guide.getComponent().getClassName());

		MainFragmentActivity guideScreen = Robolectric.buildActivity(MainFragmentActivity.class, guide).setup().get();
		ViewPager pager = (ViewPager) guideScreen.findViewById(R.id.viewpager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager keeps the pages next to the shown one; the shown last page was added last.
		pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.iv_start).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
	}

	@Test
	public void laterRunGoesStraightHome() {
		app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void relaunchOverOpenScreensOnlyClosesTheSplash() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(launch());
	}
}
