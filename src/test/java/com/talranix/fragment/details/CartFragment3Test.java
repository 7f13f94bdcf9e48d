/*
 * Robolectric tests of the cart tab in MainActivity, built on CatalogueFixture. fillCart writes
 * the signed-in user's cart file the way the goods screens save it, and openCart opens the home
 * screen, taps the cart tab and waits until the cart has been read. The tests check that newer
 * items come first, that totals follow the counts, that stock limits the count with a toast, that
 * changes reach the file through shop.cart(), and that deleting one item or all items works. They
 * also check the extras handed to checkout and the empty cart shown when logged out.
 */
package com.talranix.fragment.details;

import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.titles;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.fragmentactivity.CatalogueFixture;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.SurecartorderActivity;
import com.talranix.guojiajia.R;
import com.talranix.shopping_runnable.SaveShoppingCartRunnable;
import com.talranix.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The cart tab: the signed-in user's cart file, counts bounded by stock, deleting and checkout. */
@RunWith(RobolectricTestRunner.class)
public class CartFragment3Test {
	/**
	 * main, fragment and cart are set by openCart.
	 */
	private CatalogueFixture shop;
	private MainActivity main;
	private CartFragment3 fragment;
	private View cart;

	@Before
	public void setUp() throws Exception {
		shop = new CatalogueFixture().pauseFrames();
	}

	@After
	public void tearDown() {
		// Closes the screens after each test, so none carries over to the next.
		shop.closeScreens();
	}

	/** Fills the test user's cart as the goods screens save it: 红富士苹果 x2, then 新鲜草莓 at its stock (40). */
	private void fillCart() throws Exception {
		Map<String, Map<String, Object>> goods = new HashMap<String, Map<String, Object>>();
		// The strawberries get the later timeStamp, 2000 against 1000, so they come first in the
		// list.
		put(goods, shop.row("cmdt_byCateSidc40111", "红富士苹果"), 2, 1000L);
		put(goods, shop.row("cmdt_byCateSidc40122", "新鲜草莓"), 40, 2000L);
		File file = MyUtils.getInstance().getCache(shop.app, "USER/user/userCart", "userCart" + CatalogueFixture.USER, true);
		// run() is called on the test thread, so the file is written before the cart opens.
		new SaveShoppingCartRunnable(null, -1, goods, file).run();
	}

	private static void put(Map<String, Map<String, Object>> goods, Map<String, Object> item, int num, long timeStamp) {
		item.put("num", num);
		item.put("timeStamp", timeStamp);
		goods.put((String) item.get("sid"), item);
	}

	/** Opens the home screen and taps the cart tab, then waits for the cart to be read. */
	private void openCart() throws Exception {
		main = shop.open(MainActivity.class, new Intent(shop.app, MainActivity.class));
		main.findViewById(R.id.R3).performClick();
		CatalogueFixture.idle();
		// The fragment is found by its type among those the manager holds.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof CartFragment3) {
				fragment = (CartFragment3) f;
			}
		}
		cart = fragment.getView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A set adapter means the cart was read; a visible rl_cartjump means it was read
				// as empty.
				return list().getAdapter() != null || cart.findViewById(R.id.rl_cartjump).getVisibility() == View.VISIBLE;
			}
		});
	}

	private ListView list() {
		return (ListView) cart.findViewById(R.id.lv_content_view);
	}

	private String count(int row) {
		// Builds a fresh row from the adapter, so the count read is the adapter's data and not a
		// stale row.
		return text(list().getAdapter().getView(row, null, list()), R.id.tv_no);
	}

	/**
	 * The cart is saved in the background, so the file is polled until the count matches.
	 */
	private void waitForSavedCount(final String sid, final int num) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(num).equals(shop.cart().get(sid).get("num"));
			}
		});
	}

	@Test
	public void listsNewestFirstAndPlusMinusKeepTheTotalWithinStock() throws Exception {
		shop.signIn();
		fillCart();
		openCart();
		assertEquals(Arrays.asList("新鲜草莓", "红富士苹果"), titles(list()));
		assertEquals("1359.80", text(cart, R.id.tv_sumprice));// 40 x 32.00 + 2 x 39.90

		clickInRow(list(), 1, R.id.iv_add);
		// The apples go from 2 to 3, and the total is 1359.80 + 39.90 = 1399.70.
		assertEquals("3", count(1));
		assertEquals("1399.70", text(cart, R.id.tv_sumprice));
		waitForSavedCount("g1", 3);

		clickInRow(list(), 0, R.id.iv_add);
		// The strawberries are already at their stock of 40, so the add is refused and neither the
		// count nor the total changes.
		assertEquals("抱歉，该商品库存不足", toast());
		assertEquals("40", count(0));
		assertEquals("1399.70", text(cart, R.id.tv_sumprice));

		clickInRow(list(), 1, R.id.iv_del);
		// The minus takes the apples back to 2 and the total back to 1359.80.
		assertEquals("2", count(1));
		assertEquals("1359.80", text(cart, R.id.tv_sumprice));
		waitForSavedCount("g1", 2);
	}

	@Test
	public void longPressDeletesOneAndTheBinEmptiesTheCart() throws Exception {
		shop.signIn();
		fillCart();
		openCart();
		// A long press on row 0, the strawberries, opens the delete dialog, and tv_calldel
		// confirms it.
		list().getAdapter().getView(0, null, list()).findViewById(R.id.rl_all).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_calldel).performClick();
		assertEquals(Arrays.asList("红富士苹果"), titles(list()));
		// Only the apples remain, 2 x 39.90.
		assertEquals("79.80", text(cart, R.id.tv_sumprice));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shop.cart().size() == 1 && shop.cart().containsKey("g1");
			}
		});

		// ll_delete empties the whole cart once tv_call confirms, and the file is then gone, so
		// shop.cart() returns null.
		cart.findViewById(R.id.ll_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.rl_cartjump).getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.tv_settlement).getVisibility());
		assertEquals("0.00", text(cart, R.id.tv_sumprice));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shop.cart() == null;
			}
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	public void checkoutHandsTheGoodsToTheConfirmScreen() throws Exception {
		shop.signIn();
		fillCart();
		openCart();
		cart.findViewById(R.id.tv_settlement).performClick();
		// The activity is never really started; the shadow records its intent.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SurecartorderActivity.class.getName(), next.getComponent().getClassName());
		ArrayList<Map<String, Object>> goods = (ArrayList<Map<String, Object>>) next.getSerializableExtra("shoppingCartList");
		assertEquals("新鲜草莓", goods.get(0).get("title"));
		// The goods keep the list's order, so index 1 holds the apples with a count of 2.
		assertEquals(2, goods.get(1).get("num"));
		assertEquals("userCart" + CatalogueFixture.USER, ((File) next.getSerializableExtra("shoppingCartFile")).getName());
	}

	@Test
	public void loggedOutShowsTheEmptyCartThatLeadsHome() throws Exception {
		// There is no signIn here, so the cart shows the empty view and hides the list.
		openCart();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.rl_cartjump).getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		assertEquals("0.00", text(cart, R.id.tv_sumprice));
		cart.findViewById(R.id.rl_cartjump).performClick();
		CatalogueFixture.idle();
		// Tapping the empty view hides the cart fragment and gives textView1 the colour green1.
		assertTrue(fragment.isHidden());
		assertEquals(main.getResources().getColor(R.color.green1), ((TextView) main.findViewById(R.id.textView1)).getCurrentTextColor());
	}
}
