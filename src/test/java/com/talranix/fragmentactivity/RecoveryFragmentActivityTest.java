/*
 * Opens the pickup booking screen with the title extra the home tab passes, waits for the user's
 * address to load, and drives the visit time popup. The weekly flow accepts the default time,
 * moves it a week on, books it and checks the order on the server. The immediate flow checks that
 * a missing or past time is refused and that no order is added.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.USER;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.talranix.guojiajia.R;
import com.talranix.wheelview.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

/** Booking a recycling pickup, as the home tab's 周期回收 and 立即回收 open it. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryFragmentActivityTest {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();

	@After
	public void close() {
		shop.closeScreens();
	}

	private static String text(Activity screen, int id) {
		// Reads a view's text under the screen's decor view, the root of the whole window.
		return CatalogueFixture.text(screen.getWindow().getDecorView(), id);
	}

	private RecoveryFragmentActivity open(String title) throws Exception {
		shop.signIn();
		Intent intent = new Intent(shop.app, RecoveryFragmentActivity.class);
		intent.putExtra("title", title);
		final RecoveryFragmentActivity screen = shop.open(RecoveryFragmentActivity.class, intent);
		// The address row turns visible once the user's address has loaded, which both tests need
		// before booking.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.rl_address).getVisibility() == View.VISIBLE;
			}
		});
		return screen;
	}

	/** Opens the visit time picker; the test sets its wheels. */
	private static View picker(RecoveryFragmentActivity screen) {
		screen.findViewById(R.id.rl_selected_time).performClick();
		// The popup is not among the activity's views, so it is fetched as the application's
		// latest popup window.
		PopupWindow window = shadowOf(screen.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		return window.getContentView();
	}

	private int recycleOrders() throws Exception {
		return shop.list("recharge_byOrderType2_byKHID" + USER).size();
	}

	@Test
	public void booksAWeeklyPickupMovedAWeekOn() throws Exception {
		RecoveryFragmentActivity screen = open("周期回收");
		assertEquals("张三", text(screen, R.id.tv_name));
		assertEquals("北京市朝阳区示例路88号1单元101", text(screen, R.id.tv_address));
		// Finishing without moving any wheel accepts the picker's default time, which the test
		// then requires to lie in the future.
		picker(screen).findViewById(R.id.tv_finish).performClick();
		String picked = text(screen, R.id.tv_time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar visit = Calendar.getInstance();
		visit.setTime(format.parse(picked));
		assertTrue(visit.getTimeInMillis() > System.currentTimeMillis());

		screen.findViewById(R.id.tv_week).performClick();
		// Calendar.add carries over month and year ends, so the expected text stays right whatever
		// day the test runs.
		visit.add(Calendar.DAY_OF_MONTH, 7);
		String later = format.format(visit.getTime());
		assertEquals(later, text(screen, R.id.tv_time));

		final RecoveryFragmentActivity shown = screen;
		screen.findViewById(R.id.tv_done).performClick();
		// Booking resets the time text to its "上门时间" label, which marks the request as done.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "上门时间".equals(text(shown, R.id.tv_time));
			}
		});
		String notice = CatalogueFixture.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_title);
		assertTrue(notice, notice.startsWith("您的订单已经受理"));
		// Row 0 of the user's recycling orders is the one just booked, holding the shifted time,
		// status "0" and the profile address.
		Map<String, Object> order = shop.list("recharge_byOrderType2_byKHID" + USER).get(0);
		assertEquals(later, order.get("updoordate"));
		assertEquals("0", order.get("status"));
		assertEquals("北京市朝阳区示例路88号1单元101", order.get("address"));
	}

	@Test
	public void noTimeOrATimeInThePastIsRefused() throws Exception {
		RecoveryFragmentActivity screen = open("立即回收");
		// The weekly button is hidden when the screen opens as 立即回收.
		assertEquals(View.GONE, screen.findViewById(R.id.tv_week).getVisibility());
		screen.findViewById(R.id.tv_done).performClick();
		assertEquals("请选择上门时间", toast());

		// 1 January 00:00 of this year (the first year the picker offers).
		View wheels = picker(screen);
		((WheelView) wheels.findViewById(R.id.month)).setCurrentItem(0);
		((WheelView) wheels.findViewById(R.id.day)).setCurrentItem(0);
		((WheelView) wheels.findViewById(R.id.time)).setCurrentItem(0);
		wheels.findViewById(R.id.tv_finish).performClick();
		// Only the end is compared, because the year depends on when the test runs.
		assertTrue(text(screen, R.id.tv_time).endsWith("-01-01 00:00"));
		screen.findViewById(R.id.tv_done).performClick();
		assertEquals("上门时间必须大于当前时间", toast());
		// The user already has two recycling orders, and neither refusal added one.
		assertEquals(2, recycleOrders());
	}
}
