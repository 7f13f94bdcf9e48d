/*
 * Signs a user in through CatalogueFixture, builds MainActivity with a Robolectric controller,
 * clicks R4, and takes the OrchardFragment2 placed in fl_content_view. The tests then check its
 * name, balance and avatar, the header shrinking on scroll, where each shortcut leads for a user
 * and for a guest, and the service-phone dialog. SHORTCUTS and SCREENS are parallel arrays: the
 * view at index i must start the screen at index i. The controller is paused, stopped and
 * destroyed after each test.
 */
package com.talranix.fragment.details;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.talranix.fragmentactivity.AddressActivity;
import com.talranix.fragmentactivity.CatalogueFixture;
import com.talranix.fragmentactivity.CommentoutActivity;
import com.talranix.fragmentactivity.CouponsActivity;
import com.talranix.fragmentactivity.DrawMoneyFragmentActivity;
import com.talranix.fragmentactivity.LoginActivity;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.MyCollectionActivity;
import com.talranix.fragmentactivity.RechargeActivity;
import com.talranix.fragmentactivity.RecoveryOrderFragmentActivity;
import com.talranix.fragmentactivity.SettingActivity;
import com.talranix.fragmentactivity.ShakeActivity;
import com.talranix.fragmentactivity.ShopActivity;
import com.talranix.fragmentactivity.ShoppingOrderFragmentActivity;
import com.talranix.fragmentactivity.TransferActivity;
import com.talranix.guojiajia.R;
import com.talranix.host.HostSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The account tab, as MainActivity's fourth tab shows it to the signed-in test user. */
@RunWith(RobolectricTestRunner.class)
public class OrchardFragment2Test {
	/**
	 * Kept index-aligned with SCREENS. The guest test expects only the last entry, rl_commentout,
	 * to skip the login screen, so it must stay last.
	 */
	private static final int[] SHORTCUTS = {R.id.rl_account, R.id.rl_recharge, R.id.rl_coupon, R.id.rl_transfer,
			R.id.rl_shake, R.id.ll_collection, R.id.iv_settings, R.id.rl_recycling_orders, R.id.rl_shopping_orders,
			R.id.rl_exchange_orders, R.id.rl_myaddress, R.id.rl_integral_mall, R.id.rl_commentout};
	/**
	 * Two shortcuts lead to ShoppingOrderFragmentActivity, so the class appears twice to keep the
	 * arrays aligned.
	 */
	private static final Class<?>[] SCREENS = {DrawMoneyFragmentActivity.class, RechargeActivity.class,
			CouponsActivity.class, TransferActivity.class, ShakeActivity.class, MyCollectionActivity.class,
			SettingActivity.class, RecoveryOrderFragmentActivity.class, ShoppingOrderFragmentActivity.class,
			ShoppingOrderFragmentActivity.class, AddressActivity.class, ShopActivity.class, CommentoutActivity.class};

	private final CatalogueFixture f = new CatalogueFixture().pauseFrames();
	private ActivityController<MainActivity> main;
	private OrchardFragment2 tab;

	@Before
	public void open() throws Exception {
		f.signIn();
		// setup takes the activity through create, start and resume before the click below.
		main = Robolectric.buildActivity(MainActivity.class, new Intent(f.app, MainActivity.class)).setup();
		main.get().findViewById(R.id.R4).performClick();
		// Pending main-thread work runs first, so the fragment transaction the click caused has
		// finished before findFragmentById.
		CatalogueFixture.idle();
		tab = (OrchardFragment2) main.get().getSupportFragmentManager().findFragmentById(R.id.fl_content_view);
	}

	@After
	public void closeScreens() {
		main.pause().stop().destroy();
	}

	private String shown(int id) {
		return text(tab.getView(), id);
	}

	/** Taps the view; returns the class of the screen it started. */
	private String tap(int id) {
		tab.getView().findViewById(id).performClick();
		// Assumes the tap started a screen; if nothing was started, the null intent fails with a
		// NullPointerException.
		return shadowOf(f.app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsTheUserAndTheBalanceTheSessionPollBrings() throws Exception {
		assertEquals("测试用户", shown(R.id.tv_nick));
		assertEquals("200.00", shown(R.id.tv_price));
		// The avatar is only checked by waiting, since its drawable may arrive after the tab is
		// shown.
		waitUntil(() -> ((ImageView) tab.getView().findViewById(R.id.viv_img_head)).getDrawable() != null);
		// A card top-up made elsewhere reaches the tab with the poll run on coming back to the app.
		Map<String, String> form = new HashMap<String, String>();
		form.put("cmd", "UseRechargeCard");
		// The card data names the signed-in USER, so the top-up lands on the account the tab
		// shows.
		form.put("data", "{\"type\":\"1\",\"code\":\"CZK0000000000100\",\"usersid\":\"" + CatalogueFixture.USER + "\"}");
		f.post("AMAPI/SimplePlanCmd.aspx", form);
		// A pause and resume brings the poll about, and the card raises the shown balance by
		// 100.00, from 200.00 to 300.00.
		main.pause().resume();
		waitUntil(() -> "300.00".equals(shown(R.id.tv_price)));
	}

	@Test
	public void headerShrinksAsThePageScrolls() {
		View header = tab.getView().findViewById(R.id.viv_img_head);
		// The full height is read before any scroll changes the layout params.
		int full = tab.getView().findViewById(R.id.fl_parent).getLayoutParams().height;
		// Pending layout work runs before the scroll, so the scroll starts from the settled
		// header.
		HostSupport.settle();
		tab.getView().findViewById(R.id.msv_content).scrollTo(0, 100);
		// The header shrinks by exactly the scroll distance; a full height of 300 would become 200
		// after scrolling 100.
		assertEquals(full - 100, header.getLayoutParams().height);
	}

	@Test
	public void shortcutsOpenTheirScreens() {
		for (int i = 0; i < SHORTCUTS.length; i++) {
			assertEquals(SCREENS[i].getName(), tap(SHORTCUTS[i]));
		}
	}

	@Test
	public void shortcutsAskAGuestToLogInButTheCommentsOpen() {
		// Clearing the user turns the already shown tab into a guest's without recreating it.
		f.app.setUser(null);
		// Stops one short of the end, so rl_commentout is tested on its own below.
		for (int i = 0; i < SHORTCUTS.length - 1; i++) {
			assertEquals(LoginActivity.class.getName(), tap(SHORTCUTS[i]));
		}
		assertEquals(CommentoutActivity.class.getName(), tap(R.id.rl_commentout));
	}

	@Test
	public void servicePhoneDialogDialsTheNumber() {
		tab.getView().findViewById(R.id.ll_server).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_call).performClick();
		// Tapping call dismisses the dialog before the dialer starts.
		assertFalse(dialog.isShowing());
		Intent dial = shadowOf(f.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialled number comes from the server_phone string resource, as a tel: URI.
		assertEquals("tel:" + f.app.getString(R.string.server_phone), dial.getDataString());
	}
}
