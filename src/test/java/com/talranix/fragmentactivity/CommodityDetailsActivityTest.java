/*
 * Opens a good's detail page from its row of a keyword list. It checks what the page shows, the
 * count stepper against stock, adding to the cart, collecting, the login prompt for guests, the
 * comments screen and the share dialog. open fetches the row with the fixture's list request,
 * starts the page with that row as the "item" extra, and waits until the spec text is filled and
 * the collect button is clickable. Frames are paused, so each wait poll moves the fake clock one
 * frame.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.USER;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** A good's page (红富士苹果 unless said), opened with its row of a goods list. */
@RunWith(RobolectricTestRunner.class)
public class CommodityDetailsActivityTest {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();
	private CommodityDetailsActivity screen;
	private View page;

	@After
	public void close() {
		shop.closeScreens();
	}

	private void open(String title) throws Exception {
		// The list type is "cmdt_byKWords" followed by the title. row() throws AssertionError when
		// no row has exactly that title.
		screen = shop.openWithItem(CommodityDetailsActivity.class, shop.row("cmdt_byKWords" + title, title));
		page = screen.getWindow().getDecorView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The tests treat a filled spec line together with a clickable collect button as
				// the page having loaded.
				return text(page, R.id.tv_norm).length() > 0 && page.findViewById(R.id.iv_collect).isClickable();
			}
		});
	}

	private void click(int id) {
		page.findViewById(id).performClick();
	}

	@Test
	public void showsTheGoodAndAddsTheChosenCountToTheCart() throws Exception {
		shop.signIn();
		open("红富士苹果");
		assertEquals("红富士苹果", text(page, R.id.tv_name));
		assertEquals("山谷农场", text(page, R.id.tv_brand));
		assertEquals("39.90", text(page, R.id.tv_price));
		assertEquals("2.5kg/箱", text(page, R.id.tv_norm));
		// The description WebView is the first child of web_parent and receives its HTML through
		// loadDataWithBaseURL.
		WebView description = (WebView) ((ViewGroup) page.findViewById(R.id.web_parent)).getChildAt(0);
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("高山果园种植"));
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.ll_diandian_parent)).getChildCount());// its pictures
		// The cart badge starts at 0 for the freshly reset server.
		assertEquals("0", text(page, R.id.tv_cartno));

		click(R.id.iv_add);
		click(R.id.iv_add);
		click(R.id.iv_reduce);
		// The count starts at 1; two adds and one reduce give 1 + 1 + 1 − 1 = 2.
		assertEquals("2", text(page, R.id.tv_num));
		click(R.id.tv_buy);
		waitForToast(screen.getString(R.string.add_shopping_ok));
		assertEquals("1", text(page, R.id.tv_cartno));
		// The badge shows 1, one good in the cart, while the cart file stores the count 2 under
		// the good's sid g1.
		assertEquals(2, shop.cart().get("g1").get("num"));

		// Buying goes on in the cart: the page closes asking its caller for the cart tab.
		click(R.id.rl_cart);
		assertTrue(screen.isFinishing());
		// The result code is 2 rather than RESULT_OK, which is −1.
		assertEquals(2, shadowOf(screen).getResultCode());
	}

	@Test
	public void countStaysWithinOneAndTheStock() throws Exception {
		shop.signIn();
		open("台农芒果");// stock 0
		click(R.id.iv_reduce);
		// Reducing at 1 leaves the count at 1, the lower bound.
		assertEquals("1", text(page, R.id.tv_num));
		click(R.id.iv_add);
		assertEquals("很抱歉，该商品库存已不足", toast());
		// With stock 0, adding is refused with a toast and the count stays at 1.
		assertEquals("1", text(page, R.id.tv_num));
		click(R.id.tv_buy);
		assertEquals("库存不足", toast());
		// The refusal toast is checked without waiting. The cart file is never written, so cart()
		// returns null.
		assertNull(shop.cart());
	}

	@Test
	public void collectsAndUncollects() throws Exception {
		shop.signIn();
		open("红富士苹果");
		click(R.id.iv_collect);
		waitForToast("商品收藏成功");
		// The user's collection is read back through a list request whose type is "bdlb_byUseType"
		// followed by the user id.
		assertEquals(Arrays.asList("红富士苹果"), titlesOf(shop.list("bdlb_byUseType" + USER)));

		click(R.id.iv_collect);
		waitForToast("商品已取消收藏");
		assertEquals(0, shop.list("bdlb_byUseType" + USER).size());

		// Back tells the caller the collection changed.
		click(R.id.iv_back);
		ShadowActivity shadow = shadowOf(screen);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// Back leaves RESULT_OK with isCollection true. The extra is read with a default of false,
		// so true must have been set.
		assertTrue(shadow.getResultIntent().getBooleanExtra("isCollection", false));
	}

	@Test
	public void loggedOutCollectingOrAddingAsksForLogin() throws Exception {
		open("红富士苹果");
		click(R.id.iv_collect);
		// getNextStartedActivity takes the start out of the shadow's queue, so the second check
		// sees the start caused by the buy tap.
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(R.id.tv_buy);
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("请登录...", toast());
	}

	@Test
	public void showsTheCommentsPageByPage() throws Exception {
		shop.signIn();
		Map<String, String> form = new HashMap<String, String>();
		form.put("userid", USER);
		form.put("appid", "1");
		form.put("message", "很甜，还会再买");
		form.put("lockid", "");
		// The comment is posted before the page opens, so the comments screen finds exactly one.
		shop.post("CAPool/PostCGMessage.aspx", form);
		open("红富士苹果");

		click(R.id.rl_comment);
		final CommentActivity comments = shop.openStarted(screen, CommentActivity.class);
		final ListView list = (ListView) comments.findViewById(R.id.content_view);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("测试用户", text(row, R.id.tv_name));
		assertEquals("很甜，还会再买", text(row, R.id.tv_content));
		assertEquals(View.GONE, row.findViewById(R.id.iv_photo).getVisibility());

		// Clearing toasts makes waitForToast wait for the toast that this load-more produces.
		ShadowToast.reset();
		comments.onLoadMore((PullToRefreshLayout) comments.findViewById(R.id.refresh_view));
		waitForToast("没有更多数据了");
		// An empty next page keeps the single row.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sharingToWeChatSaysItIsNotInstalled() throws Exception {
		// Real graphics, as the app runs in its host: the logo is decoded and written for real.
		open("红富士苹果");
		click(R.id.iv_share);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		assertEquals("微信好友", label(share, R.id.rl_friends_dialog));
		assertEquals("朋友圈", label(share, R.id.rl_moments_dialog));
		assertEquals("取消", ((TextView) share.findViewById(R.id.bt_cancel_dialog)).getText().toString());
		share.findViewById(R.id.rl_friends_dialog).performClick();
		// Moving the fake clock 300 ms lets the share attempt report its toast and close the
		// dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("请安装微信客户端", toast());
		assertFalse(share.isShowing());
	}

	/** The text of a share button, its only child. */
	private static String label(Dialog share, int id) {
		return ((TextView) ((ViewGroup) share.findViewById(id)).getChildAt(0)).getText().toString();
	}

	/**
	 * Keeps row order; a row with no "title" adds null.
	 */
	private static List<Object> titlesOf(List<Map<String, Object>> rows) {
		List<Object> titles = new ArrayList<Object>();
		for (Map<String, Object> row : rows) {
			titles.add(row.get("title"));
		}
		return titles;
	}
}
