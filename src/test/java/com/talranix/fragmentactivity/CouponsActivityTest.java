/*
 * Signs in before each test and then checks the coupon list and the redeem screen. One test
 * redeems a code from the list and feeds the redeem screen's result back to the list. The other
 * checks an empty code and an unknown code. redeem opens the redeem screen with the given intent,
 * types the code with LoginActivityTest's type helper and taps confirm.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.titles;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static com.talranix.fragmentactivity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talranix.guojiajia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

/** The user's coupons as the account tab opens them, and the redeem screen they lead to. */
@RunWith(RobolectricTestRunner.class)
public class CouponsActivityTest {
	private final CatalogueFixture f = new CatalogueFixture().pauseFrames();

	@Before
	public void signIn() throws Exception {
		f.signIn();
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	/**
	 * The caller chooses the intent, so the redeem screen can be opened either with the intent the
	 * list started or on its own.
	 */
	private YhjexchangeActivity redeem(Intent intent, String code) {
		YhjexchangeActivity screen = f.open(YhjexchangeActivity.class, intent);
		type(screen, R.id.et_Integral, code);
		screen.findViewById(R.id.tv_sure).performClick();
		return screen;
	}

	@Test
	public void redeemedCodeJoinsTheList() throws Exception {
		CouponsActivity coupons = f.open(CouponsActivity.class, new Intent(f.app, CouponsActivity.class));
		final ListView list = (ListView) coupons.findViewById(R.id.content_view);
		// The signed-in user starts with one coupon.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("满50.00元使用", text(row, R.id.tv_price_ok));
		assertEquals("10.00", text(row, R.id.tv_price));

		coupons.findViewById(R.id.ll_exchange).performClick();
		IntentForResult started = shadowOf(coupons).getNextStartedActivityForResult();
		// The list starts redeeming with request code 1, which the result handed back below is
		// matched against.
		assertEquals(1, started.requestCode);
		YhjexchangeActivity screen = redeem(started.intent, "YHQ2024B001");
		waitForToast("优惠券兑换成功");
		assertTrue(screen.isFinishing());
		// Hands the redeem screen's result code back to the list with no data intent. The list
		// then reloads and shows two coupons.
		shadowOf(coupons).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// The redeemed coupon comes after the one already held.
		assertEquals(Arrays.asList("满50减10元", "满100减15元"), titles(list));
	}

	@Test
	public void emptyOrWrongCodeIsRefused() throws Exception {
		YhjexchangeActivity screen = redeem(new Intent(f.app, YhjexchangeActivity.class), "");
		// An empty code is refused at once: the toast is checked without waiting.
		assertEquals("请输入优惠券兑换码", toast());
		type(screen, R.id.et_Integral, "YHQ2024X999");
		screen.findViewById(R.id.tv_sure).performClick();
		waitForToast("兑换码无效");
		// An unknown code gets the server's refusal toast, and the screen stays open for another
		// try.
		assertFalse(screen.isFinishing());
	}
}
