/*
 * Runs checkout for a shopping cart. CommodityCalculation totals the cart in the background and
 * posts message 12288, which fills the list and then loads the user's default address. Tapping pay
 * either submits a new order through OrderRunnable or, if an order already exists, locks it
 * straight away. A successful lock calls startPay; failed payments and failure broadcasts unlock
 * the order again. orderID and mOrder are set after a successful submit and survive activity
 * recreation. The progress dialog is dismissed at the end of handlerMessage unless a case returns
 * early.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.Order;
import com.talranix.guojiajia.R;
import com.talranix.guojiajia.wxapi.WXPayEntryActivity;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.shopping_runnable.SaveShoppingCartRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单
 */
public class SurecartorderActivity extends MyBaseFragmentActivity {
	private View view_status_bar;
	private View view_navigation_bar;
	private ListView lv_content_view;
	private LinearLayout ll_return;
	/**
	 * 地址父控件
	 */
	private RelativeLayout rl_address;
	/**
	 * 选择地址
	 */
	private RelativeLayout rl_chooseaddress;
	private TextView tv_name;
	private TextView tv_address;
	private TextView tv_phoneno;
	/**
	 * 支付方式布局
	 */
	private RelativeLayout rl_alipay;
	private ImageView imageView2;
	private RelativeLayout rl_wechatpay;
	private ImageView imageView3;
	private RelativeLayout rl_balancepay;
	private ImageView imageView4;
	/**
	 * 使用优惠券
	 */
	private RelativeLayout rl_usecoupons;
	/**
	 * 总数量
	 */
	private TextView tv_totalamount;
	/**
	 * 合计
	 */
	private TextView tv_totalprice;
	/**
	 * 优惠
	 */
	private TextView tv_favorable_price;
	/**
	 * 去支付
	 */
	private TextView tv_pay;
	/**
	 * Besides choosing the branch in startPay, this also sets field_7 ("3" for balance, "0"
	 * otherwise) in both the submit and the lock requests.
	 */
	private int payStyle = 0;// 0代表支付宝支付、1代表微信支付、2代表余额支付
	/**
	 * 商城购物车
	 */
	private File shoppingCartFile;
	/**
	 * 获取订单总金额
	 */
	private double totalPrice;
	/**
	 * 获取订单总数量
	 */
	private int totalNum;
	/**
	 * 商城购物车
	 */
	private ArrayList<Map<String, Object>> shoppingCartList;
	/**
	 * Created once by setAdapter and then reused through setData, so the list view keeps a single
	 * adapter.
	 */
	private PlvDesignerAdapter mAdapter;
	/**
	 * 订单id
	 */
	private String orderID;
	/**
	 * 待支付的订单信息
	 */
	private Order mOrder;
	/**
	 * Shown before each network step and dismissed at the bottom of handlerMessage; cases that
	 * return early leave it on screen for the next step.
	 */
	private ProgressDialog pd;

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		// Each what code comes from a runnable started here: 16384–16386 from getAddress, 12288
		// from CommodityCalculation, 17152/17153 from OrderRunnable, 17154/17155 from lockOrder
		// and 17664/17665 from the balance payment.
		switch (msg.what) {
		case 16384:// 地址加载成功
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(mapXML, "item");
			// Only the first returned item is used as the default address. An empty result clears
			// the tag, and the pay button then refuses with "请选择收货地址".
			if (itemList.size() > 0) {
				final Map<String, Object> item = itemList.get(0);
				rl_chooseaddress.setVisibility(View.GONE);
				rl_address.setVisibility(View.VISIBLE);
				tv_name.setText(getParse().isNull(item.get("contact")));
				tv_address.setText(getParse().isNull(item.get("address")));
				tv_phoneno.setText(getParse().isNull(item.get("tel")));
				// The tag carries the whole address map: tv_pay checks that it is a Map, and
				// OrderRunnable reads its "sid" into field_10.
				rl_address.setTag(item);
			} else {
				rl_address.setTag(null);
				rl_address.setVisibility(View.GONE);
				rl_chooseaddress.setVisibility(View.VISIBLE);
			}
			break;
		case 16386:// 地址解析失败
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 16385:// 网络加载失败
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		case 12288:// 商品合计
			Bundle mBundle = msg.getData();
			totalPrice = mBundle.getDouble("totalPrice", 0.00);
			totalNum = mBundle.getInt("totalNum", 0);
			// Each map in this list now also holds the computed "total" that the adapter displays.
			shoppingCartList = (ArrayList<Map<String, Object>>) mBundle.getSerializable("shoppingCartList");
			setAdapter(shoppingCartList);
			// The address request starts only after the totals arrive, so the cart load and the
			// address load run one after the other under the same dialog.
			getAddress();
			tv_totalamount.setText(totalNum + "份");
			tv_totalprice.setText("¥" + String.format("%.2f", totalPrice));
			// 进度框保持显示，直到地址加载完成
			return;
		case 17152:// 数据提交成功（提交订单）
			Map<String, Map<String, Object>> submitXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> submitResult = Resolve.getInstance().getList(submitXML, "result");
			if (submitResult.size() > 0) {
				if ("200".equals(submitResult.get(0).get("code"))) {
					ArrayList<Map<String, Object>> infList = Resolve.getInstance().getList(submitXML, "inf");
					if (infList.size() > 0) {
						String orderid = getParse().isNull(infList.get(0).get("odid"));
						orderID = getParse().isNull(infList.get(0).get("id"));
						// The favourable text holds "-x.xx", so adding it subtracts the coupon.
						// For example, totalPrice 100.00 with a 15 coupon gives "-15.00", and the
						// order amount is "85.00". The "odid" value goes into Order for payment,
						// while "id" becomes orderID, the ReId used by lock and unlock.
						mOrder = new Order("环保家订单", "环保家订单", String.format("%.2f", totalPrice + getParse().parseDouble(tv_favorable_price.getText().toString())), orderid);
						// The coupon row is disabled because the amount is already fixed in mOrder
						// and in the submitted field_6.
						rl_usecoupons.setClickable(false);
						// The what code -1 matches no case in handlerMessage.
						startRunnable(new SaveShoppingCartRunnable(handler, -1, null, shoppingCartFile));
						pd.setMessage("付款中...");
						utils.showToast(getApplicationContext(), "订单提交成功");
						// Lock follows submit immediately. The return keeps the "付款中..." dialog
						// showing until the lock reply arrives.
						lockOrder();
						return;
					} else {
						utils.showToast(getApplicationContext(), "订单提交失败");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(submitResult.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "订单提交失败");
			}
			break;
		case 17153:// 数据提交失败（提交订单）
			utils.showToast(getApplicationContext(), "订单提交失败");
			break;
		case 17154:// 锁定订单成功
			Map<String, Map<String, Object>> lockXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(lockXML, "result");
			if (resultList.size() > 0) {
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					// For Alipay and WeChat, startPay only launches another activity, so control
					// falls through and the dialog is dismissed. Balance pay returns instead,
					// keeping the dialog up while BalancePay.aspx runs.
					startPay(payStyle);
					if (payStyle == 2) {
						return;// 余额支付进行中，进度框保持显示
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "付款失败");
			}
			break;
		case 17155:// 锁定订单失败
			utils.showToast(getApplicationContext(), "订单提交失败");
			break;
		case 17664:// 余额支付返回
			Map<String, Map<String, Object>> payXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> payResult = Resolve.getInstance().getList(payXML, "result");
			if (payResult.size() > 0) {
				if ("200".equals(payResult.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "支付成功");
					finish();
					return;
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(payResult.get(0).get("msg")));
					// An unlock happens only once an order exists. Its reply uses what 17156 for
					// both outcomes, which falls into default and dismisses the dialog.
					if (orderID != null) {
						if (pd != null) {
							pd.setMessage(getString(R.string.loading));
							pd.show();
						}
						unLockOrder();
					}
				}
			} else {
				utils.showToast(getApplicationContext(), "付款失败");
				if (orderID != null) {
					if (pd != null) {
						pd.setMessage(getString(R.string.loading));
						pd.show();
					}
					unLockOrder();
				}
			}
			break;
		case 17665:// 余额支付失败
			utils.showToast(getApplicationContext(), "付款失败");
			if (orderID != null) {
				if (pd != null) {
					pd.setMessage(getString(R.string.loading));
					pd.show();
				}
				unLockOrder();
			}
			break;
		default:
			break;
		}
		// pd is created in init, so it is non-null for every message handled after that.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_surecartorder);
		// The dialog is not cancelable, so the user cannot dismiss it mid-request and tap pay
		// again.
		pd = new ProgressDialog(SurecartorderActivity.this);
		pd.setMessage(getString(R.string.loading));
		pd.setCancelable(false);
		// This file is later passed to SaveShoppingCartRunnable once the order is submitted.
		shoppingCartFile = (File) getIntent().getSerializableExtra("shoppingCartFile");
		// Restoring both values lets a later pay tap lock the existing order instead of submitting
		// a duplicate; initEvent also disables the coupon row when mOrder comes back.
		if (savedInstanceState != null) {
			orderID = savedInstanceState.getString("orderID");
			mOrder = (Order) savedInstanceState.getSerializable("order");
		}
		IntentFilter intentFilter = new IntentFilter("com.talranix.guojiajiaaction.third_party.pay_ok");
		intentFilter.addAction("com.talranix.guojiajiaaction.third_party.pay_fail");
		intentFilter.addAction("com.talranix.guojiajiaaction.third_party.pay_user_cancel");
		intentFilter.addAction("com.talranix.guojiajiaaction.order.fail");
		intentFilter.addAction("com.talranix.guojiajiaaction.not.installed.WeChat");
		// Registered here and unregistered in onDestroy, so payment results are heard for the
		// whole life of the activity.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		lv_content_view = (ListView) findViewById(R.id.lv_content_view);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_chooseaddress = (RelativeLayout) findViewById(R.id.rl_chooseaddress);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_phoneno = (TextView) findViewById(R.id.tv_phoneno);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		// The payment choices, coupon row and totals live in a footer view, so they scroll below
		// the goods rows in the same list.
		View view = getLayoutInflater().inflate(R.layout.layout_pay_styl, null);
		rl_alipay = (RelativeLayout) view.findViewById(R.id.rl_alipay);
		imageView2 = (ImageView) view.findViewById(R.id.imageView2);
		rl_wechatpay = (RelativeLayout) view.findViewById(R.id.rl_wechatpay);
		imageView3 = (ImageView) view.findViewById(R.id.imageView3);
		rl_balancepay = (RelativeLayout) view.findViewById(R.id.rl_balancepay);
		imageView4 = (ImageView) view.findViewById(R.id.imageView4);
		rl_usecoupons = (RelativeLayout) view.findViewById(R.id.rl_usecoupons);
		tv_totalamount = (TextView) view.findViewById(R.id.tv_totalamount);
		tv_totalprice = (TextView) view.findViewById(R.id.tv_totalprice);
		tv_favorable_price = (TextView) view.findViewById(R.id.tv_favorable_price);
		lv_content_view.addFooterView(view);
		// shoppingCartList is still null at this point because it is set only in case 12288, so
		// the adapter starts with null data until setAdapter calls setData.
		setAdapter(shoppingCartList);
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
	protected void getData() {
		// The dialog stays up across the cart totals and the address load, because case 12288
		// returns without dismissing it.
		pd.show();
		getCommodity((ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("shoppingCartList"));
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
		rl_alipay.setOnClickListener(this);
		rl_wechatpay.setOnClickListener(this);
		rl_balancepay.setOnClickListener(this);
		rl_address.setOnClickListener(this);
		rl_chooseaddress.setOnClickListener(this);
		rl_usecoupons.setOnClickListener(this);
		// mOrder is non-null here only when it was restored from saved state.
		if (mOrder != null) {
			rl_usecoupons.setClickable(false);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are saved together, matching the tv_pay check that needs both before it
		// skips resubmission.
		if (orderID != null && mOrder != null) {
			outState.putSerializable("order", mOrder);
			outState.putString("orderID", orderID);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Map<String, Object> item;
		switch (requestCode) {
		// Request code 1 is started from the address rows in onClick; a non-null item replaces the
		// displayed address and the tag.
		case 1:// 收货人信息
			if (resultCode == RESULT_OK) {
				item = (Map<String, Object>) data.getSerializableExtra("item");
				if (item != null && rl_chooseaddress != null) {
					rl_chooseaddress.setVisibility(View.GONE);
					rl_address.setVisibility(View.VISIBLE);
					tv_name.setText(getParse().isNull(item.get("contact")));
					tv_address.setText(getParse().isNull(item.get("address")));
					tv_phoneno.setText(getParse().isNull(item.get("tel")));
					rl_address.setTag(item);
				}
			}
			break;
		case 2:// 优惠信息
			if (resultCode == RESULT_OK) {
				Map<String, Object> couponMap = (Map<String, Object>) data.getSerializableExtra("couponItem");
				if (tv_totalprice != null) {
					// Example: totalPrice 120.50 with val 20 shows "100.50" as the total and
					// "-20.00" as the discount. The tag keeps the coupon map, whose "sid"
					// OrderRunnable sends as field_22.
					double val = getParse().parseDouble(couponMap.get("val"));
					tv_totalprice.setText(String.format("%.2f", totalPrice - val));
					tv_favorable_price.setText(String.format("-%.2f", val));
					tv_favorable_price.setTag(couponMap);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * pay_ok closes the screen. The four failure actions unlock the order, but only if one was
	 * submitted, so a failure before submission sends nothing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talranix.guojiajiaaction.third_party.pay_ok".equals(action)) {
				finish();
			}
			if ("com.talranix.guojiajiaaction.third_party.pay_fail".equals(action) || "com.talranix.guojiajiaaction.third_party.pay_user_cancel".equals(action) || "com.talranix.guojiajiaaction.order.fail".equals(action) || "com.talranix.guojiajiaaction.not.installed.WeChat".equals(action)) {
				if (orderID != null) {
					if (pd != null) {
						pd.setMessage(getString(R.string.loading));
						pd.show();
					}
					unLockOrder();
				}
			}
		}
	};

	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the view tag, skipping findViewById.
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_ordergoods, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) layout.findViewById(R.id.tv_title);
				holder.tv_amount = (TextView) layout.findViewById(R.id.tv_amount);
				holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}

		private void initView(int position, ViewHolder holder) {
			holder.tv_title.setText(getParse().isNull(list.get(position).get("title")));
			// Example: price "12.5" and num "3" display as "12.50 x 3".
			holder.tv_amount.setText(String.format("%.2f", getParse().parseDouble(list.get(position).get("price"))) + " x " + getParse().parseInt(list.get(position).get("num")));
			holder.tv_price.setText(String.format("%.2f", getParse().parseDouble(list.get(position).get("total"))));
		}

		class ViewHolder {
			private TextView tv_title;
			private TextView tv_amount;
			private TextView tv_price;
		}

	}

	/**
	 * Computes each line total as price × num and writes it back into the same maps, then sums
	 * them. Example: (10, 2) and (5.5, 1) give totals 20.0 and 5.5, totalNum 3 and totalPrice
	 * 25.5. An empty list posts zeros.
	 */
	class CommodityCalculation implements Runnable {
		private ArrayList<Map<String, Object>> shoppingCartList;

		public CommodityCalculation(ArrayList<Map<String, Object>> shoppingCartList) {
			super();
			this.shoppingCartList = shoppingCartList;
		}

		@Override
		public void run() {
			double totalPrice = 0.00;
			int totalNum = 0;
			for (int i = 0; i < shoppingCartList.size(); i++) {
				int num = getParse().parseInt(shoppingCartList.get(i).get("num"));
				double itemTotal = getParse().parseDouble(shoppingCartList.get(i).get("price")) * num;
				shoppingCartList.get(i).put("total", itemTotal);
				totalNum += num;
				totalPrice += itemTotal;
			}
			Bundle mBundle = new Bundle();
			mBundle.putDouble("totalPrice", totalPrice);
			mBundle.putInt("totalNum", totalNum);
			mBundle.putSerializable("shoppingCartList", shoppingCartList);
			// The result goes to the handler as message 12288, so the activity fields are assigned
			// there rather than on this thread.
			sendHandler(12288, mBundle);
		}

	}

	/**
	 * Builds the order-creation form from the cart, the address, the coupon and the pay style, and
	 * posts it to UpdRecharge.aspx.
	 */
	class OrderRunnable implements Runnable {
		private ArrayList<Map<String, Object>> list;

		public OrderRunnable(ArrayList<Map<String, Object>> list) {
			super();
			this.list = list;
		}

		@Override
		public void run() {
			try {
				JSONArray ja = new JSONArray();
				JSONObject jo;
				// Each cart item becomes a compact JSON object with keys i, n, m, d and p. The
				// resulting array is sent as field_9.
				for (int i = 0; i < list.size(); i++) {
					jo = new JSONObject();
					jo.put("i", getParse().isNull(list.get(i).get("id")));
					jo.put("n", getParse().isNull(list.get(i).get("title")));
					jo.put("m", getParse().isNull(list.get(i).get("num")));
					jo.put("d", getParse().isNull(list.get(i).get("price")));
					jo.put("p", getParse().isNull(list.get(i).get("img")));
					ja.put(jo);
				}
				Map<String, String> bd = new HashMap<String, String>();
				bd.put("ReId", "0");
				bd.put("field_2", "-1");
				bd.put("field_3", "889900");
				bd.put("field_5", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
				// This is the same amount formula used for mOrder in case 17152, so the submitted
				// total and the payment amount agree.
				bd.put("field_6", String.format("%.2f", totalPrice + getParse().parseDouble(tv_favorable_price.getText().toString())));
				if (payStyle == 2) {
					bd.put("field_7", "3");
				} else {
					bd.put("field_7", "0");
				}
				bd.put("field_8", "0");
				bd.put("field_9", ja.toString());
				// This cast relies on tv_pay having already checked that the tag is a Map before
				// starting this runnable.
				bd.put("field_10", getParse().isNull(((Map<String, Object>) rl_address.getTag()).get("sid")));
				bd.put("field_12", "0");
				bd.put("field_19", tv_address.getText().toString());
				bd.put("field_20", tv_name.getText().toString());
				bd.put("field_21", tv_phoneno.getText().toString());
				// field_22 is sent only when a coupon was chosen in onActivityResult.
				if (tv_favorable_price.getTag() != null) {
					bd.put("field_22", getParse().isNull(((Map<String, Object>) tv_favorable_price.getTag()).get("sid")));
				}
				bd.put("field_25", "");
				bd.put("field_26", "0");
				startRunnable(new PostDataRunnable("AMAPI/UpdRecharge.aspx", bd, handler, 17152, 17153));
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON failure is reported as 17153, the same as a failed post, so the user sees
				// "订单提交失败".
				sendHandler(17153, null);
			}
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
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
		case R.id.tv_pay:// 已有订单则直接锁定并付款，否则先提交订单
			// An address must be chosen before anything else; an empty cart is rejected next.
			if (rl_address.getTag() != null && rl_address.getTag() instanceof Map) {
				if (shoppingCartList == null || shoppingCartList.size() == 0) {
					utils.showToast(getApplicationContext(), "没有可购买的商品");
					break;
				}
				// If an order from an earlier attempt exists, payment restarts by locking it
				// rather than creating a new one.
				if (orderID != null && mOrder != null) {
					pd.setMessage("付款中...");
					pd.show();
					lockOrder();
				} else {
					pd.setMessage("正在提交订单...");
					pd.show();
					startRunnable(new OrderRunnable(shoppingCartList));
				}
			} else {
				utils.showToast(getApplicationContext(), "请选择收货地址");
			}
			break;
		case R.id.rl_address:
		case R.id.rl_chooseaddress:
			intent = new Intent(getApplicationContext(), AddressActivity.class);
			intent.putExtra("isSelected", true);
			// Request code 1 is handled by the first case of onActivityResult.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.rl_usecoupons:// 使用优惠券
			intent = new Intent(getApplicationContext(), UsecouponsActivity.class);
			intent.putExtra("id", 1);
			// The pre-coupon total is passed to the coupon screen; its result comes back as
			// request code 2.
			intent.putExtra("total", totalPrice);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 商品合计
	 */
	private void getCommodity(ArrayList<Map<String, Object>> shoppingCartList) {
		// Totals are computed off the UI thread and arrive as message 12288.
		startRunnable(new CommodityCalculation(shoppingCartList));
	}

	/**
	 * 获取默认地址
	 */
	private void getAddress() {
		// The user's "sid" and "addrsid" are concatenated straight into the AppType query value.
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID" + ((MyApplication) getApplication()).getUser_2().get("sid") + "_uaddsid" + ((MyApplication) getApplication()).getUser_2().get("addrsid");
		startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 16384, 16385, 16386));
	}

	/**
	 * 创建订单适配器
	 * 
	 * @param list
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		// On the first call the adapter is attached to the list; later calls only replace its data
		// through setData.
		if (lv_content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(list, getApplicationContext(), imageLoader, options);
			} else {
				mAdapter.setData(list);
			}
			lv_content_view.setAdapter(mAdapter);
		} else {
			mAdapter.setData(list);
		}
	}

	/**
	 * 锁定订单
	 */
	private void lockOrder() {
		// Lock marks orderID with field_8 "5" and resends the pay style and address text. It needs
		// orderID to have been set by a successful submit or restored from saved state.
		Map<String, String> map = new HashMap<String, String>();
		map.put("ReId", orderID);
		map.put("field_8", "5");
		if (payStyle == 2) {
			map.put("field_7", "3");
		} else {
			map.put("field_7", "0");
		}
		map.put("field_19", tv_address.getText().toString());
		map.put("field_20", tv_name.getText().toString());
		map.put("field_21", tv_phoneno.getText().toString());
		startRunnable(new PostDataRunnable("AMAPI/UpdRecharge.aspx", map, handler, 17154, 17155));
	}

	/**
	 * 解锁订单
	 */
	private void unLockOrder() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ReId", orderID);
		map.put("field_8", "0");
		// Unlock resets field_8 to "0", the counterpart of lockOrder's "5".
		startRunnable(new PostDataRunnable("AMAPI/UpdRecharge.aspx", map, handler, 17156, 17156));
	}

	/**
	 * 开始订单支付
	 */
	private void startPay(int payStyle) {
		// Balance pay posts the token and mOrder's odid, and its reply arrives as 17664/17665. The
		// other styles launch PayFragmentActivity (0) or WXPayEntryActivity (1) with mOrder; no
		// onActivityResult case handles them, so their outcome is followed only through mReceiver.
		if (payStyle == 2) {
			Map<String, String> bd = new HashMap<String, String>();
			bd.put("token", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")));
			bd.put("odid", mOrder.getOrderId());
			pd.show();
			startRunnable(new PostDataRunnable("AMAPI/BalancePay.aspx", bd, handler, 17664, 17665));
		} else {
			Intent in = new Intent();
			in.putExtra("order", mOrder);
			if (payStyle == 0) {
				in.setClass(getApplicationContext(), PayFragmentActivity.class);
				startActivity(in);
			} else {
				in.setClass(getApplicationContext(), WXPayEntryActivity.class);
				startActivity(in);
			}
		}
	}

}
