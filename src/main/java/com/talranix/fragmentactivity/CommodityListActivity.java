/*
 * Shows a paged grid of commodities for the category passed in the "item" extra, with four sort
 * orders and an add-to-cart dialog. getData first loads the cached cart through
 * GetShoppingCartRunnable; handlerMessage receives that result under 16386 and requests page one.
 * getNetworkData builds the page URL, locks the sort tabs and pull gestures, and starts
 * GetDataRunnable. Its replies (32768, 39320 and 39321) update dataAll, pos and the refresh flags,
 * then unlock the controls. Login and logout broadcasts reload or drop shoppingCartMap and
 * shoppingCartFile, which the dialog uses to save the cart.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.adapter.CommodityListAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableGridView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.shopping_runnable.GetShoppingCartRunnable;
import com.talranix.shopping_runnable.SaveShoppingCartRunnable;
import com.talranix.utils.Resolve;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommodityListActivity extends MyBaseFragmentActivity implements
		PullToRefreshLayout.OnRefreshListener, OnItemClickListener {

	/**
	 * 广播
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After login, rebuilds the cart cache file from the new user's sid and reloads the
			// cart under 16387, which only stores the map and does not reload the page.
			String action = intent.getAction();
			if ("huanBaoJia.user.login.ok".equals(action)) {
				if (isLogin()) {
					shoppingCartFile = utils
							.getCache(
									getApplicationContext(),
									"USER/user/userCart",
									String.format(
											"userCart%s",
											getParse().isNull(
													((MyApplication) getApplication())
															.getUser_2().get(
																	"sid"))),
									true);
					pd.setCancelable(false);
					pd.show();
					startRunnable(new GetShoppingCartRunnable(handler, 16387,
							shoppingCartFile));
				}
			}

			// After logout, the file is set to null and the map is emptied before being dropped,
			// so nothing from the old user's cart is reused.
			if ("huanBaoJia.user.logout.ok".equals(action)) {
				shoppingCartFile = null;
				if (shoppingCartMap != null) {
					shoppingCartMap.clear();
					shoppingCartMap = null;
				}
			}
		}
	};

	/**
	 * 状态栏
	 */
	private View view_status_bar;
	/**
	 * 底部栏
	 */
	private View view_navigation_bar;
	/**
	 * 刷新视图
	 */
	private com.talranix.pullableview.PullToRefreshLayout refresh_view;
	/**
	 * 内容视图
	 */
	private com.talranix.pullableview.PullableGridView content_view;
	/**
	 * 返回
	 */
	private LinearLayout ll_return;
	/**
	 * 按价格排序背景
	 */
	private LinearLayout ll_price;
	/**
	 * 标题
	 */
	private TextView tv_title;

	/**
	 * 最新
	 */
	private TextView tV_new;
	/**
	 * 热销
	 */
	private TextView tV_hot;
	/**
	 * 价格
	 */
	private TextView tV_price;
	/**
	 * 箭头
	 */
	private ImageView iV_down;

	// ...配置参数
	private int width;

	/**
	 * 进度条
	 */
	private ProgressDialog pd;
	/**
	 * 更新适配器
	 */
	private CommodityListAdapter mAdapter;
	/**
	 * 数据
	 */
	protected ArrayList<Map<String, Object>> dataAll = new ArrayList<Map<String, Object>>();

	// ...上个页面传递参数
	private Map<String, Object> item;

	// ...请求参数
	/**
	 * 页面位置
	 */
	private int pos = 0;

	/**
	 * 是否刷新
	 */
	private boolean isRefresh = false;
	/**
	 * 是否加载
	 */
	private boolean isLoadMore = false;
	/**
	 * 接口切换
	 */
	private boolean isSwitch = false;
	/**
	 * 当前哪个请求ID
	 */
	private int requestID = 0;

	/**
	 * 请求购物车数据
	 */
	private Map<String, Map<String, Object>> shoppingCartMap;
	/**
	 * 购物车缓存文件
	 */
	private File shoppingCartFile;

	/**
	 * Each sort tab sets its own colours, then resets pos to 0, sets isSwitch and stores
	 * requestID, so that refresh and load-more reuse the chosen sort.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;

		case R.id.tV_new:// 最新
			tV_new.setTextColor(getResources().getColor(R.color.clear));
			tV_new.setBackgroundResource(R.drawable.fline_lineoutr);
			tV_hot.setTextColor(getResources().getColor(R.color.green1));
			tV_hot.setBackgroundResource(R.drawable.framt_greenline);
			ll_price.setBackgroundResource(R.drawable.f_green);
			tV_price.setTextColor(getResources().getColor(R.color.green1));
			iV_down.setImageResource(R.drawable.downgreen_img);
			// getNetworkData increments pos before using it, so resetting to 0 requests page 1.
			pos = 0;
			isSwitch = true;
			// Clearing the arrow tag makes the next price tap take the descending branch first.
			iV_down.setTag(false);
			requestID = 0;
			getNetworkData(0);
			break;

		case R.id.tV_hot:// 热销
			tV_new.setTextColor(getResources().getColor(R.color.green1));
			tV_new.setBackgroundResource(R.drawable.fline_lineoutr1);
			tV_hot.setTextColor(getResources().getColor(R.color.clear));
			tV_hot.setBackgroundResource(R.drawable.framt_greenline1);
			ll_price.setBackgroundResource(R.drawable.f_green);
			tV_price.setTextColor(getResources().getColor(R.color.green1));
			iV_down.setImageResource(R.drawable.downgreen_img);
			pos = 0;
			isSwitch = true;
			iV_down.setTag(false);
			requestID = 1;
			getNetworkData(1);
			break;

		// The arrow tag holds the price direction. When it parses as true, this tap sends
		// ascending (3) and clears the tag. Otherwise it sends descending (2) and sets the tag, so
		// repeated taps alternate.
		case R.id.ll_price:// 价格
			// 箭头的Tag记录当前价格排序方向
			if (getParse().parseBool(iV_down.getTag())) {
				tV_new.setTextColor(getResources().getColor(R.color.green1));
				tV_new.setBackgroundResource(R.drawable.fline_lineoutr1);
				tV_hot.setTextColor(getResources().getColor(R.color.green1));
				tV_hot.setBackgroundResource(R.drawable.framt_greenline);
				tV_price.setTextColor(getResources().getColor(R.color.clear));
				ll_price.setBackgroundResource(R.drawable.f_green1);
				iV_down.setImageResource(R.drawable.up_img);
				iV_down.setTag(false);
				pos = 0;
				isSwitch = true;
				requestID = 3;
				getNetworkData(3);
			} else {
				tV_new.setTextColor(getResources().getColor(R.color.green1));
				tV_new.setBackgroundResource(R.drawable.fline_lineoutr1);
				tV_hot.setTextColor(getResources().getColor(R.color.green1));
				tV_hot.setBackgroundResource(R.drawable.framt_greenline);
				ll_price.setBackgroundResource(R.drawable.f_green1);
				tV_price.setTextColor(getResources().getColor(R.color.clear));
				iV_down.setImageResource(R.drawable.down1_img);
				iV_down.setTag(true);
				pos = 0;
				isSwitch = true;
				requestID = 2;
				getNetworkData(2);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 用户信息Map判空
	 * 
	 * @return
	 */
	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	/**
	 * 判断Token
	 */
	@Override
	protected boolean isToken() {
		return true;
	}

	/**
	 * 页面更新
	 */
	@Override
	protected void handlerMessage(Message msg) {
		// Receives the results posted by the cart and data runnables; msg.what selects the case.
		switch (msg.what) {
		case 16385:// 添加购物车结果
			boolean isSaveOk = getParse().parseBool(msg.obj);
			if (isSaveOk)
				utils.showToast(getApplicationContext(),
						getString(R.string.add_shopping_ok));
			else
				utils.showToast(getApplicationContext(),
						getString(R.string.add_shopping_fail));

			break;

		case 16387:// 设置购物车数据
			// A null cart result becomes an empty map, so later lookups and puts in the dialog
			// don't fail.
			shoppingCartMap = (Map<String, Map<String, Object>>) msg.obj;
			if (shoppingCartMap == null)
				shoppingCartMap = new HashMap<String, Map<String, Object>>();
			break;

		// This is the initial cart load from getData: after the cart is stored, page 1 of the
		// newest sort is requested. The early return skips the dismiss and unlock below, because
		// getNetworkData has just locked the controls and kept the dialog showing.
		case 16386:
			shoppingCartMap = (Map<String, Map<String, Object>>) msg.obj;
			if (shoppingCartMap == null)
				shoppingCartMap = new HashMap<String, Map<String, Object>>();
			getNetworkData(0);
			return;

		case 32768:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "item");
			// A refresh or a tab switch replaces the list; a load-more appends to it.
			if (isRefresh || isSwitch)
				dataAll.clear();
			if (itemList.size() > 0)
				dataAll.addAll(itemList);
			else {
				// An empty page steps pos back, so the next load-more asks for the same page
				// again. For example, if page 3 comes back empty, pos drops to 2 and the next
				// request is pos=3 again.
				pos--;
				utils.showToast(getApplicationContext(),
						getString(R.string.no_more_data));
			}
			// After rebinding, the flags are cleared and each pull indicator that was running is
			// finished with 0 (success).
			setAdapter(dataAll);
			if (isSwitch)
				isSwitch = false;
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(0);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh_view.loadmoreFinish(0);
			}
			break;

		// A data error steps pos back. If a refresh or switch was running, the grid is emptied
		// rather than left showing the old sort. The indicators are finished with 1 (failure).
		case 39320:// 数据Error
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			pos--;
			if (isRefresh || isSwitch) {
				dataAll.clear();
				setAdapter(dataAll);
				isRefresh = false;
				isSwitch = false;
				refresh_view.refreshFinish(1);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh_view.loadmoreFinish(1);
			}
			break;

		// Network errors are handled the same way as data errors; only the toast differs.
		case 39321:// 网络异常
			pos--;
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			if (isRefresh || isSwitch) {
				dataAll.clear();
				setAdapter(dataAll);
				isRefresh = false;
				isSwitch = false;
				refresh_view.refreshFinish(1);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh_view.loadmoreFinish(1);
			}
			break;

		default:
			break;
		}
		// Runs for every case except 16386: it hides the progress dialog and re-enables the tabs
		// and pull gestures that getNetworkData locked.
		if (pd.isShowing())
			pd.dismiss();

		tV_new.setClickable(true);
		tV_hot.setClickable(true);
		ll_price.setClickable(true);
		content_view.setRefresh(true);
		content_view.setLoadMore(true);
	}

	/**
	 * 初始化配置，默认第一个执行
	 */
	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_commodity_list);
		// The screen width later sizes the adapter cells.
		width = getWindowManager().getDefaultDisplay().getWidth();
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		// Without a login, shoppingCartFile stays null until the login broadcast sets it.
		if (isLogin()) {
			shoppingCartFile = utils.getCache(
					getApplicationContext(),
					"USER/user/userCart",
					String.format(
							"userCart%s",
							getParse().isNull(
									((MyApplication) getApplication())
											.getUser_2().get("sid"))), true);
		}
		// Registers for login and logout broadcasts; onDestroy unregisters the receiver.
		IntentFilter mIntentFilter = new IntentFilter(
				"huanBaoJia.user.login.ok");
		mIntentFilter.addAction("huanBaoJia.user.logout.ok");
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mReceiver, mIntentFilter);
	}

	/**
	 * 初始化视图控件
	 */
	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		refresh_view = (com.talranix.pullableview.PullToRefreshLayout) findViewById(R.id.refresh_view);
		content_view = (PullableGridView) findViewById(R.id.content_view);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		ll_price = (LinearLayout) findViewById(R.id.ll_price);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tV_new = (TextView) findViewById(R.id.tV_new);
		tV_hot = (TextView) findViewById(R.id.tV_hot);
		tV_price = (TextView) findViewById(R.id.tV_price);
		iV_down = (ImageView) findViewById(R.id.iV_down);
	}

	/**
	 * 获取状态栏
	 */
	@Override
	protected View getStatusBarView() {
		return view_status_bar;
	}

	/**
	 * 获取底部栏
	 */
	@Override
	protected View getBottomView() {
		return view_navigation_bar;
	}

	/**
	 * 设置视图控件数据，如TextView
	 */
	@Override
	protected void setViewData() {
		// The activity needs a map under "item"; its "title" becomes the header and its "sid"
		// selects the category in every request.
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
		tv_title
				.setText(getParse().isNull(item.get("title")));
	}

	/**
	 * 初始化事件
	 */
	@Override
	protected void initEvent() {
		refresh_view.setOnRefreshListener(this);
		ll_return.setOnClickListener(this);
		tV_new.setOnClickListener(this);
		tV_hot.setOnClickListener(this);
		ll_price.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void getData() {
		// A non-cancelable dialog stays up while the cart loads; the 16386 reply then starts the
		// first page request.
		pd.setCancelable(false);
		pd.show();
		startRunnable(new GetShoppingCartRunnable(handler, 16386,
				shoppingCartFile));
	}

	/**
	 * 从商品详情页返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the details page started from itemClick. RESULT_OK returns that page's
		// updated cart map and file. Result 2 is passed back to this page's caller, and this page
		// closes as well.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				shoppingCartMap = (Map<String, Map<String, Object>>) data
						.getSerializableExtra("shoppingCartMap");
				shoppingCartFile = (File) data
						.getSerializableExtra("shoppingCartFile");
			} else if (resultCode == 2) {
				setResult(resultCode);
				finish();
			}
		}
	}

	/**
	 * 退出页面
	 */
	@Override
	public void finish() {
		super.finish();
		// This reverses the slide used when opening the details page.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 获取数据
	 */
	private void getNetworkData(int requestID) {
		// Pull gestures show their own indicator, so the cancelable dialog appears only for the
		// first load and for tab switches.
		if (!isRefresh && !isLoadMore) {
			pd.setCancelable(true);
			pd.show();
		}
		String url = "";
		// requestID selects the sort suffix. For example, with pos 0, requestID 2 and sid "12",
		// the request is pos=1&psize=16&AppType=cmdt_byCateSid12_byPriceheight. Any other
		// requestID leaves url empty.
		switch (requestID) {
		case 0:
			url = String.format(
					"AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=cmdt_byCateSid%s",
					++pos,
					getParse().isNull(item.get("sid")));
			break;

		case 1:
			url = String.format(
					"AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=cmdt_byCateSid%s",
					++pos,
					getParse().isNull(item.get("sid")))
					+ "_bySalseVolumeheight";
			break;

		case 2:
			url = String.format(
					"AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=cmdt_byCateSid%s",
					++pos,
					getParse().isNull(item.get("sid")))
					+ "_byPriceheight";
			break;

		case 3:
			url = String.format(
					"AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=cmdt_byCateSid%s",
					++pos,
					getParse().isNull(item.get("sid")))
					+ "_byPricelow";
			break;

		default:
			break;
		}
		// Locking the tabs and gestures keeps a second request from overlapping this one until
		// handlerMessage unlocks them.
		tV_new.setClickable(false);
		tV_hot.setClickable(false);
		ll_price.setClickable(false);
		content_view.setRefresh(false);
		content_view.setLoadMore(false);
		// The success, network-error and data-error codes match the cases in handlerMessage.
		startRunnable(new GetDataRunnable(getApplicationContext(), url,
				handler, 32768,
				39321, 39320));
	}

	/**
	 * 下拉刷新数据
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Refreshing resets pos, so page 1 of the current sort is fetched and then replaces
		// dataAll.
		isRefresh = true;
		pos = 0;
		getNetworkData(requestID);
	}

	/**
	 * 上啦加载数据
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Load-more keeps pos, so the next page is requested and its items are appended.
		isLoadMore = true;
		getNetworkData(requestID);
	}

	/**
	 * 加入购物车Dialog
	 */
	protected void dialog(ArrayList<Map<String, Object>> list, int position) {
		// The confirm and cancel buttons share one listener, which holds the dialog and the
		// clicked item.
		View layout = getLayoutInflater().inflate(R.layout.dialog_addcart, null);
		TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
		TextView tv_call = (TextView) layout.findViewById(R.id.tv_call);
		DialogInterface dialog = new AlertDialog.Builder(this).setView(layout)
				.show();
		DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(
				dialog, list, position);
		tv_cancel.setOnClickListener(mDialogOnClickListener);
		tv_call.setOnClickListener(mDialogOnClickListener);
	}

	/**
	 * Dialog点击事件
	 * 
	 */
	class DialogOnClickListener implements View.OnClickListener {

		private DialogInterface dialog;
		private ArrayList<Map<String, Object>> list;
		private int position;

		public DialogOnClickListener(DialogInterface dialog,
				ArrayList<Map<String, Object>> list, int position) {
			this.dialog = dialog;
			this.list = list;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Cancel only dismisses the dialog. Confirm adds the item when the user is logged in
			// and sends the user to login otherwise.
			switch (v.getId()) {
			case R.id.tv_cancel:
				break;
			case R.id.tv_call:
				if (isLogin()) {
					Map<String, Object> item = list.get(position);
					// When stock is below 1, the method returns before the dismiss at the end, so
					// the dialog stays open.
					if (getParse().parseInt(item.get("stock")) < 1) {
						// 库存不足时提示，对话框保持打开
						utils.showToast(getApplicationContext(), "库存不足");
						return;
					}
					if (shoppingCartMap == null)
						shoppingCartMap = new HashMap<String, Map<String, Object>>();
					// A new sid is stored with num 1 and the current time.
					if (shoppingCartMap.get(getParse()
							.isNull(item.get("sid"))) == null) {
						item.put("num", 1);
						item.put("timeStamp", System.currentTimeMillis());
						shoppingCartMap.put(getParse().isNull(item.get("sid")),
								item);
					} else {
						// An existing sid keeps its first timestamp, and num grows from the stored
						// count; a stored 2 becomes 3. The list's own item map replaces the stored
						// entry.
						item.put(
								"num",
								getParse().parseInt(
										shoppingCartMap.get(
												getParse().isNull(
														item.get("sid")))
												.get("num")) + 1);
						item.put(
								"timeStamp",
								getParse().parseLong(
										shoppingCartMap.get(
												getParse().isNull(
														item.get("sid")))
												.get("timeStamp")));
						shoppingCartMap.put(getParse().isNull(item.get("sid")),
								item);
					}
					// The save runs in the background, and its 16385 reply shows the success or
					// failure toast.
					startRunnable(new SaveShoppingCartRunnable(handler,
							16385,
							shoppingCartMap, shoppingCartFile));
					break;
				}
				startLoginActivity(0);
				break;

			default:
				break;
			}
			if (dialog != null)
				dialog.dismiss();
		}

	}

	/**
	 * 适配器设置数据
	 * 
	 * @param list
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		// The adapter is built once, with the cell width set to the screen width minus 53dp. Later
		// calls only pass the new list through setData.
		if (content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new CommodityListAdapter(list,
						getApplicationContext(), imageLoader, options, width
								- utils.dp2px(getApplicationContext(), 53),
						false);
				mAdapter.setOnItemClickListener(this);
			} else
				mAdapter.setData(list);
			content_view.setAdapter(mAdapter);
		} else
			mAdapter.setData(list);
	}

	/**
	 * Item点击事件
	 */
	@Override
	public void itemClick(View v, ArrayList<Map<String, Object>> list,
			int position) {
		// The image opens the details page with request code 1, which onActivityResult checks. The
		// cart icon opens the add dialog only after login.
		switch (v.getId()) {
		case R.id.iv_image:// 商品详情
			Intent mIntent = new Intent(getApplicationContext(),
					CommodityDetailsActivity.class);
			mIntent.putExtra("item", (Serializable) list.get(position));
			startActivityForResult(mIntent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.iv_cart:// 加入购物车
			if (isLogin())
				dialog(list, position);
			else
				startLoginActivity(0);
			break;

		default:
			break;
		}
	}
}
