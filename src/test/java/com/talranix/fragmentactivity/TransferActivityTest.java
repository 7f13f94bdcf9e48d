/*
 * Checks TransferActivity's form that moves points into the balance. Each test types an amount
 * into et_Integral and taps tv_sure. It then compares the toast and the user record returned by
 * serverUser. Sign-in happens before the screen opens, and the screen is closed after each test.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.LoginActivityTest.type;
import static com.talranix.fragmentactivity.WalletSteps.serverUser;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.talranix.guojiajia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Points into balance, as the account tab's shortcut opens it, with the test user signed in. */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {
	private final CatalogueFixture f = new CatalogueFixture().pauseFrames();
	private TransferActivity screen;

	@Before
	public void open() throws Exception {
		f.signIn();
		screen = f.open(TransferActivity.class, new Intent(f.app, TransferActivity.class));
		CatalogueFixture.idle();
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	private void transfer(String points) {
		type(screen, R.id.et_Integral, points);
		screen.findViewById(R.id.tv_sure).performClick();
	}

	@Test
	public void typedPointsMoveIntoTheBalance() throws Exception {
		transfer("500");
		waitForToast("恭喜你，积分已成功转入余额");
		Map<String, Object> user = serverUser(f);
		// 1000 points held minus the 500 moved leaves 500, and the balance rises from 200.00 to
		// 205.00, so 500 points are worth 5.00.
		assertEquals("500", user.get("integral"));
		assertEquals("205.00", user.get("balance"));
	}

	@Test
	public void morePointsThanHeldGetTheServersMessage() throws Exception {
		transfer("5000");
		waitForToast("积分不足");
		// A refused transfer leaves all 1000 points in place.
		assertEquals("1000", serverUser(f).get("integral"));
	}
}
