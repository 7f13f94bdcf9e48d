/*
 * Shows the signed-in user's coupons in a pull-to-refresh list and lets the user open an exchange
 * screen. getNetworkData starts a GetDataRunnable, and its reply comes back to handlerMessage. A
 * success message is resolved into the "item" list and handed to setAdapter, while either failure
 * code shows a toast. The isRefresh flag ties a pull gesture to its reply so the refresh header is
 * closed with the right status, and the shared ProgressDialog is dismissed after every reply.
 * Returning from the exchange screen with RESULT_OK reloads the list.
 */
package com.talranix.fragmentactivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 优惠券
 * 
 */
public class CouponsActivity extends MyBaseFragmentActivity implements PullToRefreshLayout.OnRefreshListener {
	private View view_status_bar, view_navigation_bar;
	private LinearLayout ll_return, ll_exchange;
	private PullToRefreshLayout refresh_view;
	private PullableListView content_view;
	private ProgressDialog pd;
	private PlvDesignerAdapter mAdapter;
	/**
	 * Set only by onRefresh and cleared by the next reply, so refreshFinish is called only for
	 * replies that answer a pull; replies to the first load or to a post-exchange reload leave the
	 * header alone.
	 */
	private boolean isRefresh = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.ll_exchange:
			Intent intent = new Intent(getApplicationContext(), YhjexchangeActivity.class);
			// Request code 1 is matched in onActivityResult, where a RESULT_OK result triggers a
			// reload.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		default:
			break;
		}
	}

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
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> map;
		ArrayList<Map<String, Object>> list;
		switch (msg.what) {
		// 32768 is the success code given to GetDataRunnable in getNetworkData. An empty item list
		// shows a "no more data" toast and still reaches setAdapter, so the list is emptied.
		case 32768:
			map = (Map<String, Map<String, Object>>) msg.obj;
			list = Resolve.getInstance().getList(map, "item");
			if (list.size() <= 0) {
				utils.showToast(getApplicationContext(), "没有更多数据了");
			}
			setAdapter(list);
			if (isRefresh) {
				isRefresh = false;
				// 0 closes the header as a success; both failure branches below pass 1 instead.
				refresh_view.refreshFinish(0);
			}
			break;
		// On a data-error reply only the toast and, for a pull, a failed header finish happen; the
		// list keeps its previous content.
		case 39320:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			break;
		case 39321:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			break;
		default:
			break;
		}
		// Runs after every case, including unknown codes, so the dialog shown by getData or
		// onActivityResult is closed by whatever reply arrives; during a pull it is not showing
		// and the check skips it.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_coupons);
		// Created here because getData, onActivityResult and handlerMessage all use pd without a
		// null check.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		content_view = (PullableListView) findViewById(R.id.content_view);
		ll_exchange = (LinearLayout) findViewById(R.id.ll_exchange);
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
		// Only pull-down refresh is used; onLoadMore is left empty.
		content_view.setLoadMore(false);
	}

	@Override
	protected void initEvent() {
		refresh_view.setOnRefreshListener(this);
		ll_return.setOnClickListener(this);
		ll_exchange.setOnClickListener(this);
		content_view.setDivider(new ColorDrawable(Color.TRANSPARENT));
		// Transparent dividers 15 dp tall act as gaps between coupon cards.
		content_view.setDividerHeight(utils.dp2px(getApplicationContext(), 15));
	}

	@Override
	protected void getData() {
		pd.show();
		getNetworkData();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// A non-null content_view shows initView has run, so the reload has views to fill.
				if (content_view != null) {
					pd.show();
					getNetworkData();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh = true;
		getNetworkData();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

	}

	/**
	 * 网络获取数据
	 * 
	 */
	private void getNetworkData() {
		// pos=1 and psize=0 are fixed, and the user's sid, passed through getParse().isNull, is
		// appended directly after the AppType value.
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=cpon_byCtrSid"
				+ getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid"));
		startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 32768,
				39321, 39320));
	}

	/**
	 * 显示数据
	 * 
	 * @param list
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		// The first call attaches an adapter to the list; later calls only pass new data to the
		// same attached adapter instance.
		if (content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(list, getApplicationContext(), imageLoader, options);
			} else {
				mAdapter.setData(list);
			}
			content_view.setAdapter(mAdapter);
		} else {
			mAdapter.setData(list);
		}
	}

	/**
	 * 优惠券信息
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_coupons, null);
				holder = new ViewHolder();
				holder.view_top = layout.findViewById(R.id.view_top);
				holder.tv_title = (TextView) layout.findViewById(R.id.tv_title);
				holder.tv_price_ok = (TextView) layout.findViewById(R.id.tv_price_ok);
				holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
				holder.view_selected = layout.findViewById(R.id.view_selected);
				holder.rl_all = (RelativeLayout) layout.findViewById(R.id.rl_all);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			// Reset before binding because recycled rows may still carry the marker from an
			// earlier position.
			holder.view_selected.setVisibility(View.GONE);
			initView(position, holder);
			return layout;
		}

		private void initView(int position, ViewHolder holder) {
			// Only the first row shows the top spacer view.
			if (position == 0) {
				holder.view_top.setVisibility(View.VISIBLE);
			} else {
				holder.view_top.setVisibility(View.GONE);
			}
			holder.tv_title.setText(getParse().isNull(list.get(position).get("title")));
			holder.tv_price_ok.setText(
					String.format("满%.2f元使用", getParse().parseDouble(list.get(position).get("price"))));
			holder.tv_price.setText(String.format("%.2f", getParse().parseDouble(list.get(position).get("val"))));
			// The selected marker appears only when status is the string "1"; any other value
			// hides it.
			if (list.get(position).get("status").equals("1")) {
				holder.view_selected.setVisibility(View.VISIBLE);
			} else {
				holder.view_selected.setVisibility(View.GONE);
			}
		}

		class ViewHolder {
			View view_top;
			TextView tv_title, tv_price_ok, tv_price;
			View view_selected;
			RelativeLayout rl_all;
		}
	}
}
