/*
 * Signs the test user in and opens the recharge screen before each test. pay() types either an
 * amount or a card number into the one field and taps a payment row. Card payments are checked by
 * the balance the server reports and by the record list. Amount payments are checked by the order
 * handed to the Alipay or WeChat screen and by the server's recharge log. Input mistakes and a
 * lost connection are checked through toasts.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static com.talranix.fragmentactivity.LoginActivityTest.type;
import static com.talranix.fragmentactivity.WalletSteps.serverUser;
import static com.talranix.fragmentactivity.WalletSteps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talranix.contants.Order;
import com.talranix.guojiajia.R;
import com.talranix.guojiajia.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.ShopServer;

/** Recharge as the account tab opens it, with the test user signed in. */
@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {
	private final CatalogueFixture f = new CatalogueFixture().pauseFrames();
	private RechargeActivity screen;

	@Before
	public void open() throws Exception {
		f.signIn();
		screen = f.open(RechargeActivity.class, new Intent(f.app, RechargeActivity.class));
		CatalogueFixture.idle();
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	private void pay(String value, int way) {
		type(screen, R.id.et_value, value);
		screen.findViewById(way).performClick();
	}

	@Test
	public void cardCreditsTheBalanceOnceAndShowsInTheRecords() throws Exception {
		// A valid card raises the balance from 200.00 to 250.00, the 50.00 that the record later
		// reports.
		pay("CZK0000000000050", R.id.rl_cardpay);
		waitForToast("充值成功");
		// The success dialog is taken and closed with its yes button before the same card is tried
		// again.
		Dialog ok = WalletSteps.dialog();
		assertEquals("250.00", serverUser(f).get("balance"));
		ok.findViewById(R.id.tv_yes).performClick();
		pay("CZK0000000000050", R.id.rl_cardpay);
		waitForToast("该充值卡已被使用");
		// The refused second use leaves the balance at 250.00, so the card is credited only once.
		assertEquals("250.00", serverUser(f).get("balance"));

		screen.findViewById(R.id.ll_record).performClick();
		RechargerecordActivity records = f.openStarted(screen, RechargerecordActivity.class);
		final ListView list = (ListView) records.findViewById(R.id.content_view);
		// The records load in the background, so the list is polled until its adapter holds the
		// single card record.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("充值卡", text(row, R.id.tv_paystyle));
		assertEquals("成功", text(row, R.id.tv_paystate));
		assertTrue(text(row, R.id.tv_content).endsWith("充值了 50.00 元！"));
	}

	@Test
	public void amountGetsAnOrderForAlipayThenWechatAndStaysUnpaid() throws Exception {
		pay("12.5", R.id.rl_alipay);
		Intent alipay = started(screen);
		assertEquals(PayFragmentActivity.class.getName(), alipay.getComponent().getClassName());
		Order order = (Order) alipay.getSerializableExtra("order");
		// The typed "12.5" comes back as a price with two decimals.
		assertEquals("12.50", order.getPrice());
		// The same amount again reuses the order.
		pay("12.50", R.id.rl_wcpay);
		Intent wechat = started(screen);
		assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
		assertEquals(order.getOrderId(), ((Order) wechat.getSerializableExtra("order")).getOrderId());

		// Row 0 of the user's recharge log is this order; state "0" and the unchanged 200.00
		// balance show that starting an online order credits nothing.
		Map<String, Object> log = f.list("rechargelog_byCltSid" + CatalogueFixture.USER).get(0);
		assertEquals(order.getOrderId(), log.get("odid"));
		assertEquals("0", log.get("state"));
		assertEquals("200.00", serverUser(f).get("balance"));
	}

	@Test
	public void mistakesAreRefused() throws Exception {
		pay("", R.id.rl_alipay);
		// This refusal and the next two are read right after the tap, so they are raised on the
		// device without waiting for a reply.
		assertEquals("请输入充值面额或充值卡号", toast());
		pay("3.456", R.id.rl_wcpay);
		assertEquals("请输入 2 位小数以下或 整数 的金额", toast());
		pay("CZK50", R.id.rl_cardpay);
		assertEquals("请输入正确的充值卡号", toast());
		pay("CZK0000000000999", R.id.rl_cardpay);
		// A well-formed but unknown card number is refused only after a reply, so its toast is
		// awaited, and the balance stays at 200.00.
		waitForToast("充值卡无效");
		assertEquals("200.00", serverUser(f).get("balance"));
	}

	@Test
	public void anOrderRequestThatFailsSaysSo() throws Exception {
		// Stopping the server on its port makes every following request fail to connect.
		ShopServer.start(18383).stop();// no connection
		pay("12.5", R.id.rl_wcpay);
		waitForToast("充值失败，请重试...");
		// Clearing the toasts keeps the second wait from matching the first, identical toast.
		ShadowToast.reset();
		pay("12.5", R.id.rl_alipay);
		waitForToast("充值失败，请重试...");
	}
}
