/*
 * Reads an Order from the "order" extra and sets up the WeChat API, then getData picks one of
 * three outcomes. Each outcome is shown as a toast and sent as a local broadcast whose action
 * tells the paying screen why the payment did not go through. Every branch ends in finish, so the
 * screen closes right after getData.
 */
package com.talranix.guojiajia.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.Order;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付：检查 "order" 和微信客户端，结果以本地广播通知发起支付的页面，然后关闭
 */
public class WXPayEntryActivity extends MyBaseFragmentActivity {
	private Order mOrder;
	private IWXAPI api;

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

	@Override
	protected void handlerMessage(Message msg) {
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Null when the caller passes no "order" extra; getData treats that the same as an empty
		// order id.
		mOrder = (Order) getIntent().getSerializableExtra("order");
		String appId = "YOUR_WX_APP_ID";
		api = WXAPIFactory.createWXAPI(this, appId, true);
		api.registerApp(appId);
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
		// The checks run in this order, so a missing order or empty id wins over a missing client,
		// and the not-installed action is then never sent.
		if (mOrder == null || mOrder.getOrderId() == null || mOrder.getOrderId().length() == 0) {
			utils.showToast(getApplicationContext(), "支付失败（无订单号）");
			sendPayBroadcast("com.talranix.guojiajiaaction.order.fail");
		} else if (!api.isWXAppInstalled()) {
			utils.showToast(getApplicationContext(), "请安装微信客户端");
			sendPayBroadcast("com.talranix.guojiajiaaction.not.installed.WeChat");
		} else {
			// No signed pay request can be had for the order, so an installed client still
			// cannot be asked to pay it.
			utils.showToast(getApplicationContext(), "支付失败");
			sendPayBroadcast("com.talranix.guojiajiaaction.third_party.pay_fail");
		}
		finish();
	}

	private void sendPayBroadcast(String action) {
		// LocalBroadcastManager delivers only inside this app's process, to receivers registered
		// with it for this action.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(action));
	}
}
