/*
 * Checks MainActivity's bottom tab bar with HostSupport directly, without the catalogue fixture.
 * tap clicks the tab at an index into TABS and settles. It then checks that only the label at the
 * same index in LABELS is green, and that exactly one added, unhidden fragment exists, of the
 * expected class and shown. Icons are compared by the drawable resource id Robolectric records.
 * Other tests cover the account tab with and without a user, and the double back press.
 */
package com.talranix.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.fragment.details.CartFragment3;
import com.talranix.fragment.details.FindFragment4;
import com.talranix.fragment.details.MainFragment0;
import com.talranix.fragment.details.OrchardFragment2;
import com.talranix.fragment.details.SortFragment1;
import com.talranix.guojiajia.R;
import com.talranix.host.HostSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * TABS and LABELS are parallel: index i holds a tab and its label, and tap's index picks both.
	 */
	private static final int[] TABS = {R.id.R1, R.id.R2, R.id.R3, R.id.R4, R.id.R5};
	private static final int[] LABELS = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5};
	private MyApplication app;
	/**
	 * Read from resources in setUp for comparison with getCurrentTextColor.
	 */
	private int green, gray;

	@Before
	public void setUp() {
		app = HostSupport.begin();
		green = app.getResources().getColor(R.color.green1);
		gray = app.getResources().getColor(R.color.gray1);
	}

	@After
	public void tearDown() {
		HostSupport.closeAll();
	}

	private MainActivity open() {
		MainActivity main = HostSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
		// Settling after opening lets the first fragment attach before any check runs.
		HostSupport.settle();
		return main;
	}

	/** Taps a tab and checks that its fragment shows and that only its label is highlighted. */
	private Fragment tap(MainActivity main, int tab, Class<?> fragmentClass) {
		main.findViewById(TABS[tab]).performClick();
		HostSupport.settle();
		for (int i = 0; i < LABELS.length; i++) {
			assertEquals("label " + (i + 1), i == tab ? green : gray,
					((TextView) main.findViewById(LABELS[i])).getCurrentTextColor());
		}
		Fragment shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Null entries are skipped because the support FragmentManager's getFragments can
			// return them.
			if (f != null && f.isAdded() && !f.isHidden()) {
				// A second added, unhidden fragment fails here.
				assertNull("only one tab fragment shows", shown);
				shown = f;
			}
		}
		assertEquals(fragmentClass, shown.getClass());
		assertTrue(shown.getView().isShown());
		return shown;
	}

	private int icon(MainActivity main, int id) {
		// getCreatedFromResId reports which drawable resource the image was made from.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void eachTabShowsItsFragmentInTheHighlightColour() {
		MainActivity main = open();
		tap(main, 1, SortFragment1.class);
		assertEquals(R.drawable.main22_img, icon(main, R.id.iv_sort));
		// While another tab is selected, the first tab's icon shows its unselected drawable.
		assertEquals(R.drawable.main11_img, icon(main, R.id.iv_orchard));
		tap(main, 2, CartFragment3.class);
		assertEquals(R.drawable.main44_img, icon(main, R.id.iv_cart));
		tap(main, 4, FindFragment4.class);
		assertEquals(R.drawable.main55_img, icon(main, R.id.iv_find));
		tap(main, 0, MainFragment0.class);
		// Returning to tab 0 restores its selected icon.
		assertEquals(R.drawable.main1_img, icon(main, R.id.iv_orchard));
	}

	@Test
	public void accountTabWithoutUserOpensLoginAndKeepsTheTab() {
		MainActivity main = open();
		// R4 is index 3, the account tab. With no user it starts LoginActivity, and the first
		// label stays green.
		main.findViewById(R.id.R4).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(green, ((TextView) main.findViewById(R.id.textView1)).getCurrentTextColor());
		assertEquals(gray, ((TextView) main.findViewById(R.id.textView4)).getCurrentTextColor());
	}

	@Test
	public void accountTabShowsTheLoggedInUser() {
		// Logging in before opening lets the account fragment see the user when it is first built.
		HostSupport.login(app);
		MainActivity main = open();
		Fragment account = tap(main, 3, OrchardFragment2.class);
		assertEquals(R.drawable.main33_img, icon(main, R.id.iv_myorchard));
		assertEquals("测试用户", ((TextView) account.getView().findViewById(R.id.tv_nick)).getText().toString());
		// The account tab shows the balance with two decimals.
		assertEquals("200.00", ((TextView) account.getView().findViewById(R.id.tv_price)).getText().toString());
	}

	@Test
	public void backTwiceQuits() {
		MainActivity main = open();
		// The first back press only shows a toast and leaves the screen open; the second finishes
		// it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
