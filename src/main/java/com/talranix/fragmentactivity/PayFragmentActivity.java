/*
 * Runs one Alipay payment for the Order passed as "order", with no layout beyond a progress
 * dialog. getData checks the order id, starts the blocking payment call on the shared pool and
 * posts its result map to the handler as message 4096. handlerMessage turns the result status into
 * a toast and a local broadcast for the screen that started the payment, then closes the progress
 * dialog and finishes.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.Order;

import java.util.Map;

/**
 * 支付宝支付：把 "order" 交给支付宝，结果以本地广播通知发起支付的页面，然后关闭
 */
public class PayFragmentActivity extends MyBaseFragmentActivity {
	private Order mOrder;
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 4096:// 支付宝返回
			Map<String, String> result = (Map<String, String>) msg.obj;
			String resultStatus = getParse().isNull(result.get("resultStatus"));
			// 9000 is a completed payment and 6001 a payment the user backed out of; every other
			// status counts as failed.
			if ("9000".equals(resultStatus)) {
				utils.showToast(getApplicationContext(), "支付成功");
				sendPayBroadcast("com.talranix.guojiajiaaction.third_party.pay_ok");
			} else if ("6001".equals(resultStatus)) {
				utils.showToast(getApplicationContext(), "支付已取消");
				sendPayBroadcast("com.talranix.guojiajiaaction.third_party.pay_user_cancel");
			} else {
				utils.showToast(getApplicationContext(), "支付失败");
				sendPayBroadcast("com.talranix.guojiajiaaction.third_party.pay_fail");
			}
			break;
		default:
			break;
		}
		// Any message, including an unknown one, dismisses the dialog and closes the screen.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		finish();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		pd = new ProgressDialog(this);
		pd.setMessage("正在支付...");
		pd.setCancelable(false);
		// May be null when the extra is missing; getData handles that case.
		mOrder = (Order) getIntent().getSerializableExtra("order");
	}

	@Override
	protected void initView() {
	}

	@Override
	protected View getStatusBarView() {
		return null;
	}

	@Override
	protected View getBottomView() {
		return null;
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
	}

	@Override
	protected void getData() {
		if (mOrder == null || mOrder.getOrderId() == null || mOrder.getOrderId().length() == 0) {
			utils.showToast(getApplicationContext(), "支付失败（无订单号）");
			// Reported by broadcast as well, so a listening screen such as the order payment
			// screen unlocks the order.
			sendPayBroadcast("com.talranix.guojiajiaaction.order.fail");
			finish();
			return;
		}
		pd.show();
		// Example: id A1 and price 12.50 give "out_trade_no=A1&total_amount=12.50".
		final String orderInfo = "out_trade_no=" + mOrder.getOrderId() + "&total_amount=" + mOrder.getPrice();
		// The payment call blocks until it has an answer, so it runs off the main thread.
		startRunnable(new Runnable() {
			@Override
			public void run() {
				Map<String, String> result = new PayTask(PayFragmentActivity.this).payV2(orderInfo, true);
				// Posted through the handler so the toast, the broadcast and finish run on the
				// main thread.
				sendHandler(4096, result);
			}
		});
	}

	private void sendPayBroadcast(String action) {
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(action));
	}
}
