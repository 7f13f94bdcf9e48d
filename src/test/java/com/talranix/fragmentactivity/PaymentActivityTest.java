/*
 * Creates an unpaid order for the signed-in user by posting to the order endpoint, then opens the
 * pay screen with that order's row as the "item" extra. Each test picks a way to pay, taps the pay
 * button and waits for the outcome. It then checks the screen's result, the latest toast, and the
 * order's status as read back from the order list. Requests run on the test thread through
 * PostDataRunnable and GetDataRunnable, and their replies reach the main-looper handler; answer()
 * idles that looper until a reply arrives. The tests expect status "10" after a paid order and "0"
 * once a failed payment has released it.
 */
package com.talranix.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.talranix.application.MyApplication;
import com.talranix.contants.Order;
import com.talranix.guojiajia.R;
import com.talranix.guojiajia.wxapi.WXPayEntryActivity;
import com.talranix.host.HostSupport;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Paying an unpaid order from the order list, signed in as the test user (balance 200.00), against
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
	private MyApplication app;
	private String userSid;
	/**
	 * Last reply the handler received; post() and orderStatus() clear it first, so answer() waits
	 * for the reply to the request just made.
	 */
	private Message reply;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message, because the looper recycles the original
			// once handleMessage returns.
			reply = Message.obtain(msg);
		}
	};

	@Before
	public void signIn() {
		app = HostSupport.begin();
		userSid = (String) HostSupport.login(app).get("sid");
	}

	@After
	public void closeScreens() {
		// Runs after every test, so the paid flag turned on by alipayAnswersByBroadcast does not
		// carry into the next one.
		PayTask.setPaid(false);
		HostSupport.closeAll();
	}

	@Test
	public void paysByBalanceAndReturnsThePayway() throws Exception {
		Map<String, Object> item = createOrder("1", 1);// 39.90
		final PaymentActivity activity = open(item);
		assertEquals("¥39.90", ((TextView) activity.findViewById(R.id.tv_price)).getText().toString());
		activity.findViewById(R.id.rl_balancepay).performClick();
		activity.findViewById(R.id.tv_pay).performClick();
		// Payment finishes off the tap's own call, so the test polls until the screen finishes
		// instead of asserting right after the click.
		HostSupport.waitUntil("the payment", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("余额支付", shadow.getResultIntent().getStringExtra("payway"));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("10", orderStatus(item.get("odid")));
	}

	@Test
	public void shortBalanceShowsTheReasonAndUnlocksTheOrder() throws Exception {
		// Five at 49.90 each make 249.50, above the 200.00 balance, so the balance payment has to
		// be refused.
		final Map<String, Object> item = createOrder("3", 5);// 249.50
		PaymentActivity activity = open(item);
		activity.findViewById(R.id.rl_balancepay).performClick();
		activity.findViewById(R.id.tv_pay).performClick();
		HostSupport.waitUntil("the payment", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The toast alone does not show that the order was released on the server, so its
				// status is polled as well.
				return "余额不足".equals(ShadowToast.getTextOfLatestToast()) && "0".equals(orderStatus(item.get("odid")));
			}
		});
		assertFalse(activity.isFinishing());
	}

	@Test
	public void alipayAnswersByBroadcast() throws Exception {
		final Map<String, Object> item = createOrder("1", 1);
		final PaymentActivity activity = open(item);

		// The payment stand-in answers unpaid: the order is unlocked and the screen stays.
		Intent started = payThroughThirdParty(activity, PayFragmentActivity.class);
		Order order = (Order) started.getSerializableExtra("order");
		assertEquals(item.get("odid"), order.getOrderId());
		assertEquals("39.90", order.getPrice());
		HostSupport.waitUntil("the payment", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "支付失败".equals(ShadowToast.getTextOfLatestToast()) && "0".equals(orderStatus(item.get("odid")));
			}
		});
		assertFalse(activity.isFinishing());

		// With the flag on, a second try on the same screen pays, which also shows that the order
		// released by the failed try can be paid again.
		PayTask.setPaid(true);
		payThroughThirdParty(activity, PayFragmentActivity.class);
		HostSupport.waitUntil("the payment", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("在线支付", shadowOf(activity).getResultIntent().getStringExtra("payway"));
	}

	@Test
	public void weChatNotInstalledUnlocksTheOrder() throws Exception {
		final Map<String, Object> item = createOrder("1", 1);
		PaymentActivity activity = open(item);
		// The WeChat row is picked before payThroughThirdParty taps pay; WXPayEntryActivity is
		// still started with the order and then run.
		activity.findViewById(R.id.rl_wechatpay).performClick();
		payThroughThirdParty(activity, WXPayEntryActivity.class);
		HostSupport.waitUntil("the payment", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "请安装微信客户端".equals(ShadowToast.getTextOfLatestToast()) && "0".equals(orderStatus(item.get("odid")));
			}
		});
		assertFalse(activity.isFinishing());
	}

	/** Taps 去支付, then runs the pay screen the order was handed to, as the system would start it. */
	private Intent payThroughThirdParty(PaymentActivity activity, Class<? extends Activity> payScreen) throws Exception {
		final ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.tv_pay).performClick();
		// The pay screen is started only after a step the test cannot join, so it polls with peek,
		// which leaves the intent queued for getNextStartedActivity to take.
		HostSupport.waitUntil("the payment", new Callable<Boolean>() {
			public Boolean call() {
				return shadow.peekNextStartedActivity() != null;
			}
		});
		Intent started = shadow.getNextStartedActivity();
		assertEquals(payScreen.getName(), started.getComponent().getClassName());
		// The pay screen is created from the very intent the app started, so it sees the same
		// "order" extra.
		final Activity pay = HostSupport.open(payScreen, started);
		// The caller's checks of toasts and order status run only after the pay screen has
		// finished.
		HostSupport.waitUntil("the payment", new Callable<Boolean>() {
			public Boolean call() {
				return pay.isFinishing();
			}
		});
		return started;
	}

	private PaymentActivity open(Map<String, Object> item) {
		Intent intent = new Intent(app, PaymentActivity.class);
		// Map is not Serializable as a type, so the cast is needed for putExtra; createOrder hands
		// in a HashMap, which is.
		intent.putExtra("item", (Serializable) item);
		return HostSupport.open(PaymentActivity.class, intent);
	}

	/** An unpaid shopping order of the test user, as its row in the order list. */
	private Map<String, Object> createOrder(String goodsId, int count) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("ReId", "0");
		form.put("field_5", userSid);
		form.put("field_7", "0");
		form.put("field_8", "0");
		// field_9 carries the goods as a JSON array with one entry, holding the goods id under "i"
		// and the count under "m".
		form.put("field_9", "[{\"i\":\"" + goodsId + "\",\"n\":\"\",\"m\":\"" + count + "\",\"d\":\"\",\"p\":\"\"}]");
		form.put("field_19", "测试路1号");
		form.put("field_20", "测试用户");
		form.put("field_21", "13800000000");
		form.put("field_26", "0");
		Map<String, Map<String, Object>> xml = post("AMAPI/UpdRecharge.aspx", form);
		// A result code other than "200" means no order was created, so the test stops here.
		assertEquals("200", Resolve.getInstance().getList(xml, "result").get(0).get("code"));
		// The first "inf" entry is copied into a HashMap so it can travel in the intent as a
		// Serializable extra.
		return new HashMap<String, Object>(Resolve.getInstance().getList(xml, "inf").get(0));
	}

	private String orderStatus(Object odid) throws Exception {
		reply = null;
		new GetDataRunnable(app, "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=recharge_byKHID" + userSid + "_byPayWay0",
				handler, 1, 2, 3).run();
		ArrayList<Map<String, Object>> orders = Resolve.getInstance().getList(answer(), "item");
		for (Map<String, Object> o : orders) {
			// Returns null when no listed order has this odid; the callers' "0".equals check then
			// fails instead of throwing.
			if (odid.equals(o.get("odid"))) {
				return String.valueOf(o.get("status"));
			}
		}
		return null;
	}

	private Map<String, Map<String, Object>> post(String url, Map<String, String> form) throws Exception {
		reply = null;
		// answer() accepts only what == 1, the first message code given here, so a reply under the
		// other code fails the test.
		new PostDataRunnable(url, form, handler, 1, 2).run();
		return answer();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> answer() {
		// Frames run only as the clock moves, and a pending layout holds back plain messages.
		for (int i = 0; i < 20 && reply == null; i++) {
			// The reply gets up to 20 steps of 50 ms, one second of looper time in all.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// If no reply came, reply is still null and this line throws a NullPointerException, which
		// fails the test.
		assertEquals(1, reply.what);
		return (Map<String, Map<String, Object>>) reply.obj;
	}

}
