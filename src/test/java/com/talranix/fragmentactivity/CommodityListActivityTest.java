/*
 * Checks the goods list of the 进口水果 category. open fetches that row from the category list for
 * 水果分类, opens the list screen with it and waits for the default newest-first order. The tests
 * cover sorting by sales and by price both ways, paging past the end, pull-to-refresh, opening a
 * good, and adding to the cart from a row's dialog, with and without stock or sign-in.
 * showsInOrder polls titles() for an exact, ordered match.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.titles;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.ImageView;

import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** The goods of a category (进口水果), as the categories tab opens them. */
@RunWith(RobolectricTestRunner.class)
public class CommodityListActivityTest {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();
	private CommodityListActivity screen;
	private GridView grid;

	@After
	public void close() {
		shop.closeScreens();
	}

	private void open() throws Exception {
		// row() looks the category up by title inside the 水果分类 category list and fails if it is
		// absent.
		screen = shop.openWithItem(CommodityListActivity.class, shop.row("ccls_byPrtNm水果分类", "进口水果"));
		grid = (GridView) screen.findViewById(R.id.content_view);
		showsInOrder("新鲜草莓", "海南香蕉", "蓝莓", "台农芒果");// newest first
	}

	private void showsInOrder(final String... titles) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(grid).equals(Arrays.asList(titles));
			}
		});
	}

	@Test
	public void sortsBySalesAndPriceBothWaysPagesAndRefreshes() throws Exception {
		open();
		assertEquals("进口水果", text(screen.getWindow().getDecorView(), R.id.tv_title));

		screen.findViewById(R.id.tV_hot).performClick();
		showsInOrder("海南香蕉", "台农芒果", "新鲜草莓", "蓝莓");
		screen.findViewById(R.id.ll_price).performClick();
		// The first tap on price gives one order and shows the down1_img arrow. The second tap
		// gives exactly the reverse order.
		showsInOrder("蓝莓", "台农芒果", "新鲜草莓", "海南香蕉");
		assertEquals(R.drawable.down1_img, shadowOf(((ImageView) screen.findViewById(R.id.iV_down)).getDrawable()).getCreatedFromResId());
		screen.findViewById(R.id.ll_price).performClick();
		showsInOrder("海南香蕉", "新鲜草莓", "台农芒果", "蓝莓");

		// Pulling up asks for page 2, which is empty: the four stay.
		ShadowToast.reset();
		screen.onLoadMore((PullToRefreshLayout) screen.findViewById(R.id.refresh_view));
		waitForToast("没有更多数据了");
		// The empty page 2 leaves all four rows in place.
		assertEquals(4, grid.getAdapter().getCount());

		((PullToRefreshLayout) screen.findViewById(R.id.refresh_view)).autoRefresh();
		// The refresh counts as done once the header's state text reads refresh_succeed. The
		// reloaded list keeps the last price order.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(screen.findViewById(R.id.refresh_view), R.id.state_tv).equals(screen.getString(R.string.refresh_succeed));
			}
		});
		showsInOrder("海南香蕉", "新鲜草莓", "台农芒果", "蓝莓");

		clickInRow(grid, 0, R.id.iv_image);
		CommodityDetailsActivity details = shop.openStarted(screen, CommodityDetailsActivity.class);
		// Row 0 is 海南香蕉 in the current order, and its sid g5 is handed on in the "item" extra.
		assertEquals("g5", ((Map<?, ?>) details.getIntent().getSerializableExtra("item")).get("sid"));
	}

	@Test
	public void addsToTheCartOneMoreEachTime() throws Exception {
		shop.signIn();
		open();
		// Each pass clears toasts so that waitForToast waits for this pass's toast. The stored
		// count must equal the pass number: 1, then 2.
		for (int n = 1; n <= 2; n++) {
			ShadowToast.reset();
			clickInRow(grid, 1, R.id.iv_cart);// 海南香蕉
			// Tapping the row's cart icon shows a dialog, and its tv_call button confirms the add.
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(R.id.tv_call).performClick();
			waitForToast(screen.getString(R.string.add_shopping_ok));
			assertEquals(n, shop.cart().get("g5").get("num"));
			assertTrue(!dialog.isShowing());
		}
	}

	@Test
	public void outOfStockKeepsTheDialogAndTheCart() throws Exception {
		shop.signIn();
		open();
		clickInRow(grid, 3, R.id.iv_cart);// 台农芒果, stock 0
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_call).performClick();
		assertEquals("库存不足", toast());
		// When stock runs out the dialog stays open and the cart file is never written.
		assertTrue(dialog.isShowing());
		assertNull(shop.cart());
	}

	@Test
	public void loggedOutAddingAsksForLogin() throws Exception {
		open();
		clickInRow(grid, 1, R.id.iv_cart);
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("请登录...", toast());
		// The latest dialog has no tv_call, so the cart dialog was not shown for a guest.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_call));
	}
}
