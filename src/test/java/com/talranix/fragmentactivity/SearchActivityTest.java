/*
 * Opens the search screen, runs searches from both the search button and the keyboard's search
 * key, and waits until the grid's titles match. It calls onRefresh and onLoadMore directly instead
 * of pulling. It covers a refresh that loses its connection, adds a found good to the cart, and
 * checks that an empty keyword loads nothing.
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

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.ShopServer;

/** Searching goods by keyword, opened from the categories tab's search bar (a plain intent). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();
	private SearchActivity screen;
	private GridView grid;
	private EditText keyword;

	@After
	public void close() {
		shop.closeScreens();
	}

	private void open() {
		screen = shop.open(SearchActivity.class, new Intent(shop.app, SearchActivity.class));
		grid = (GridView) screen.findViewById(R.id.content_view);
		keyword = (EditText) screen.findViewById(R.id.et_serch);
	}

	private void finds(final String... titles) throws Exception {
		// Polls until the grid shows exactly these titles, in this order.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(grid).equals(Arrays.asList(titles));
			}
		});
	}

	@Test
	public void findsGoodsByKeywordPagesAndAddsToTheCart() throws Exception {
		shop.signIn();
		open();
		keyword.setText("浆果");
		screen.findViewById(R.id.ll_search).performClick();
		finds("新鲜草莓", "蓝莓");

		// The keyboard's search key searches too.
		keyword.setText("热带水果");
		// IME_ACTION_SEARCH starts the same search as the button.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		finds("海南香蕉", "台农芒果");

		ShadowToast.reset();
		// Both results of the second search fit on the first page, so load-more finds nothing and
		// the grid keeps two rows.
		screen.onLoadMore((PullToRefreshLayout) screen.findViewById(R.id.refresh_view));
		waitForToast("没有更多数据了");
		assertEquals(2, grid.getAdapter().getCount());

		// Row 0 is 海南香蕉, so the confirmed add puts one of g5 into the cart.
		clickInRow(grid, 0, R.id.iv_cart);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
		waitForToast(screen.getString(R.string.add_shopping_ok));
		assertEquals(1, shop.cart().get("g5").get("num"));
	}

	@Test
	public void aRefreshThatFailsKeepsTheRowsAndTheirPage() throws Exception {
		open();
		keyword.setText("浆果");
		screen.findViewById(R.id.ll_search).performClick();
		finds("新鲜草莓", "蓝莓");
		PullToRefreshLayout refresh = (PullToRefreshLayout) screen.findViewById(R.id.refresh_view);
		// With the server stopped the refresh fails and shows the network toast; the server is
		// started again on the same port before load-more.
		ShopServer.start(18383).stop();// no connection
		screen.onRefresh(refresh);
		waitForToast(screen.getString(R.string.network_exception));
		ShopServer.start(18383);

		// Load-more asks for the page after the rows kept, not for page 1 again.
		ShadowToast.reset();
		// After the failed refresh, load-more finds no further page and the two rows remain.
		screen.onLoadMore(refresh);
		waitForToast("没有更多数据了");
		finds("新鲜草莓", "蓝莓");
	}

	@Test
	public void anEmptyKeywordIsRefused() throws Exception {
		open();
		screen.findViewById(R.id.ll_search).performClick();
		assertEquals("关键字不能为空", toast());
		// No adapter was set, so the refused search loaded nothing.
		assertNull(grid.getAdapter());

		// Nor is there anything to refresh.
		PullToRefreshLayout refresh = (PullToRefreshLayout) screen.findViewById(R.id.refresh_view);
		refresh.autoRefresh();
		// With no search run yet, a refresh only shows the refresh-fail text.
		assertEquals(screen.getString(R.string.refresh_fail), text(refresh, R.id.state_tv));
	}
}
