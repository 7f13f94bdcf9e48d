/*
 * Pays one pending order from the order list by Alipay, WeChat or account balance. A pay tap first
 * locks the order on the server (reply 17154 or 17155), and a successful lock starts the chosen
 * payment. A balance payment is a second server call answered by 17664 or 17665, while Alipay and
 * WeChat run in their own activities and answer through local broadcasts received by mReceiver.
 * Success returns RESULT_OK with the payway text; a failed or cancelled payment sends an unlock
 * request, and the progress dialog stays up across these steps until a final reply arrives.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.Order;
import com.talranix.guojiajia.R;
import com.talranix.guojiajia.wxapi.WXPayEntryActivity;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 订单支付：为购物订单列表中的待付款订单付款（支付宝、微信或余额）。
 * 付款成功后以 RESULT_OK 返回，"payway" 为付款方式的显示文字。
 */
public class PaymentActivity extends MyBaseFragmentActivity {
	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;
	private TextView tv_price;
	private RelativeLayout rl_alipay;
	private ImageView imageView2;
	private RelativeLayout rl_wechatpay;
	private ImageView imageView3;
	private RelativeLayout rl_balancepay;
	private ImageView imageView4;
	private TextView tv_pay;
	private ProgressDialog pd;
	/**
	 * Set by the three option rows in onClick and read by lockOrder, startPay and the lock reply,
	 * so the choice at tap time decides the whole flow.
	 */
	private int payStyle = 0;// 0代表支付宝支付、1代表微信支付、2代表余额支付
	/**
	 * 待支付的订单行（订单列表传入）
	 */
	private Map<String, Object> item;
	/**
	 * 交给第三方支付的订单信息
	 */
	private Order mOrder;

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 17154:// 锁定订单成功
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			// The reply is read from the first "result" entry; code "200" means the lock
			// succeeded, and otherwise "msg" carries the server's text.
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList.size() > 0) {
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					// For Alipay and WeChat this only starts the payment activity, and the break
					// below dismisses the dialog while that activity runs.
					startPay(payStyle);
					// A balance payment keeps the dialog up until its own reply arrives.
					if (payStyle == 2) {
						return;
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "付款失败");
			}
			break;
		case 17155:// 锁定订单失败
			utils.showToast(getApplicationContext(), "付款失败");
			break;
		case 17664:// 余额支付返回
			Map<String, Map<String, Object>> balanceXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> balanceResult = Resolve.getInstance().getList(balanceXML, "result");
			// Success returns at once, because paySucceed dismisses the dialog itself.
			if (balanceResult.size() > 0 && "200".equals(getParse().isNull(balanceResult.get(0).get("code")))) {
				utils.showToast(getApplicationContext(), "支付成功");
				paySucceed("余额支付");
				return;
			}
			if (balanceResult.size() > 0) {
				utils.showToast(getApplicationContext(), getParse().isNull(balanceResult.get(0).get("msg")));
			} else {
				utils.showToast(getApplicationContext(), "付款失败");
			}
			// The order was locked for paying; a failed payment leaves it unpaid again.
			unLockOrder();
			// Returns so the dialog stays up until the unlock reply arrives.
			return;
		case 17665:// 余额支付失败
			utils.showToast(getApplicationContext(), "付款失败");
			unLockOrder();
			return;
		// The unlock reply, 17156 for success and failure alike, lands here and only dismisses the
		// dialog.
		default:
			break;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_payment);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		pd.setCancelable(false);
		// The row must carry "money", "odid" and "id"; it is read here and again by the lock and
		// unlock requests.
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
		// Example: money 12.5 gives the price "12.50", shown as "¥12.50" and sent as the payment
		// amount.
		mOrder = new Order("商城订单", "商城订单", String.format("%.2f", getParse().parseDouble(item.get("money"))), getParse().isNull(item.get("odid")));
		// Only pay_ok counts as success in mReceiver; the other four actions all unlock the order.
		IntentFilter intentFilter = new IntentFilter("com.talranix.guojiajiaaction.third_party.pay_ok");
		intentFilter.addAction("com.talranix.guojiajiaaction.third_party.pay_fail");
		intentFilter.addAction("com.talranix.guojiajiaaction.third_party.pay_user_cancel");
		intentFilter.addAction("com.talranix.guojiajiaaction.order.fail");
		intentFilter.addAction("com.talranix.guojiajiaaction.not.installed.WeChat");
		// mReceiver is an instance field, so it already exists when it is registered here; it is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		tv_price = (TextView) findViewById(R.id.tv_price);
		rl_alipay = (RelativeLayout) findViewById(R.id.rl_alipay);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		rl_wechatpay = (RelativeLayout) findViewById(R.id.rl_wechatpay);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		rl_balancepay = (RelativeLayout) findViewById(R.id.rl_balancepay);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
	}

	@Override
	protected View getStatusBarView() {
		return view_status_bar;
	}

	@Override
	protected View getBottomView() {
		return view_navigation_bar;
	}

	@Override
	protected void setViewData() {
		tv_price.setText("¥" + mOrder.getPrice());
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		rl_alipay.setOnClickListener(this);
		rl_wechatpay.setOnClickListener(this);
		rl_balancepay.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.rl_alipay:
			imageView2.setVisibility(View.VISIBLE);
			imageView3.setVisibility(View.GONE);
			imageView4.setVisibility(View.GONE);
			payStyle = 0;
			break;
		case R.id.rl_wechatpay:
			imageView2.setVisibility(View.GONE);
			imageView3.setVisibility(View.VISIBLE);
			imageView4.setVisibility(View.GONE);
			payStyle = 1;
			break;
		case R.id.rl_balancepay:
			imageView2.setVisibility(View.GONE);
			imageView3.setVisibility(View.GONE);
			imageView4.setVisibility(View.VISIBLE);
			payStyle = 2;
			break;
		case R.id.tv_pay:// 先锁定订单再付款
			// The dialog is not cancelable, so further taps wait until a reply dismisses it.
			pd.setMessage("付款中...");
			pd.show();
			lockOrder();
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applies to every close, including the one after a successful payment.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Third-party payments answer by local broadcast: success closes the screen with the result,
	 * anything else unlocks the order so it can be paid again.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every other registered action counts as a failed attempt.
			if ("com.talranix.guojiajiaaction.third_party.pay_ok".equals(action)) {
				paySucceed("在线支付");
			} else {
				pd.setMessage(getString(R.string.loading));
				pd.show();
				unLockOrder();
			}
		}
	};

	/**
	 * The order list marks the row paid and shows this payway text.
	 */
	private void paySucceed(String payway) {
		if (pd.isShowing()) {
			pd.dismiss();
		}
		Intent data = new Intent();
		data.putExtra("payway", payway);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 锁定订单
	 */
	private void lockOrder() {
		Map<String, String> map = new HashMap<String, String>();
		// field_8 is "5" here and "0" in unLockOrder; field_7 is "3" for a balance payment and "0"
		// otherwise.
		map.put("ReId", getParse().isNull(item.get("id")));
		map.put("field_8", "5");
		if (payStyle == 2) {
			map.put("field_7", "3");
		} else {
			map.put("field_7", "0");
		}
		startRunnable(new PostDataRunnable("AMAPI/UpdRecharge.aspx", map, handler, 17154, 17155));
	}

	/**
	 * 解锁订单
	 */
	private void unLockOrder() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ReId", getParse().isNull(item.get("id")));
		map.put("field_8", "0");
		// The same message code is used for success and failure, so either reply just closes the
		// dialog.
		startRunnable(new PostDataRunnable("AMAPI/UpdRecharge.aspx", map, handler, 17156, 17156));
	}

	/**
	 * 开始订单支付
	 */
	private void startPay(int payStyle) {
		if (payStyle == 2) {
			Map<String, String> map = new HashMap<String, String>();
			// Sends the logged-in user's token together with the order number (odid).
			map.put("token", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")));
			map.put("odid", mOrder.getOrderId());
			startRunnable(new PostDataRunnable("AMAPI/BalancePay.aspx", map, handler, 17664, 17665));
		} else {
			Intent in = new Intent();
			// Both payment activities receive the same Order as the "order" extra.
			in.putExtra("order", mOrder);
			if (payStyle == 0) {
				in.setClass(getApplicationContext(), PayFragmentActivity.class);
			} else {
				in.setClass(getApplicationContext(), WXPayEntryActivity.class);
			}
			startActivity(in);
		}
	}
}
