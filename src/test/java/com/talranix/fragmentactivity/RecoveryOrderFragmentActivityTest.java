/*
 * Opens the user's recycling orders and checks their state labels. It then books a pickup directly
 * on the server, refreshes, and expects the new order on top. Last, it cancels that order through
 * the row's confirmation dialog. statesShown polls the full list of state labels, so each check
 * waits for the background load to settle.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.USER;
import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** My recycling orders, from the account tab: their states, a refresh, a pending one cancelled. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryOrderFragmentActivityTest {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();
	/**
	 * Set once the screen is open; cell() and statesShown() read rows from it.
	 */
	private ListView list;

	@After
	public void close() {
		shop.closeScreens();
	}

	private String cell(int row, int id) {
		// A fresh view is built for each read, so it reflects the adapter's data at that moment.
		return CatalogueFixture.text(list.getAdapter().getView(row, null, list), id);
	}

	private void statesShown(final String... states) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Before the first load the adapter is null and counts as zero rows, so the wait
				// goes on instead of throwing.
				String[] shown = new String[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
				for (int i = 0; i < shown.length; i++) {
					shown[i] = cell(i, R.id.tv_state);
				}
				return Arrays.equals(states, shown);
			}
		});
	}

	@Test
	public void listsTheOrdersRefreshesAndCancelsAPendingOne() throws Exception {
		shop.signIn();
		RecoveryOrderFragmentActivity screen = shop.open(RecoveryOrderFragmentActivity.class,
				new Intent(shop.app, RecoveryOrderFragmentActivity.class));
		list = (ListView) screen.findViewById(R.id.content_view);
		statesShown("服务中", "已完成");
		// The in-service row has no cancel button, and the completed one offers deletion instead.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tv_cancel).getVisibility());
		assertEquals("赵师傅", cell(0, R.id.tv_name));
		assertEquals("删除订单", cell(1, R.id.tv_cancel));

		// A pickup booked meanwhile shows after a pull.
		Map<String, String> form = new HashMap<String, String>();
		form.put("cmd", "RecyOrder");
		// 86400000 ms is 24 hours, so the visit lies a day ahead; formatting to the minute matches
		// the row's date text.
		String door = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 86400000L));
		form.put("data", "{\"name\":\"张三\",\"mobile\":\"13800000000\",\"address\":\"示例路1号\",\"thDoorDate\":\"" + door
				+ "\",\"usersid\":\"" + USER + "\"}");
		// The order exists only on the server, so the screen learns of it only through the
		// refresh.
		shop.post("AMAPI/SimplePlanCmd.aspx", form);
		((PullToRefreshLayout) screen.findViewById(R.id.refresh_view)).autoRefresh();
		statesShown("已预约", "服务中", "已完成");
		assertEquals("上门时间:  " + door, cell(0, R.id.tv_date));

		clickInRow(list, 0, R.id.tv_cancel);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否取消该订单？", CatalogueFixture.text(ask.getWindow().getDecorView(), R.id.tv_title));
		ask.findViewById(R.id.tv_done).performClick();
		waitForToast("订单取消成功");
		statesShown("已取消", "服务中", "已完成");
		// The server keeps the cancelled order with status "3".
		assertEquals("3", shop.list("recharge_byOrderType2_byKHID" + USER).get(0).get("status"));
	}
}
