/*
 * Launches MainActivity through HostSupport and exercises its home screen: the category grid, the
 * promotion list and the commodity details it leads to, the banner, pull-to-refresh, the title and
 * recovery buttons, and the menu popup. These are checked both signed out and signed in. Each test
 * starts with HostSupport.begin and ends with closeAll. Tests that need a user call
 * HostSupport.login before open. Started screens are read from the shadow application's queue of
 * started intents, which getNextStartedActivity empties one intent at a time.
 */
package com.talranix.fragment.details;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.fragmentactivity.CitychooseActivity;
import com.talranix.fragmentactivity.ClassFragmentActivity2;
import com.talranix.fragmentactivity.CommodityDetailsActivity;
import com.talranix.fragmentactivity.CserviceActivity;
import com.talranix.fragmentactivity.LoginActivity;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.RecoveryFragmentActivity;
import com.talranix.fragmentactivity.SearchActivity;
import com.talranix.fragmentactivity.SettingActivity;
import com.talranix.guojiajia.R;
import com.talranix.host.HostSupport;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.widget.BannerViewPager;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The home tab, as MainActivity shows it on launch. */
@RunWith(RobolectricTestRunner.class)
public class MainFragment0Test {
	private MyApplication app;
	private MainActivity main;

	@Before
	public void setUp() {
		// The application returned here builds every intent below, and its shadow records the
		// activities those taps start.
		app = HostSupport.begin();
	}

	@After
	public void tearDown() {
		HostSupport.closeAll();
	}

	private void open() {
		// Sets the main field that list, menu and the tests read, so each test calls open before
		// touching any view.
		main = HostSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
	}

	/** The class of the screen the last tap opened. */
	private String opened() {
		// getNextStartedActivity removes the intent it returns, so each call reports only what was
		// started since the last call; null means nothing was started.
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private ListView list() {
		// Looked up on every call, so it always reflects the current main screen, including after
		// a reopen.
		return (ListView) main.findViewById(R.id.content_view);
	}

	/** Waits until the promotions list (below the list header) has its rows. */
	private void waitForList() {
		// Header views are counted as adapter rows, so the list counts as loaded only once the
		// count exceeds them; with one header, a count of 5 means four promotions.
		HostSupport.waitUntil("the promotions", () -> list().getAdapter() != null
				&& list().getAdapter().getCount() > list().getHeaderViewsCount());
	}

	@Test
	public void tappedCategoryOpensItsCategoryScreen() {
		open();
		final GridView grid = (GridView) main.findViewById(R.id.gv_content);
		HostSupport.waitUntil("the category grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(6, grid.getAdapter().getCount());
		// Inflates grid cell 0 and passes it to the grid's item-click handling at position 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ClassFragmentActivity2.class.getName(), next.getComponent().getClassName());
		// The tapped category travels as a serializable map under the "item" extra.
		assertEquals("水果分类", ((Map<?, ?>) next.getSerializableExtra("item")).get("title"));
	}

	/** Taps the first promotion and opens the details it starts. */
	private CommodityDetailsActivity openFirstPromotion() {
		waitForList();
		ListAdapter adapter = list().getAdapter();
		// Promotions are counted without the headers, and the first promotion sits at the adapter
		// index equal to the header count.
		assertEquals(4, adapter.getCount() - list().getHeaderViewsCount());
		View row = adapter.getView(list().getHeaderViewsCount(), null, list());
		// The click goes to the row's image view, not to the row itself.
		row.findViewById(R.id.iv_item).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(CommodityDetailsActivity.class.getName(), next.getComponent().getClassName());
		Map<?, ?> item = (Map<?, ?>) next.getSerializableExtra("item");
		assertEquals("3", item.get("id"));
		assertEquals("/xml/commodity/3/index.xml", item.get("xml"));
		final CommodityDetailsActivity details = HostSupport.open(CommodityDetailsActivity.class, next);
		// The collect button becoming clickable is taken as the sign that the details have
		// finished loading.
		HostSupport.waitUntil("the details", () -> details.findViewById(R.id.iv_collect).isClickable());
		return details;
	}

	@Test
	public void tappedPromotionOpensTheCommodityDetailsThatAddItToTheCart() throws Exception {
		HostSupport.login(app);
		open();
		final CommodityDetailsActivity details = openFirstPromotion();
		details.findViewById(R.id.tv_buy).performClick();
		HostSupport.waitUntil("the good in the cart",
				() -> details.getString(R.string.add_shopping_ok).equals(ShadowToast.getTextOfLatestToast()));

		// Out of stock, the promoted good is refused.
		List<Map<String, String>> goods = HostSupport.held("goods");
		// Checks that entry 2 of the list held under "goods" is the promoted good with id 3 before
		// its stock is changed.
		assertEquals("3", goods.get(2).get("id"));
		goods.get(2).put("stock", "0");
		// Every screen is closed and MainActivity reopened, so the promotion and its details load
		// again after the stock change.
		HostSupport.closeAll();
		open();
		openFirstPromotion().findViewById(R.id.tv_buy).performClick();
		// No wait here, because the refusal toast is expected as soon as the click returns.
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bannerShowsAndTurns() {
		open();
		final View banner = main.findViewById(R.id.mbv_banner);
		final BannerViewPager pager = (BannerViewPager) main.findViewById(R.id.bvp_banner);
		HostSupport.waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);
		assertEquals(3, pager.getAdapter().getCount());
		// The banner has three pages; the wait passes once it shows page index 1 without any
		// touch.
		HostSupport.waitUntil("the banner to turn", () -> pager.getCurrentItem() == 1);
	}

	@Test
	public void pullToRefreshReloads() {
		open();
		waitForList();
		PullToRefreshLayout refresh = (PullToRefreshLayout) main.findViewById(R.id.refresh_view);
		final TextView state = (TextView) refresh.findViewById(R.id.state_tv);
		refresh.autoRefresh();
		// Right after autoRefresh the state label already shows the refreshing text, and the
		// success text follows when the reload ends.
		assertEquals(main.getString(R.string.refreshing), state.getText().toString());
		HostSupport.waitUntil("the refresh", () -> main.getString(R.string.refresh_succeed).equals(state.getText().toString()));
		// The reload leaves four promotions, so rows are replaced rather than appended.
		assertEquals(4, list().getAdapter().getCount() - list().getHeaderViewsCount());
	}

	@Test
	public void titleAndRecoveryButtonsOpenTheirScreens() {
		open();
		main.findViewById(R.id.ll_search).performClick();
		assertEquals(SearchActivity.class.getName(), opened());
		main.findViewById(R.id.ll_city).performClick();
		assertEquals(CitychooseActivity.class.getName(), opened());
		// Signed out, the recovery button leads to LoginActivity.
		main.findViewById(R.id.tv_cycle_recovery).performClick();
		assertEquals(LoginActivity.class.getName(), opened());
	}

	@Test
	public void recoveryButtonsOpenRecoveryWhenLoggedIn() {
		HostSupport.login(app);
		open();
		main.findViewById(R.id.tv_instant_recovery).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RecoveryFragmentActivity.class.getName(), next.getComponent().getClassName());
		// The started recovery screen gets its title through the "title" extra.
		assertEquals("立即回收", next.getStringExtra("title"));
	}

	/** Opens the home menu and taps its entry at the position. Returns the entry's text. */
	private String menu(int position) {
		main.findViewById(R.id.ll_more).performClick();
		// The popup just shown by the click is the latest one the shadow application recorded.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView entries = (ListView) popup.getContentView().findViewById(R.id.listview);
		// The entry text is read from the adapter before the click, so the caller can check which
		// entry sat at that position.
		String text = String.valueOf(entries.getAdapter().getItem(position));
		entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, position);
		// Lets the work triggered by the click run before the started screen is read.
		HostSupport.settle();
		return text;
	}

	@Test
	public void menuOffersLoginAndServiceWhenLoggedOut() {
		open();
		assertEquals("登录", menu(0));
		assertEquals(LoginActivity.class.getName(), opened());
		assertEquals("客服", menu(1));
		assertEquals(CserviceActivity.class.getName(), opened());
		// The third entry's text is not checked; signed out, it also leads to LoginActivity.
		menu(2);
		assertEquals(LoginActivity.class.getName(), opened());
	}

	@Test
	public void menuOffersSettingsAndScannerWhenLoggedIn() {
		HostSupport.login(app);
		open();
		assertEquals("设置", menu(0));
		assertEquals(SettingActivity.class.getName(), opened());
		// Entry 1 is not tapped here; signed in, entries 0 and 2 open the settings and the
		// scanner.
		assertEquals("扫一扫", menu(2));
		assertEquals(CaptureActivity.class.getName(), opened());
	}
}
