/*
 * Drives ShoppingOrderFragmentActivity for the signed-in test user, with spendingType picking
 * shopping orders (0) or points orders (2). newOrder posts an unpaid order straight to the server.
 * open waits until the list holds the expected number of rows, and the helpers read states and
 * items from freshly built row views. After cancel, confirm receipt, delete and pay, each test
 * checks both the row shown and the server's status of that order.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.utils.Resolve;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * My orders, as the account tab opens them: the states of the test user's orders (seed: one being
 * delivered, one done; the tests add unpaid ones), paging, cancel, delete, confirm receipt, pay.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingOrderFragmentActivityTest {
	private CatalogueFixture shop;
	private ShoppingOrderFragmentActivity orders;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// signIn returns the fixture, so the calls chain; it runs before every test.
		shop = new CatalogueFixture().pauseFrames().signIn();
	}

	@After
	public void tearDown() {
		shop.closeScreens();
	}

	/** An unpaid order of goods 1 (红富士苹果, 39.90) made as the confirm screen posts it; "2" makes a points one. */
	private void newOrder(String kind) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("ReId", "0");
		form.put("field_5", CatalogueFixture.USER);
		form.put("field_7", "0");
		form.put("field_8", "0");
		// One item entry whose i and m are both "1".
		form.put("field_9", "[{\"i\":\"1\",\"n\":\"\",\"m\":\"1\",\"d\":\"\",\"p\":\"\"}]");
		form.put("field_10", "a1001");
		// field_26 sets the order's kind: 0 makes a shopping order and 2 a points order, matching
		// spendingType.
		form.put("field_26", kind);
		assertEquals("200", Resolve.getInstance().getList(shop.post("AMAPI/UpdRecharge.aspx", form), "result").get(0).get("code"));
	}

	private void open(int spendingType, final int rows) throws Exception {
		Intent intent = new Intent(shop.app, ShoppingOrderFragmentActivity.class);
		intent.putExtra("spendingType", spendingType);
		orders = shop.open(ShoppingOrderFragmentActivity.class, intent);
		list = (ListView) orders.findViewById(R.id.content_view);
		// The rows load asynchronously; open returns only once their count matches.
		waitForRows(rows);
	}

	private void waitForRows(final int rows) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is null until the first load, so it is checked before counting.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
	}

	private View row(int position) {
		// Passing a null convertView builds a fresh row from the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private List<String> states() {
		ArrayList<String> states = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			states.add(CatalogueFixture.text(row(i), R.id.tv_state));
		}
		return states;
	}

	/** The stand-in's status of the test user's shopping order with the given number. */
	private String status(Object odid) throws Exception {
		// Scans the user's PayWay0 list and returns null when no order has that number; the delete
		// test relies on the null.
		for (Map<String, Object> o : shop.list("recharge_byKHID" + CatalogueFixture.USER + "_byPayWay0")) {
			if (odid.equals(o.get("odid"))) {
				return (String) o.get("status");
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> item(int position) {
		return (Map<String, Object>) list.getAdapter().getItem(position);
	}

	@Test
	public void listsTheStatesSixteenAPageAndLoadsMore() throws Exception {
		// 15 new orders plus the 2 seeded ones make 17. The first page shows 16 and the next load
		// adds 1.
		for (int i = 0; i < 15; i++) {
			newOrder("0");
		}
		open(0, 16);
		assertEquals("购物订单", CatalogueFixture.text(orders.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("待付款", states().get(0));
		orders.onLoadMore((PullToRefreshLayout) orders.findViewById(R.id.refresh_view));
		waitForRows(17);
		// The two seeded orders come last, after the new unpaid ones.
		assertEquals(Arrays.asList("配送中", "已完成"), states().subList(15, 17));
		View delivering = row(15);
		assertEquals(View.VISIBLE, delivering.findViewById(R.id.rl_shopper).getVisibility());
		assertEquals("李师傅", CatalogueFixture.text(delivering, R.id.tv_name));
		// The delivering order shows its shopper and a quantity of 3.
		assertEquals("数量:  3", CatalogueFixture.text(delivering, R.id.tv_num));

		orders.onLoadMore((PullToRefreshLayout) orders.findViewById(R.id.refresh_view));
		waitForToast("没有更多数据了");
		((PullToRefreshLayout) orders.findViewById(R.id.refresh_view)).autoRefresh();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The refresh returns the list to a single page of 16 rows.
				return list.getAdapter().getCount() == 16;
			}
		});
	}

	@Test
	public void exchangeOrdersShowTheGoodAndThePoints() throws Exception {
		newOrder("2");
		open(2, 1);
		assertEquals("兑换订单", CatalogueFixture.text(orders.getWindow().getDecorView(), R.id.tv_title));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.ll_exchange_parent).getVisibility());
		assertEquals("帆布购物袋", CatalogueFixture.text(row(0), R.id.tv_title));
		// A points order shows the good's name and the 200 points it spent.
		assertEquals("消费积分:  200", CatalogueFixture.text(row(0), R.id.tv_integral));
	}

	@Test
	public void cancelConfirmReceiptAndDelete() throws Exception {
		newOrder("0");
		open(0, 3);
		assertEquals(Arrays.asList("待付款", "配送中", "已完成"), states());
		Object unpaid = item(0).get("odid"), delivering = item(1).get("odid"), done = item(2).get("odid");

		// A long click on the unpaid row offers cancel. On the server the order's status becomes
		// 70.
		row(0).findViewById(R.id.ll_parent).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
		waitForToast("订单取消成功");
		assertEquals("已取消", states().get(0));
		assertEquals("70", status(unpaid));

		// Tapping the state of the delivering row confirms receipt; the server records status 50.
		row(1).findViewById(R.id.tv_state).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
		waitForToast("确认收货成功");
		assertEquals("已完成", states().get(1));
		assertEquals("50", status(delivering));

		// A long click on the done row offers delete. The row disappears and the server no longer
		// lists the order.
		row(2).findViewById(R.id.ll_parent).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
		waitForToast("订单删除成功");
		waitForRows(2);
		assertEquals(null, status(done));
	}

	@Test
	public void payingAnUnpaidOrderMarksItsRowPaidWithThePayWay() throws Exception {
		newOrder("0");
		open(0, 3);
		row(0).findViewById(R.id.tv_state).performClick();
		// Peeks at the request, so it can be handed back through receiveResult once payment ends.
		Intent request = shadowOf(orders).peekNextStartedActivity();
		final PaymentActivity payment = shop.openStarted(orders, PaymentActivity.class);
		payment.findViewById(R.id.rl_balancepay).performClick();
		payment.findViewById(R.id.tv_pay).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return payment.isFinishing();
			}
		});
		// Passes the payment screen's result intent on as the answer, which marks the row paid;
		// the server records status 10.
		shadowOf(orders).receiveResult(request, Activity.RESULT_OK, shadowOf(payment).getResultIntent());
		assertEquals("已付款", states().get(0));
		assertEquals("10", status(item(0).get("odid")));

		row(0).findViewById(R.id.ll_parent).performClick();
		OrderdetailActivity detail = shop.openStarted(orders, OrderdetailActivity.class);
		View screen = detail.getWindow().getDecorView();
		assertEquals("余额支付", CatalogueFixture.text(screen, R.id.tv_paystyle));
		// One item of goods 1 at 39.90, paid from the balance.
		assertEquals("¥39.90", CatalogueFixture.text(screen, R.id.tv_totalprice));
		assertEquals("张三", CatalogueFixture.text(screen, R.id.tv_user));
		assertEquals(View.GONE, screen.findViewById(R.id.textView1).getVisibility());
		assertTrue(((ListView) detail.findViewById(R.id.lv_content_view)).getAdapter().getCount() > 1);
	}
}
