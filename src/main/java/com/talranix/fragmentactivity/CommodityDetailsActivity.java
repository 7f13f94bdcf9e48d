/*
 * Shows one product, passed in as a map under the "item" intent extra, and lets the user change
 * the quantity, add it to a locally stored cart, collect or uncollect it on the server, share it,
 * or open its comments. getData shows the progress dialog, starts the cart read and, in parallel,
 * the collection lookup. The cart result (or the lack of a cart file) then triggers the
 * product-detail request. Each runnable gets message codes, and handlerMessage switches on them to
 * update the views. Login and logout broadcasts rerun the same loads, and back() hands the changed
 * cart and collection flag back to the caller.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseShareFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.shopping_runnable.GetShoppingCartRunnable;
import com.talranix.shopping_runnable.SaveShoppingCartRunnable;
import com.talranix.utils.Resolve;
import com.talranix.widget.MyBannerView;
import com.talranix.widget.MyScrollView;
import com.talranix.widget.MyScrollView.OnScrollChangeListener1;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能 商品详情页面
 * 
 */
public class CommodityDetailsActivity extends BaseShareFragmentActivity implements
		IUiListener {
	// 导航栏
	private View view_status_bar, view_navigation_bar;
	/**
	 * The tag on iv_collect holds the server record of the current collection (with a "bdsid" key)
	 * while the product is collected, and null while it is not; onClick reads it to choose between
	 * delete and add.
	 */
	private ImageView iv_back, iv_collect, iv_share;
	private TextView tv_name, tv_price, tv_brand, tv_norm;
	// 详情
	private LinearLayout web_parent;
	private WebView wv_content;
	// 评论
	private RelativeLayout rl_comment;
	// 应用轮播
	private LinearLayout ll_banner_parent;
	private MyBannerView mbv_banner;
	// 底部导航栏
	private ImageView iv_reduce, iv_add;
	/**
	 * tv_cartno shows the number of distinct product entries in shoppingCartMap (its size), not
	 * the summed quantities.
	 */
	private TextView tv_num, tv_buy, tv_cartno;
	private RelativeLayout rl_cart;
	private MyScrollView msv_content;
	// 网络进度条
	private ProgressDialog pd;
	// 传递过来的数据
	private Map<String, Object> item;
	protected ArrayList<Map<String, Object>> mArrayList;
	/**
	 * Filled from the detail response in handlerMessage; price holds the two-decimal text shown in
	 * tv_price.
	 */
	private String title, price, norms;
	// 数量
	private int no = 1;
	// 是否添加到购物车或者收藏
	private boolean isAddCart = false, isCollection = false;
	// 购物车
	private Map<String, Map<String, Object>> shoppingCartMap;
	// 购物车文件
	private File shoppingCartFile;
	// 轮播高度
	private int bannerHeight;

	/**
	 * Single click handler for every view wired up in initEvent.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_back:

			back();

			break;
		case R.id.iv_collect:

			if (isLogin()) {

				// Set as soon as a collect or uncollect request is sent, so back() reports a
				// change even if the server call later fails.
				isCollection = true;

				// 禁止
				iv_collect.setClickable(false);

				// A non-null tag means an existing record is known, so its bdsid is sent for
				// deletion; otherwise a new binding is created.
				if (iv_collect.getTag() != null) {

					Map<String, String> map = new HashMap<String, String>();

					// 操作状态
					map.put("cmd", "delt");
					// 绑定ID
					map.put("sid", getParse().isNull(
							((Map<String, Object>) iv_collect.getTag())
									.get("bdsid")));

					// Message 4097 carries the delete response; 4099 is the shared network-failure
					// code that re-enables the button.
					startRunnable(new PostDataRunnable(
							"CAPool/UpdUABinder.aspx", map, handler, 4097,
							4099));

				} else {
					// New binding: field_5 is the logged-in user's sid, field_6 the product's sid,
					// and field_3 a fixed binding type; the response arrives as 4096.
					Map<String, String> map = new HashMap<String, String>();

					// 操作状态
					map.put("cmd", "adit");

					// 用户id
					map.put("field_5",
							getParse().isNull(
									((MyApplication) getApplication())
											.getUser_2().get("sid")));
					// 绑定文件类型
					map.put("field_3", "100");
					// 绑定值
					map.put("field_6", getParse().isNull(item.get("sid")));

					startRunnable(new PostDataRunnable(
							"CAPool/UpdUABinder.aspx", map, handler, 4096,
							4099));

				}
			} else {
				// Not logged in, so the user is sent to log in instead; the login broadcast then
				// reloads the cart and collection state.
				startLoginActivity(0);
			}

			break;
		case R.id.iv_share:
			showShareDialog(getLogo(""), "环保家", "",
					getString(R.string.down_address), this);
			break;
		case R.id.rl_cart:

			// Result code 2 with no data asks the caller to show the cart; back() is bypassed, so
			// no cart map is returned.
			setResult(2);
			finish();

			break;
		case R.id.tv_buy:

			if (isLogin()) {

				// 添加到购物车
				isAddCart = true;

				// Stock is checked at add time as well as in iv_add, so an out-of-stock item is
				// never written to the cart.
				if (getParse().parseInt(item.get("stock")) < 1) {
					utils.showToast(getApplicationContext(), "库存不足");
					return;
				}

				if (shoppingCartMap == null) {
					shoppingCartMap = new HashMap<String, Map<String, Object>>();
				}

				// Entries are keyed by product sid. Re-adding replaces the quantity rather than
				// adding to it and keeps the original timestamp. Example: the cart holds this sid
				// with num 2, and no is 3, so the entry becomes num 3 with its old timestamp.
				if (shoppingCartMap.get(getParse().isNull(item.get("sid"))) == null) {
					// 是新的
					item.put("num", no);
					item.put("timeStamp", System.currentTimeMillis());
				} else {
					item.put("num", no);
					item.put("timeStamp", getParse().parseLong(
							shoppingCartMap.get(
									getParse().isNull(item.get("sid")))
									.get("timeStamp")));
				}

				// 存放位置
				shoppingCartMap
						.put(getParse().isNull(item.get("sid")), item);

				// Blocks double submits; the save result (16385) makes the button clickable again.
				tv_buy.setClickable(false);

				startRunnable(new SaveShoppingCartRunnable(handler, 16385,
						shoppingCartMap, shoppingCartFile));

			} else {
				// 没有登录
				startLoginActivity(0);
			}

			break;
		case R.id.rl_comment:
			// 评论
			Intent intent = new Intent();
			intent.putExtra("id", getParse().isNull(item.get("id")));
			intent.setClass(getApplicationContext(), CommentActivity.class);
			startActivity(intent);

			overridePendingTransition(R.anim.right_in, R.anim.left_out);

			break;
		case R.id.iv_reduce:

			// Quantity never drops below 1; at 1 the click is ignored without a toast.
			if (no > 1) {
				no--;
			} else {
				return;
			}

			// 数量
			tv_num.setText(getParse().isNull(no));

			break;
		case R.id.iv_add:

			// Quantity is capped at the stock value. Example: with stock 3, clicks take no from 1
			// to 2 to 3, and the next click only shows the stock toast.
			if (no < getParse().parseInt(item.get("stock"))) {
				no++;
			} else {
				utils.showToast(getApplicationContext(), "很抱歉，该商品库存已不足");
				return;
			}

			tv_num.setText(getParse().isNull(no));

			break;

		default:
			break;
		}
	}

	/**
	 * Registered in init and unregistered in onDestroy, so it runs only while this activity
	 * exists.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("huanBaoJia.user.login.ok".equals(action)) {

				// 登录成功，重新加载购物车和收藏
				if (isLogin()) {

					// The cart file is per user, named with the user's sid, so a new login
					// switches to that user's cart.
					shoppingCartFile = utils
							.getCache(
									getApplicationContext(),
									"USER/user/userCart",
									String.format(
											"userCart%s",
											getParse()
													.isNull(((MyApplication) getApplication())
															.getUser_2().get(
																	"sid"))),
									true);

					pd.show();

					getShoppingCart(shoppingCartFile);
					getCollection();
				}

			}

			// On logout the cart file is dropped, so getShoppingCart skips the local read, shows 0
			// and goes straight to the detail request.
			if ("huanBaoJia.user.logout.ok".equals(action)) {
				// 注销成功

				shoppingCartFile = null;

				if (shoppingCartMap != null) {
					shoppingCartMap.clear();
					shoppingCartMap = null;
				}

				tv_cartno.setText("0");
				pd.show();
				getShoppingCart(shoppingCartFile);
				getCollection();

			}
		}
	};

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		// The cart (16384) and collection cases return early and skip the dismiss at the end. The
		// dialog then stays up until the detail request, started after the cart, finishes or
		// fails.
		switch (msg.what) {
		case 16384:// 购物车

			// A null result (no saved cart) becomes an empty map so size() and the add-to-cart
			// path can use it.
			shoppingCartMap = (Map<String, Map<String, Object>>) msg.obj;

			if (shoppingCartMap == null) {
				shoppingCartMap = new HashMap<String, Map<String, Object>>();
			}

			// The dialog was made non-cancelable while the cart file was being read; it may be
			// cancelled again during the network load.
			pd.setCancelable(true);

			// 设置数量
			tv_cartno.setText(getParse().isNull(shoppingCartMap.size()));

			getNetworkData();

			return;
		case 16385:

			tv_buy.setClickable(true);

			// The save result is read as a boolean; the count is refreshed either way from the
			// in-memory map, which already holds the new entry.
			boolean isSaveOk = getParse().parseBool(msg.obj);

			// 执行结果
			if (isSaveOk) {
				utils.showToast(getApplicationContext(),
						getString(R.string.add_shopping_ok));
			} else {
				utils.showToast(getApplicationContext(),
						getString(R.string.add_shopping_fail));
			}

			// 设置数量
			tv_cartno.setText(getParse().isNull(shoppingCartMap.size()));

			break;
		case 16640:// √收藏数据

			Map<String, Map<String, Object>> collectXML = (Map<String, Map<String, Object>>) msg.obj;

			ArrayList<Map<String, Object>> collectList = Resolve.getInstance()
					.getList(collectXML, "item");

			// The first returned binding is taken as the user's collection of this product and
			// kept as the tag for a later delete.
			if (collectList.size() > 0) {
				iv_collect.setImageResource(R.drawable.stared_img);
				iv_collect.setTag(collectList.get(0));
			} else {
				// 未收藏
				iv_collect.setImageResource(R.drawable.star_img);
				iv_collect.setTag(null);
			}

			iv_collect.setClickable(true);
			return;
		// Both failure codes of the collection lookup are treated as "not collected" and leave the
		// button usable.
		case 16641:// x收藏
		case 16642:

			// 收藏标签
			iv_collect.setImageResource(R.drawable.star_img);

			// 允许点击
			iv_collect.setClickable(true);
			// 设置标签
			iv_collect.setTag(null);
			return;
		case 4096:// 添加收藏

			// 允许点击
			iv_collect.setClickable(true);

			Map<String, Map<String, Object>> binderXML = (Map<String, Map<String, Object>>) msg.obj;

			ArrayList<Map<String, Object>> list = Resolve.getInstance()
					.getList(binderXML, "result");

			// Success needs a "result" entry with code "200" and an "inf" entry; otherwise the
			// server's msg or a generic failure is shown.
			if (list != null && list.size() > 0) {
				// 成功返回
				if ("200".equals(list.get(0).get("code"))) {
					list = Resolve.getInstance().getList(binderXML, "inf");
					if (list.size() > 0) {

						utils.showToast(getApplicationContext(), "商品收藏成功");
						// 收藏标签
						iv_collect.setImageResource(R.drawable.stared_img);

						// 设置标签
						Map<String, Object> binder = list.get(0);
						// sid is copied to bdsid so the delete branch in onClick reads the same
						// key whether the tag came from here or from the collection list.
						binder.put("bdsid", binder.get("sid"));
						iv_collect.setTag(binder);

					} else {
						utils.showToast(getApplicationContext(), "收藏失败");
					}

				} else {

					// 提示
					utils.showToast(getApplicationContext(),
							getParse().isNull(list.get(0).get("msg")));

				}

			} else {
				// 提示
				utils.showToast(getApplicationContext(), "收藏失败");
			}

			break;
		case 4097:// 删除收藏

			// 允许点击
			iv_collect.setClickable(true);

			binderXML = (Map<String, Map<String, Object>>) msg.obj;

			list = Resolve.getInstance().getList(binderXML, "result");

			if (list != null && list.size() > 0) {
				// 成功返回
				if ("200".equals(list.get(0).get("code"))) {

					// 设置标签
					iv_collect.setTag(null);

					// 提示
					utils.showToast(getApplicationContext(), "商品已取消收藏");

					// 收藏标签
					iv_collect.setImageResource(R.drawable.star_img);

				} else {

					// 提示
					utils.showToast(getApplicationContext(),
							getParse().isNull(list.get(0).get("msg")));

				}

			} else {
				// 提示
				utils.showToast(getApplicationContext(), "取消收藏失败");
			}

			break;
		// Shared failure code for both collect and uncollect posts; the icon and tag keep their
		// previous state.
		case 4099:// 网络异常
			iv_collect.setClickable(true);
			// 提示
			utils.showToast(getApplicationContext(), "网络连接异常");
			break;
		// Each field is written only when its list is present and non-empty, so missing parts
		// leave the layout defaults.
		case 32768:// 数据

			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;

			list = Resolve.getInstance().getList(map, "title");

			if (list != null && list.size() != 0) {
				// 标题
				title = getParse().isNull(list.get(0).get("text"));
				tv_name.setText(title);
			}

			list = Resolve.getInstance().getList(map, "brand");

			if (list != null && list.size() != 0) {
				// 品牌
				tv_brand.setText(getParse().isNull(list.get(0).get("text")));
			}

			list = Resolve.getInstance().getList(map, "price");

			if (list != null && list.size() != 0) {
				// 价格
				double priceValue = getParse().parseDouble(
						list.get(0).get("text"));
				// The result is printed with two decimals. Example: a price text of 12.5 is shown
				// as 12.50.
				price = String.format("%.2f",
						getParse().parseDouble(priceValue, "#.##"));
				tv_price.setText(price);
			}

			list = Resolve.getInstance().getList(map, "spec");

			if (list != null && list.size() != 0) {
				// 规格
				norms = getParse().isNull(list.get(0).get("text"));
				tv_norm.setText(norms);
			}

			list = Resolve.getInstance().getList(map, "desc");

			if (list.size() > 0) {

				// 详情
				String html = getParse().isNull(list.get(0).get("text"));

				html = utils.parseHtml(html);

				// A base URL is given so relative links and images in the description HTML resolve
				// against it.
				wv_content.loadDataWithBaseURL(
						"http://www.vendor.example/", html, "text/html",
						"UTF-8", null);
			}

			list = Resolve.getInstance().getList(map, "item");

			if (list != null && list.size() != 0) {
				// Banner pages come from the "item" entries, using each entry's "file" value.
				mbv_banner.setData(list, "file", getSupportFragmentManager());
			}

			break;
		// Codes 39321 and 39320 match the order of failure codes passed to GetDataRunnable in
		// getNetworkData.
		case 39320:// 数据异常
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			break;
		case 39321:// 网络异常
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;
		default:
			break;
		}

		// Reached by every case that breaks instead of returning, which ends the loading shown by
		// getData or the broadcast reload.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_commodity_details);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));

		// Every later request reads keys from this map ("sid", "xml", "stock", "id"), so the
		// caller must always supply it.
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");

		// With no login the cart file stays null, and getData goes straight to the detail request
		// with a count of 0.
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

		// Only local broadcasts with these two actions reach mReceiver.
		IntentFilter mIntentFilter = new IntentFilter(
				"huanBaoJia.user.login.ok");
		mIntentFilter.addAction("huanBaoJia.user.logout.ok");
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mReceiver, mIntentFilter);// 注册接收

	}

	@Override
	protected void initView() {
		// 状态栏
		view_status_bar = findViewById(R.id.view_status_bar);
		// 底部虚拟栏
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		// 返回
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_collect = (ImageView) findViewById(R.id.iv_collect);
		iv_share = (ImageView) findViewById(R.id.iv_share);

		// 内容
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_brand = (TextView) findViewById(R.id.tv_brand);
		tv_norm = (TextView) findViewById(R.id.tv_norm);
		web_parent = (LinearLayout) findViewById(R.id.web_parent);
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);

		iv_reduce = (ImageView) findViewById(R.id.iv_reduce);
		tv_num = (TextView) findViewById(R.id.tv_num);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		tv_buy = (TextView) findViewById(R.id.tv_buy);
		tv_cartno = (TextView) findViewById(R.id.tv_cartno);
		rl_cart = (RelativeLayout) findViewById(R.id.rl_cart);
		msv_content = (MyScrollView) findViewById(R.id.msv_content);

		ll_banner_parent = (LinearLayout) findViewById(R.id.ll_banner_parent);
		mbv_banner = (MyBannerView) findViewById(R.id.mbv_banner);

		// 加载WebView
		wv_content = new WebView(getApplicationContext());
		// The WebView is built in code at full display width and added to web_parent; onDestroy
		// detaches and destroys it.
		LayoutParams lp = new LayoutParams(
				getWindowManager().getDefaultDisplay().getWidth(),
				LayoutParams.MATCH_PARENT);
		wv_content.setLayoutParams(lp);
		web_parent.addView(wv_content);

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

		LayoutParams lp = ll_banner_parent.getLayoutParams();
		// The banner is 3/5 of the display width, dividing first in integer math. Example: width
		// 1080 gives 1080/5 = 216, then 648; width 1082 also gives 648.
		lp.height = getWindowManager().getDefaultDisplay().getWidth() / 5 * 3;
		ll_banner_parent.setLayoutParams(lp);

		// Kept as the full banner height for the scroll listener to shrink from.
		bannerHeight = lp.height;

		lp = mbv_banner.getLayoutParams();
		lp.height = bannerHeight;
		mbv_banner.setLayoutParams(lp);

		// 7dp in pixels, used as the width and height of the page-indicator dots.
		int wh = utils.dp2px(getApplicationContext(), 7);

		mbv_banner.setIndexSide(wh, wh).setIndexBackgroundColor(Color.TRANSPARENT).setTitleVisibility(View.GONE)
				.setIndexImageResource(R.drawable.xiaodiandian_true, R.drawable.xiaodiandian_false).setIndexGravity(Gravity.CENTER)
				.setAutoSetChildHeight(true);

		// 设置WebView
		WebSettings settings = wv_content.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}

	@Override
	protected void initEvent() {
		iv_back.setOnClickListener(this);
		iv_collect.setOnClickListener(this);
		iv_share.setOnClickListener(this);
		rl_comment.setOnClickListener(this);
		iv_add.setOnClickListener(this);
		iv_reduce.setOnClickListener(this);
		tv_buy.setOnClickListener(this);
		rl_cart.setOnClickListener(this);

		// The banner collapses as content scrolls. Example: with bannerHeight 648, scrollY 200
		// sets height 448, and any scrollY above 648 sets 0.
		msv_content.setOnScrollChangeListener1(new OnScrollChangeListener1() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY,
					int oldScrollX, int oldScrollY) {
				LayoutParams lp = mbv_banner.getLayoutParams();
				if (scrollY > bannerHeight) {
					lp.height = 0;
				} else {
					lp.height = bannerHeight - scrollY;
				}
				mbv_banner.setLayoutParams(lp);
			}
		});

	}

	@Override
	protected void getData() {
		// Both loads are started together; only the cart path leads on to the detail request that
		// finally dismisses the dialog.
		pd.show();

		getShoppingCart(shoppingCartFile);
		getCollection();
	}

	@Override
	public void finish() {
		super.finish();
		// Applied after every finish, including back() and the cart button, so all exits use the
		// same slide animation.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 使webview恢复Resume状态
		wv_content.onResume();
		// 恢复自动轮播(当用户打开该Activity时恢复轮播)
		mbv_banner.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 执行暂停操作
		wv_content.onPause();
		// 暂停自动轮播(当用户打该Activity之后会暂停轮播)
		mbv_banner.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mReceiver);// 解绑

		// The WebView is detached from its parent before destroy() is called on it.
		wv_content.removeAllViews();
		web_parent.removeView(wv_content);
		// 释放Activity后同时释放WebView资源
		wv_content.destroy();

		// 释放Activity后同时释放广告自动轮播的资源(释放定时器占用的资源)
		mbv_banner.onDestroy();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key goes through back() so the result intent is set before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回键

			back();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// A result is set only when the cart or collection changed; otherwise the caller gets the
		// default result with no data.
		if (isAddCart || isCollection) {
			Intent intent = new Intent();
			if (isAddCart) {
				intent.putExtra("shoppingCartMap",
						(Serializable) shoppingCartMap);
				// The cart map and file are returned only after an add to cart; the collection
				// flag is sent whenever a result is set.
				intent.putExtra("shoppingCartFile", shoppingCartFile);
			}
			intent.putExtra("isCollection", isCollection);
			setResult(RESULT_OK, intent);
		}

		finish();
	}

	/** 获取本地购物车数据 */
	private void getShoppingCart(File file) {
		// A null file (logged out or logged-out broadcast) skips the local read and starts the
		// detail request directly.
		if (file != null) {
			pd.setCancelable(false);

			startRunnable(new GetShoppingCartRunnable(handler, 16384, file));

		} else {
			// 没有本地购物车数据
			pd.setCancelable(true);

			tv_cartno.setText("0");

			getNetworkData();
		}

	}

	@SuppressWarnings("unchecked")
	private void getCollection() {
		// While logged in, the button is reset to "not collected" and disabled until the lookup
		// replies with 16640, 16641 or 16642.
		if (isLogin()) {
			// 登录状态
			// 显示未收藏
			iv_collect.setImageResource(R.drawable.star_img);
			// 禁止
			iv_collect.setClickable(false);
			// 设置标签
			iv_collect.setTag(null);

			// The query selects bindings by the user's sid and the product's sid; a non-empty
			// "item" list means the product is collected.
			String Url = String
					.format("AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=bdlb_byUseType%s_byAppType%s",
							getParse()
									.isNull(((MyApplication) getApplication())
											.getUser_2().get("sid")),
							getParse().isNull(item.get("sid")));

			startRunnable(new GetDataRunnable(getApplicationContext(), Url,
					handler, 16640, 16641, 16642));

		} else {
			// 显示未收藏
			iv_collect.setImageResource(R.drawable.star_img);
			// 允许点击
			iv_collect.setClickable(true);
			// 设置标签
			iv_collect.setTag(null);
		}
	}

	@SuppressWarnings("unchecked")
	private void getNetworkData() {

		// The detail URL is taken as-is from the item's "xml" value; results arrive as 32768,
		// 39321 or 39320.
		startRunnable(new GetDataRunnable(getApplicationContext(),
				getParse().isNull(item.get("xml")), handler, 32768, 39321,
				39320));

	}

	@Override
	public void onCancel() {
		utils.showToast(getApplicationContext(), "用户取消");
	}

	@Override
	public void onComplete(Object response) {
		if (response != null) {

			Map<String, Object> map = getParse()
					.parseMap(Resolve.getInstance().json(response.toString()));

			// The share response is parsed as JSON, and only a "ret" of "0" counts as success.
			if (getParse().isNull(map.get("ret")).equals("0")) {
				utils.showToast(getApplicationContext(), "分享成功");
				return;
			}

		}

		// Shown for a missing response or one whose "ret" is not "0".
		utils.showToast(getApplicationContext(), "未知错误");
	}

	@Override
	public void onError(UiError error) {

		// Falls back to a generic message when the error or its text is missing.
		utils.showToast(
				getApplicationContext(),
				error == null || error.errorMessage == null ? "未知错误"
						: error.errorMessage);

	}
}
