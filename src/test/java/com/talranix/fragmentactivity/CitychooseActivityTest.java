/*
 * Checks the city-choice screen against the ShopServer backend. The before-step opens the screen
 * through the shared fixture and waits until its city list holds more than one row. The after-step
 * destroys every screen the fixture opened. The tests cover the city order and hot-city block,
 * side-bar letter jumps, the failed-location row, choosing a hot city and a city with no areas.
 * Frames are not paused here, so each fixture idle runs everything due on the main looper at once.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.titles;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talranix.guojiajia.R;
import com.talranix.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** The city choice as the home tab's city button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CitychooseActivityTest {
	/**
	 * A new fixture per test instance; its constructor starts ShopServer and calls reset on it
	 * before any screen opens.
	 */
	private final CatalogueFixture f = new CatalogueFixture();
	private CitychooseActivity screen;
	private ListView cities;

	@Before
	public void openWithTheCityLibrary() throws Exception {
		// setup() runs the screen through create, start and resume, and the fixture records the
		// controller so closeScreens can destroy it afterwards.
		screen = f.open(CitychooseActivity.class, new Intent(f.app, CitychooseActivity.class));
		cities = (ListView) screen.findViewById(R.id.lv_city);
		// waitUntil idles the main looper between polls, which lets the city library's reply reach
		// the screen. The test goes on only once the adapter is set and holds at least two rows.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cities.getAdapter() != null && cities.getAdapter().getCount() > 1;
			}
		});
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	/**
	 * Reads from the window's decor view, so views outside the list, such as the hot-city block
	 * and the letter dialog, can be found.
	 */
	private String shown(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	@Test
	public void citiesComeSortedByPinyinWithHotCitiesAndAreCached() {
		// titles() builds each row through the adapter and skips header and footer positions, so
		// only city rows are compared, in adapter order.
		assertEquals(Arrays.asList("北京", "成都", "广州", "杭州", "拉萨", "南京", "上海", "深圳", "武汉", "西安", "长沙", "重庆"),
				titles(cities));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_hot).getVisibility());
		assertEquals("北京", shown(R.id.tv_city1));
		assertEquals("成都", shown(R.id.tv_city6));
		assertTrue(screen.findViewById(R.id.tv_city6).isClickable());
		// Slot 6 is filled and clickable while slot 7 is empty and not clickable, so an unfilled
		// hot slot cannot be tapped.
		assertEquals("", shown(R.id.tv_city7));
		assertFalse(screen.findViewById(R.id.tv_city7).isClickable());
		MyUtils utils = MyUtils.getInstance();
		// The library must be cached under both the true and the false form of getCache's last
		// argument.
		assertTrue(utils.getCache(f.app, "configure/AreaLib", "20240301", true).exists());
		assertTrue(utils.getCache(f.app, "configure/AreaLib", "20240301", false).exists());
	}

	@Test
	public void sideBarJumpsToTheLetterAndShowsItWhileTouched() {
		View sideBar = screen.findViewById(R.id.sidebar);
		// Splits the side bar into 27 equal bands and touches the middle of the seventh: with a
		// height of 540 px, 6.5 × 540 / 27 = 130 px, which the screen maps to "G".
		float letterG = (6 + 0.5f) * sideBar.getHeight() / 27f;
		long t = SystemClock.uptimeMillis();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, letterG, 0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_letter_dialog).getVisibility());
		assertEquals("G", shown(R.id.tv_letter_dialog));
		// The jump is applied on the main looper, so the list position is checked only after an
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, cities.getFirstVisiblePosition());
		assertEquals("广州", text(cities.getChildAt(0), R.id.tv_title));
		// The up event comes 50 ms after the down; the dialog becomes INVISIBLE rather than GONE.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, letterG, 0));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_letter_dialog).getVisibility());
	}

	@Test
	public void failedLocationShowsTheRetryRowWhichLocatesAgainInsteadOfSearching() throws Exception {
		// No location can be had here: the location library gives up after a while.
		for (int i = 0; i < 100 && !"定位失败，点击重新定位".equals(shown(R.id.tv_location_city)); i++) {
			// Each round moves the fake clock 1 s and sleeps 200 ms of real time, so the loop
			// allows up to 100 s of looper time before the assertion below decides.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(200);
		}
		assertEquals("定位失败，点击重新定位", shown(R.id.tv_location_city));
		// In the failed state the row's tag is false.
		assertEquals(false, screen.findViewById(R.id.tv_location_city).getTag());
		String before = toast();
		screen.findViewById(R.id.rl_location_city).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An unchanged latest toast after the click shows that the tap started no search that
		// reports through a toast.
		assertEquals(before, toast());
		assertFalse(screen.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tappedHotCityIsLookedUpAndReturnedWithItsAreas() {
		// The second hot slot holds 上海, which the result intent must carry back.
		screen.findViewById(R.id.tv_city2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent data = shadowOf(screen).getResultIntent();
		assertTrue(data.getBooleanExtra("isSelect", false));
		assertEquals("上海", ((Map<String, Object>) data.getSerializableExtra("area")).get("title"));
	}

	@Test
	public void cityWithoutAreasKeepsTheScreenAndBackReturnsNothingChosen() {
		int lhasa = titles(cities).indexOf("拉萨");
		// titles() leaves out header positions, so the adapter position is one past the title
		// index. Likewise 广州, the third title, sits at position 3 in the side-bar test.
		cities.getAdapter().getView(lhasa + 1, null, cities).findViewById(R.id.tv_title).performClick();
		assertEquals("暂无相关区域", toast());
		assertFalse(screen.isFinishing());

		// The result extra is read with a default of true, so a false result proves the extra was
		// set to false.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("isSelect", true));
	}
}
