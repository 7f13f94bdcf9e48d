/*
 * Drives the points mall ShopActivity and the screens it opens: GoodsdetailActivity,
 * SurejforderActivity and RuleActivity. openMall signs in, keeps the user map as it was just after
 * sign-in and waits for the five seeded goods. Exchanges are checked in the app's toast and cached
 * points, and in the server's exchange orders, read with shop.list under the PayWay2 key. The user
 * starts with 1000 points.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.USER;
import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
import static com.talranix.fragmentactivity.CatalogueFixture.titles;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The points mall from the account tab: its goods, a good's page, the exchange and the rules. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();
	private GridView grid;
	/**
	 * The map as it was right after sign-in. An identity comparison later detects the session poll
	 * replacing it.
	 */
	private Map<String, Object> signedIn;

	@After
	public void close() {
		shop.closeScreens();
	}

	private ShopActivity openMall() throws Exception {
		shop.signIn();
		signedIn = shop.app.getUser_2();
		ShopActivity mall = shop.open(ShopActivity.class, new Intent(shop.app, ShopActivity.class));
		grid = (GridView) mall.findViewById(R.id.content_view);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Five goods are seeded; the grid loads them asynchronously.
				return titles(grid).size() == 5;
			}
		});
		return mall;
	}

	private static String text(Activity screen, int id) {
		return CatalogueFixture.text(screen.getWindow().getDecorView(), id);
	}

	/** Waits for the address the confirm screen loads, then taps 确认兑换. */
	private SurejforderActivity confirm(Activity from) throws Exception {
		// The address loads asynchronously, and the pay tap is made only once its row is visible.
		final SurejforderActivity sure = shop.openStarted(from, SurejforderActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sure.findViewById(R.id.rl_address).getVisibility() == View.VISIBLE;
			}
		});
		sure.findViewById(R.id.tv_pay).performClick();
		return sure;
	}

	private int exchangeOrders() throws Exception {
		return shop.list("recharge_byKHID" + USER + "_byPayWay2").size();
	}

	@Test
	public void listsThePointsGoodsPageByPage() throws Exception {
		ShopActivity mall = openMall();
		assertEquals(Arrays.asList("帆布购物袋", "不锈钢保温杯", "竹纤维毛巾两条装", "厨房收纳盒三件套", "鲜果礼盒兑换券"), titles(grid));
		// Builds the second cell's view and reads its price: 800 points.
		assertEquals("800", CatalogueFixture.text(grid.getAdapter().getView(1, null, grid), R.id.tv_price));
		assertEquals("1000", text(mall, R.id.tv_intged));
		PullToRefreshLayout pull = (PullToRefreshLayout) mall.findViewById(R.id.refresh_view);
		// With only five goods, loading more brings the no-more-data toast. The refresh that
		// follows must end with five goods again.
		mall.onLoadMore(pull);
		waitForToast(mall.getString(R.string.no_more_data));
		pull.autoRefresh();
		final ShopActivity shown = mall;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "刷新成功".equals(text(shown, R.id.state_tv)) && titles(grid).size() == 5;
			}
		});
	}

	@Test
	public void exchangesAGoodFromItsPageAndThePollShowsThePointsLeft() throws Exception {
		ShopActivity mall = openMall();
		// Opens the 800-point good's page from its image.
		clickInRow(grid, 1, R.id.iv_image);
		GoodsdetailActivity page = shop.openStarted(mall, GoodsdetailActivity.class);
		assertEquals("不锈钢保温杯", text(page, R.id.tv_name));
		assertEquals("800", text(page, R.id.tv_integral));
		page.findViewById(R.id.tv_exchange).performClick();
		final SurejforderActivity sure = confirm(page);
		assertEquals("张三", text(sure, R.id.tv_name));
		assertEquals("800", text(sure, R.id.tv_needjf));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sure.isFinishing();
			}
		});
		assertEquals("恭喜！兑换成功", toast());
		// The cached points drop from 1000 to 200 (1000 − 800), stored as an int.
		assertEquals(200, shop.app.getUser_2().get("integral"));
		Map<String, Object> order = shop.list("recharge_byKHID" + USER + "_byPayWay2").get(0);
		assertEquals("800", order.get("money"));
		// The order records the points as the string "800", along with the address chosen on the
		// confirm screen.
		assertEquals("北京市朝阳区示例路88号1单元101", order.get("address"));

		// Back in the mall, its session poll brings the points shown up to date.
		final ShopActivity shown = mall;
		// Pausing and resuming the mall triggers its session poll, which refreshes the points
		// shown.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(mall);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(mall);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "200".equals(text(shown, R.id.tv_intged));
			}
		});
	}

	@Test
	public void tooFewPointsAreRefusedHereOrByTheServer() throws Exception {
		ShopActivity mall = openMall();
		// Asks for a 3000-point good with 1000 points: the screen only shows a dialog and starts
		// no screen.
		clickInRow(grid, 4, R.id.tv_submit);// 3000 of 1000 points
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(mall).getNextStartedActivity());

		// After the session poll, 900 points go to the balance elsewhere: the app still counts 1000.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The poll has run once getUser_2 holds a different map object.
				return shop.app.getUser_2() != signedIn;
			}
		});
		Map<String, String> form = new HashMap<String, String>();
		form.put("token", (String) signedIn.get("token"));
		form.put("intro", "900");
		// Moves 900 points away on the server, leaving 100 (1000 − 900). The app still counts
		// 1000, so its own check passes for the 200-point good and only the server refuses.
		shop.post("AMAPI/JfToProportion.aspx", form);
		clickInRow(grid, 0, R.id.tv_submit);// 200 points
		SurejforderActivity sure = confirm(mall);
		waitForToast("积分不足");
		// The refused exchange leaves the confirm screen open and creates no exchange order.
		assertFalse(sure.isFinishing());
		assertEquals(0, exchangeOrders());
	}

	@Test
	public void theRulesLinkShowsThePointsRules() throws Exception {
		ShopActivity mall = openMall();
		mall.findViewById(R.id.ll_rule).performClick();
		final RuleActivity rules = shop.openStarted(mall, RuleActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The rules text loads asynchronously; only its opening is matched.
				return text(rules, R.id.tv_content).startsWith("积分规则\n1. 预约回收完成后");
			}
		});
	}
}
