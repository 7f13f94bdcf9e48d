/*
 * Drives SurecartorderActivity end to end through CatalogueFixture against the test backend. Each
 * test first calls confirm, which writes one catalogue row into the user's cart file and opens the
 * confirm screen with that row as its goods. The test then taps the screen's controls and checks
 * its texts, then checks what the backend lists afterwards through orders, balance and shop.list.
 * pickCoupon keeps the intent the screen started in couponRequest, so the coupon screen's result
 * can be handed back against that same request.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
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
import android.widget.ListView;

import com.talranix.guojiajia.R;
import com.talranix.guojiajia.wxapi.WXPayEntryActivity;
import com.talranix.shopping_runnable.SaveShoppingCartRunnable;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Confirming the cart's goods as an order: address, coupon, pay way, the order made and paid. */
@RunWith(RobolectricTestRunner.class)
public class SurecartorderActivityTest {
	private CatalogueFixture shop;
	/**
	 * The same File goes into the cart saver and into the screen's intent, so both refer to one
	 * cache; the paid-order test expects it to be gone at the end.
	 */
	private File cartFile;
	/**
	 * Set by pickCoupon and read afterwards by the caller, so receiveResult matches the request
	 * the confirm screen actually made.
	 */
	private Intent couponRequest;

	@Before
	public void setUp() throws Exception {
		shop = new CatalogueFixture().pauseFrames().signIn();
		// Built after signIn in every test; the name ends in the fixture's user id, so each run
		// reuses the same cart file.
		cartFile = MyUtils.getInstance().getCache(shop.app, "USER/user/userCart", "userCart" + CatalogueFixture.USER, true);
	}

	@After
	public void tearDown() {
		shop.closeScreens();
	}

	/** Opens the screen as the cart's 结算 does, with one good of the cart file, and waits for the address. */
	private SurecartorderActivity confirm(String category, String title, int num) throws Exception {
		// row returns a mutable map, so num and timeStamp set here are carried both into the saved
		// cart and into the intent's list.
		Map<String, Object> item = shop.row(category, title);
		item.put("num", num);
		item.put("timeStamp", 1000L);
		Map<String, Map<String, Object>> saved = new HashMap<String, Map<String, Object>>();
		// One cart entry, keyed by the row's sid.
		saved.put((String) item.get("sid"), item);
		// run() is called directly on this thread, so the file is written before the screen is
		// opened.
		new SaveShoppingCartRunnable(null, -1, saved, cartFile).run();
		ArrayList<Map<String, Object>> goods = new ArrayList<Map<String, Object>>();
		goods.add(item);
		Intent intent = new Intent(shop.app, SurecartorderActivity.class);
		intent.putExtra("shoppingCartList", goods);
		intent.putExtra("shoppingCartFile", cartFile);
		final SurecartorderActivity sure = shop.open(SurecartorderActivity.class, intent);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The loading dialog stays up until the address has been read.
				return !"".equals(text(sure, R.id.tv_totalprice)) && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return sure;
	}

	/** Opens the coupon screen 使用优惠券 started, picks the listed coupon and taps 确定. */
	private UsecouponsActivity pickCoupon(SurecartorderActivity sure) throws Exception {
		// peekNextStartedActivity reads the started intent without removing it from the queue.
		sure.findViewById(R.id.rl_usecoupons).performClick();
		couponRequest = shadowOf(sure).peekNextStartedActivity();
		final UsecouponsActivity coupons = shop.openStarted(sure, UsecouponsActivity.class);
		final ListView list = (ListView) coupons.findViewById(R.id.lv_content_view);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		// The row states the coupon's threshold, 50.00; noAddressOrACouponAboveTheTotalIsRefused
		// depends on its total falling below this.
		assertEquals("满50.00元使用", CatalogueFixture.text(list.getAdapter().getView(0, null, list), R.id.tv_price_ok));
		// Tapping the row's rl_all area selects the coupon before ll_sure confirms it.
		clickInRow(list, 0, R.id.rl_all);
		coupons.findViewById(R.id.ll_sure).performClick();
		return coupons;
	}

	private static String text(Activity screen, int id) {
		return CatalogueFixture.text(screen.getWindow().getDecorView(), id);
	}

	/** The test user's shopping orders as the stand-in lists them, newest first. */
	private ArrayList<Map<String, Object>> orders() throws Exception {
		return shop.list("recharge_byKHID" + CatalogueFixture.USER + "_byPayWay0");
	}

	private String balance() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("token", (String) shop.app.getUser_2().get("token"));
		// The reply is resolved to its userinf list, and the first entry's balance is returned as
		// a string such as 130.20.
		return (String) Resolve.getInstance().getList(shop.post("CAPool/UpdClienter.aspx", form), "userinf").get(0).get("balance");
	}

	@Test
	public void couponAndBalancePayMakeAPaidOrderAndEmptyTheCart() throws Exception {
		// Two apples give the 79.80 checked below, so one costs 39.90.
		final SurecartorderActivity sure = confirm("cmdt_byCateSidc40111", "红富士苹果", 2);
		assertEquals("张三", text(sure, R.id.tv_name));
		assertEquals("北京市朝阳区示例路88号1单元101", text(sure, R.id.tv_address));
		assertEquals("2份", text(sure, R.id.tv_totalamount));
		assertEquals("¥79.80", text(sure, R.id.tv_totalprice));

		UsecouponsActivity coupons = pickCoupon(sure);
		// The coupon screen receives the current total as a double, which is what it compares with
		// the 50.00 threshold.
		assertEquals(79.80, couponRequest.getDoubleExtra("total", 0), 0.001);
		ShadowActivity picked = shadowOf(coupons);
		assertEquals(Activity.RESULT_OK, picked.getResultCode());
		// Delivers the coupon screen's result to the confirm screen as the system would once that
		// screen has finished.
		shadowOf(sure).receiveResult(couponRequest, Activity.RESULT_OK, picked.getResultIntent());
		assertEquals("-10.00", text(sure, R.id.tv_favorable_price));
		// 79.80 minus the 10.00 coupon gives 69.80; unlike the earlier total, this text carries no
		// ¥ sign.
		assertEquals("69.80", text(sure, R.id.tv_totalprice));

		sure.findViewById(R.id.rl_balancepay).performClick();
		sure.findViewById(R.id.tv_pay).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The progress dialog keeps 付款 from a second tap until the payment has answered.
				assertTrue(sure.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
				return sure.isFinishing();
			}
		});
		assertEquals("支付成功", toast());
		Map<String, Object> order = orders().get(0);
		assertEquals("69.80", order.get("money"));
		assertEquals("10", order.get("status"));
		assertEquals("余额支付", order.get("payway"));
		// 130.20 plus the 69.80 just paid shows that the balance was 200.00 before the payment.
		assertEquals("130.20", balance());
		// The first coupon listed for the user now has status 1, after the order has used it.
		assertEquals("1", shop.list("cpon_byCtrSid" + CatalogueFixture.USER).get(0).get("status"));
		assertFalse(cartFile.exists());
	}

	@Test
	public void alipayAndWeChatStandInsLeaveTheOrderUnpaidAndUnlocked() throws Exception {
		final SurecartorderActivity sure = confirm("cmdt_byCateSidc40111", "红富士苹果", 1);
		// No pay way has been tapped here, so payThrough expects the order to go to
		// PayFragmentActivity.
		sure.findViewById(R.id.tv_pay).performClick();
		payThrough(sure, PayFragmentActivity.class);
		waitForToast("支付失败");
		waitForStatus("0");
		// Three orders: the two that exist without any order, as the refusal test counts, plus the
		// one just made.
		assertEquals(3, orders().size());

		// Paying again reuses the order made: it is locked again and handed to WeChat.
		sure.findViewById(R.id.rl_wechatpay).performClick();
		sure.findViewById(R.id.tv_pay).performClick();
		payThrough(sure, WXPayEntryActivity.class);
		waitForToast("请安装微信客户端");
		waitForStatus("0");
		// Still three, so the second attempt reused the existing order instead of making a new
		// one.
		assertEquals(3, orders().size());
		assertFalse(sure.isFinishing());
	}

	/** Waits for the screen to hand the order to a pay screen, then runs that screen as the system would. */
	private void payThrough(SurecartorderActivity sure, Class<? extends Activity> payScreen) throws Exception {
		final ShadowActivity shadow = shadowOf(sure);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The pay screen is started only after the screen has handled a backend reply, so
				// it is polled here rather than read once.
				return shadow.peekNextStartedActivity() != null;
			}
		});
		// Opens the started pay screen and then runs the looper until that screen finishes itself.
		final Activity pay = shop.openStarted(sure, payScreen);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pay.isFinishing();
			}
		});
	}

	private void waitForStatus(final String status) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll asks the backend again and reads the status of the first order listed.
				return status.equals(orders().get(0).get("status"));
			}
		});
	}

	@Test
	public void noAddressOrACouponAboveTheTotalIsRefused() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("cmd", "delt");
		form.put("sid", "a1001");
		// Deleting address a1001 leaves the user with no address, which the GONE row below
		// confirms.
		shop.post("CAPool/UpdUAddress.aspx", form);
		SurecartorderActivity sure = confirm("cmdt_byCateSidc40122", "新鲜草莓", 1);
		assertEquals(View.GONE, sure.findViewById(R.id.rl_address).getVisibility());
		sure.findViewById(R.id.tv_pay).performClick();
		assertEquals("请选择收货地址", toast());
		// No screen was started, so the refused tap led to no order and no payment.
		assertNull(shadowOf(sure).peekNextStartedActivity());

		UsecouponsActivity coupons = pickCoupon(sure);// 32.00 is below the coupon's 50.00
		assertEquals("抱歉，该优惠券需满50.00元才能使用", toast());
		assertFalse(coupons.isFinishing());
		// Still two orders, so neither refusal sent an order to the backend.
		assertEquals(2, orders().size());
	}
}
