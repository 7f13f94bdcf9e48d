/*
 * Runs the recharge screen, where the user types either an amount or a 16-character card number
 * and taps WeChat, Alipay or card. For WeChat and Alipay, isPost checks the amount; then onClick
 * either reuses mOrder when its price matches the input or posts a UseRechargeCard request whose
 * reply handlerMessage turns into an Order for startPay. The card path posts the raw card text and
 * shows the success dialog on a "200" reply. mOrder survives recreation through the saved instance
 * state and is cleared by the local pay_ok broadcast. The receiver is registered in init and
 * unregistered in onDestroy.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends MyBaseFragmentActivity {

	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;
	private EditText et_value;
	private RelativeLayout rl_wcpay;
	private RelativeLayout rl_alipay;
	private RelativeLayout rl_cardpay;
	private LinearLayout ll_record;

	private ProgressDialog pd;

	private Order mOrder;

	/**
	 * Listens for payment results sent by local broadcast; only the actions registered in init
	 * reach it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {// 广播

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ("com.talranix.guojiajiaaction.third_party.pay_ok".equals(action)) {// 支付成功
						// Clearing the order means the next WeChat or Alipay tap asks the server
						// for a new order instead of reusing one already paid.
						mOrder = null;
						dialog();
					}
					if ("com.talranix.guojiajiaaction.third_party.pay_fail".equals(action)
							|| "com.talranix.guojiajiaaction.third_party.pay_user_cancel"
									.equals(action)
							|| "com.talranix.guojiajiaaction.order.fail"
									.equals(action)) {// 支付失败/支付取消/支付失败（无订单号）
						
					}
					if ("com.talranix.guojiajiaaction.not.installed.WeChat".equals(action)) {// 没有安装微信
						
					}
				}
			};

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	/**
	 * The what codes are the success and failure codes handed to PostDataRunnable in onClick:
	 * 16384/16385 for WeChat, 16386/16387 for Alipay, 32770/39319 for card.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		Map<String, Map<String, Object>> mapXML;
		ArrayList<Map<String, Object>> resultList;
		switch (msg.what) {
		case 16384:// 微信支付

			// The reply is resolved into named lists; only the first "result" entry's code and msg
			// are read.
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList.size() > 0) {
				Object code = resultList.get(0).get("code");
				// The check passes only when code is the String "200"; any other code shows the
				// server's msg as a toast.
				if ("200".equals(code)) {
					ArrayList<Map<String, Object>> infList = Resolve
							.getInstance().getList(mapXML, "inf");
					if (infList.size() > 0) {
						// The order id is the "odid" of the first "inf" entry.
						String orderid = getParse().isNull(
								infList.get(0).get("odid"));
						mOrder = new Order();
						mOrder.setOrderId(orderid);

						// The price is re-read from the input and formatted the same way onClick
						// compares it, so "12.5" is stored as "12.50" and a later tap with "12.50"
						// reuses this order.
						mOrder.setPrice(String.format("%.2f", getParse()
								.parseDouble(et_value.getText().toString())));// 订单金额
						mOrder.setTitle("环保家用户充值订单");// 订单名
						mOrder.setDetails("环保家用户充值");// 订单说明
						// Type 1 opens WXPayEntryActivity.
						startPay(mOrder, 1);
					} else {
						utils.showToast(getApplicationContext(), "充值失败，请重试...");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse()
							.isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "充值失败，请重试...");
			}
			break;
		case 16385:// 微信支付 失败
			utils.showToast(getApplicationContext(), "充值失败，请重试...");
			break;
		case 16386:// 支付宝支付
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				Object code = resultList.get(0).get("code");
				if ("200".equals(code)) {
					ArrayList<Map<String, Object>> infList = Resolve
							.getInstance().getList(mapXML, "inf");
					if (infList.size() > 0) {
						String orderid = getParse().isNull(
								infList.get(0).get("odid"));
						mOrder = new Order();
						mOrder.setOrderId(orderid);

						mOrder.setPrice(String.format("%.2f", getParse()
								.parseDouble(et_value.getText().toString())));// 订单金额
						mOrder.setTitle("环保家用户充值订单");// 订单名
						mOrder.setDetails("环保家用户充值");// 订单说明
						// Type 0 opens PayFragmentActivity.
						startPay(mOrder, 0);
					} else {
						utils.showToast(getApplicationContext(), "充值失败，请重试...");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse()
							.isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "充值失败，请重试...");
			}
			break;
		case 16387:// 支付宝支付 失败
			utils.showToast(getApplicationContext(), "充值失败，请重试...");
			break;
		// A card recharge needs no Order; a "200" reply completes it at once.
		case 32770:// 卡支付
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(
					map, "result");
			if (list.size() > 0) {
				Object code = list.get(0).get("code");
				if ("200".equals(code)) {
					utils.showToast(getApplicationContext(), "充值成功");
					dialog();
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(list.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "充值失败，请重试...");
			}
			break;
		case 39319:// 卡支付 失败
			utils.showToast(getApplicationContext(), "充值失败，请重试...");
			break;

		default:
			break;
		}
		// Every message, including the default case, closes the progress dialog that onClick shows
		// before each request.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_recharge);

		pd = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while a request is running; handlerMessage
		// closes it.
		pd.setCancelable(false);
		pd.setMessage("充值中...");

		// Restores a pending order so a recreated screen can still reuse it for the same amount.
		if (savedInstanceState != null) {
			mOrder = (Order) savedInstanceState.getSerializable("order");
		}

		IntentFilter mIntentFilter = new IntentFilter(
				"com.talranix.guojiajiaaction.third_party.pay_ok");// 支付成功
		mIntentFilter.addAction("com.talranix.guojiajiaaction.third_party.pay_fail");// 支付失败
		mIntentFilter.addAction("com.talranix.guojiajiaaction.third_party.pay_user_cancel");// 支付取消
		mIntentFilter.addAction("com.talranix.guojiajiaaction.order.fail");// 支付失败（无订单号）
		mIntentFilter.addAction("com.talranix.guojiajiaaction.not.installed.WeChat");// 没有安装微信
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app are
		// received.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		et_value = (EditText) findViewById(R.id.et_value);
		rl_wcpay = (RelativeLayout) findViewById(R.id.rl_wcpay);
		rl_alipay = (RelativeLayout) findViewById(R.id.rl_alipay);
		rl_cardpay = (RelativeLayout) findViewById(R.id.rl_cardpay);
		ll_record = (LinearLayout) findViewById(R.id.ll_record);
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

	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		rl_wcpay.setOnClickListener(this);
		rl_alipay.setOnClickListener(this);
		ll_record.setOnClickListener(this);
		rl_cardpay.setOnClickListener(this);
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
		case R.id.rl_wcpay:// 微信支付
			// isPost shows its own toast, so a failed check just stops here.
			if (!isPost(v)) {
				break;
			}

			// Reuse the pending order when both amounts format to the same two decimals: a price
			// of "10.00" and an input of "10" both give "10.00", so payment opens again without a
			// new server order.
			if (mOrder != null
					&& String.format("%.2f",
							getParse().parseDouble(
									et_value.getText().toString()))
							.equals(String.format("%.2f",
									getParse().parseDouble(mOrder.getPrice())))) {
				startPay(mOrder, 1);
			} else {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "UseRechargeCard");
					JSONObject jo = new JSONObject();
					// Type "2" marks an amount recharge; "code" carries the amount formatted to
					// two decimals.
					jo.put("type", "2");
					jo.put(
							"code",
							String.format("%.2f", getParse().parseDouble(
									et_value.getText().toString())));
					// The user id is the "sid" entry of the application's user map.
					jo.put("usersid",
							getParse().isNull(
									((MyApplication) getApplication())
											.getUser_2().get("sid")));
					map.put("data", jo.toString());
					pd.show();
					// The success and failure codes sent here decide which branch of
					// handlerMessage runs.
					startRunnable(new PostDataRunnable("AMAPI/SimplePlanCmd.aspx", map, handler, 16384, 16385));
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON error goes down the same failure path as a failed request, so the
					// user sees the retry toast.
					sendHandler(16385, null);
				}
			}
			break;
		case R.id.rl_alipay:// 支付宝支付
			if (!isPost(v)) {
				break;
			}

			if (mOrder != null
					&& String.format("%.2f",
							getParse().parseDouble(
									et_value.getText().toString())).equals(
							String.format("%.2f", getParse().parseDouble(
									mOrder.getPrice())))) {
				startPay(mOrder, 0);
			} else {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "UseRechargeCard");
					JSONObject jo = new JSONObject();
					jo.put("type", "2");
					jo.put(
							"code",
							String.format("%.2f", getParse().parseDouble(
									et_value.getText().toString())));
					jo.put("usersid",
							getParse().isNull(
									((MyApplication) getApplication())
											.getUser_2().get("sid")));
					map.put("data", jo.toString());
					pd.show();
					startRunnable(new PostDataRunnable("AMAPI/SimplePlanCmd.aspx", map, handler, 16386, 16387));
				} catch (JSONException e) {
					e.printStackTrace();
					sendHandler(16387, null);
				}
			}
			break;
		case R.id.rl_cardpay:// 卡支付
			if (!isPost(v)) {
				break;
			}

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "UseRechargeCard");
				JSONObject jo = new JSONObject();
				// Type "1" marks a card recharge; the card text is sent as typed, not formatted as
				// an amount.
				jo.put("type", "1");
				jo.put("code", et_value.getText().toString());
				jo.put("usersid",
						getParse().isNull(
								((MyApplication) getApplication()).getUser_2()
										.get("sid")));
				map.put("data", jo.toString());
				pd.show();
				startRunnable(new PostDataRunnable("AMAPI/SimplePlanCmd.aspx", map, handler, 32770, 39319));
			} catch (JSONException e) {
				e.printStackTrace();
				sendHandler(39319, null);
			}
			break;
		case R.id.ll_record:
			// The history screen is shown only to a logged-in user; otherwise the login screen
			// opens.
			if (isLogin()) {
				Intent intent = new Intent(getApplicationContext(),
						RechargerecordActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {// 提醒登录
				startLoginActivity(0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Order is stored with putSerializable, so it must be Serializable.
		outState.putSerializable("order", mOrder);
	}

	@Override
	public void finish() {
		super.finish();
		// Slides back the opposite way from the right_in/left_out used when opening the history
		// screen.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * 支付
	 * 
	 * @param order
	 * @param type
	 *            0:支付宝 1:微信
	 */
	private void startPay(Order order, int type) {
		Intent intent = new Intent();
		if (type == 0) {// 支付宝
			intent.setClass(getApplicationContext(), PayFragmentActivity.class);
		} else if (type == 1) {// 微信
			intent.setClass(getApplicationContext(), WXPayEntryActivity.class);
		}
		// The payment activity gets the whole order, including its id, price, title and details.
		intent.putExtra("order", order);
		startActivity(intent);
	}

	/**
	 * 判断是否满足充值条件
	 */
	private boolean isPost(View v) {
		// Stays false until one branch passes; each failing check shows a toast and returns early.
		boolean isPost = false;
		if (et_value.getText() == null
				|| et_value.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入充值面额或充值卡号");
			return isPost;
		}

		switch (v.getId()) {
		case R.id.rl_wcpay:
		case R.id.rl_alipay:
			String priceS = et_value.getText().toString();
			double price = getParse().parseDouble(priceS);
			// Rejects a leading or trailing dot and any amount that parses to zero or less, so
			// ".5", "5." and "0" all fail.
			if (priceS.substring(0, 1).equals(".")
					|| priceS.substring(priceS.length() - 1, priceS.length())
							.equals(".") || price <= 0) {
				utils.showToast(getApplicationContext(), "请输入正确的金额");
				return isPost;
			}
			if (priceS.contains(".")) {
				// Only the part after the first dot is checked: "1.234" splits into "1" and "234",
				// three digits, so it fails; "1.23" passes.
				String[] prices = priceS.split("\\.");
				if (prices.length > 0 && prices[1].length() > 2) {
					utils.showToast(getApplicationContext(),
							"请输入 2 位小数以下或 整数 的金额");
					return isPost;
				}
			}
			isPost = true;
			break;
		case R.id.rl_cardpay:
			// A card number is accepted only when it is exactly 16 characters long; its content is
			// not checked.
			if (et_value.getText().toString().length() != 16) {
				utils.showToast(getApplicationContext(), "请输入正确的充值卡号");
				return isPost;
			}
			isPost = true;
			break;

		default:
			utils.showToast(getApplicationContext(), "未知错误");
			break;
		}
		return isPost;
	}

	private void dialog() {
		// Shows the success dialog; it cannot be cancelled, so it closes only through its two
		// buttons.
		View view = getLayoutInflater().inflate(R.layout.dialog_pay_ok, null);
		TextView tv_back = (TextView) view.findViewById(R.id.tv_back);
		TextView tv_yes = (TextView) view.findViewById(R.id.tv_yes);
		DialogInterface dialog = new AlertDialog.Builder(this).setView(view)
				.setCancelable(false).show();
		DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(
				dialog);
		tv_back.setOnClickListener(mDialogOnClickListener);
		tv_yes.setOnClickListener(mDialogOnClickListener);
	}

	/**
	 * Both buttons close the dialog; tv_back also finishes the activity, while tv_yes leaves the
	 * user on this screen.
	 */
	class DialogOnClickListener implements View.OnClickListener {

		private DialogInterface dialog;

		public DialogOnClickListener(DialogInterface dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			default:
				break;
			}
			dialog.dismiss();
		}

	}
}
