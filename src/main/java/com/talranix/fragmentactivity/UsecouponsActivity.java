/*
 * Shows the user's coupons in a list, lets the user pick one, and returns it to the caller if the
 * order total passed in the "total" extra reaches the coupon's "price" threshold. getData shows a
 * progress dialog and starts a GetDataRunnable. Its result reaches handlerMessage as code 32768,
 * or as 39320 or 39321 on failure, and the parsed "item" list goes to setAdapter. Row taps come
 * back through itemClick, which stores the chosen map in item and redraws the list so the adapter
 * marks that row. Confirming checks item against total, then finishes with RESULT_OK and the map
 * in the "couponItem" extra.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Handles its own header button clicks and also serves as the OnItemClickListener that the adapter
 * calls on row taps.
 */
public class UsecouponsActivity extends MyBaseFragmentActivity implements
		OnItemClickListener {
	private View view_status_bar, view_navigation_bar;
	private LinearLayout ll_return, ll_sure;
	private ListView lv_content_view;
	private ProgressDialog pd;
	protected ArrayList<Map<String, Object>> dataList;
	private PlvDesignerAdapter mAdapter;
	/**
	 * Holds the chosen coupon row, which is the same map object held in the list. It is null until
	 * a row is tapped, and confirm does nothing while it is null.
	 */
	private Map<String, Object> item;
	/**
	 * Holds the order amount from the "total" extra, or 0 when the extra is absent; a coupon's
	 * price must not exceed it.
	 */
	private Double total;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.ll_sure:
			// 点击确定
			if (item != null) {
				// Example: a price of 50 with a total of 45.5 fails the check and shows a toast
				// containing 50.00. A total of 60 passes, and the whole row map, cast to
				// Serializable, is returned as "couponItem".
				double price = getParse().parseDouble(item.get("price"));
				if (total >= price) {
					Intent intent = new Intent();
					intent.putExtra("couponItem", (Serializable) item);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					//Toast 当前商品总金额没有超出该优惠券设置的金额门槛。
					utils.showToast(getApplicationContext(), String.format("抱歉，该优惠券需满%.2f元才能使用", price));
				}
			}
			break;
		default:
			break;
		}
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
		switch (msg.what) {
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			dataList = Resolve.getInstance().getList(map, "item");
			// An empty list only adds a toast; setAdapter still runs, so the list is redrawn
			// empty.
			if (dataList.size() <= 0) {
				utils.showToast(getApplicationContext(), "没有更多数据了");
			}
			setAdapter(dataList, item);
			break;
		case 39320:
			utils.showToast(getApplicationContext(), "数据异常，数据获取失败。");
			break;
		case 39321:
			utils.showToast(getApplicationContext(), "网络异常，数据获取失败。");
			break;
		}
		// This runs for every message code, so the loading dialog opened in getData closes after
		// success and after both failures.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_usecoupons);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		lv_content_view = (ListView) findViewById(R.id.lv_content_view);
		ll_sure = (LinearLayout) findViewById(R.id.ll_sure);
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
		total=getIntent().getDoubleExtra("total", 0);
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		ll_sure.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		pd.show();
		getDataThread();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * 数据获取线程
	 */
	private void getDataThread() {
		// Requests the coupon list for the logged-in user. The sid from the application's user map
		// is appended directly after the AppType value. The three codes passed here are the ones
		// handlerMessage switches on.
		String uri = "AMAPI/DataListCenter.aspx?pos=1&psize=0";
		uri += "&AppType=cpon_byCtrSid"
				+ getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid"));
		startRunnable(new GetDataRunnable(getApplicationContext(), uri,
				handler, 32768,
				39321, 39320));
	}

	@Override
	public void itemClick(View v, ArrayList<Map<String, Object>> list,
			int position) {
		switch (v.getId()) {
		// Tapping the selected row again keeps it selected, because there is no toggle. The full
		// list is rebound so the old mark clears and the new one shows.
		case R.id.rl_all:
			this.item = list.get(position);
			setAdapter(list, item);
			break;
		}
	}

	/**
	 * Creates the adapter once and registers this activity as its row listener; later calls only
	 * hand it the new list and selection. The adapter is attached only while the ListView has
	 * none.
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list, Map<String, Object> item) {
		if (lv_content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(list, getApplicationContext(),
						imageLoader, options, item);
				mAdapter.setOnItemClickListener(this);
			} else {
				mAdapter.setData(list, item);
			}
			lv_content_view.setAdapter(mAdapter);
		} else {
			mAdapter.setData(list, item);
		}
	}

	/**
	 * 优惠券列表适配器
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {
		private OnItemClickListener listener;
		private Map<String, Object> selectedMap;

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options, Map<String, Object> item) {
			super(list, context, imageLoader, options);
			this.selectedMap = item;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// Each row is inflated once and its child views are cached in a ViewHolder tag.
				// Recycled rows reuse the holder, so initView must reset every field each time.
				convertView = inflater.inflate(R.layout.item_coupons, null);
				holder = new ViewHolder();
				holder.view_top = convertView.findViewById(R.id.view_top);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_price_ok = (TextView) convertView
						.findViewById(R.id.tv_price_ok);
				holder.tv_price = (TextView) convertView
						.findViewById(R.id.tv_price);
				holder.rl_all = (RelativeLayout) convertView
						.findViewById(R.id.rl_all);
				holder.view_selected = convertView
						.findViewById(R.id.view_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			initView(position, holder);
			return convertView;
		}

		/**
		 * 初始化View。
		 */
		private void initView(int position, ViewHolder holder) {
			// Only the first row shows the top spacer view.
			if (position == 0) {
				holder.view_top.setVisibility(View.VISIBLE);
			} else {
				holder.view_top.setVisibility(View.GONE);
			}
			// 标题
			holder.tv_title.setText(getParse().isNull(list.get(position).get("title")));
			// A new listener is bound each time a row is shown, so a recycled row reports its
			// current position.
			holder.rl_all.setOnClickListener(new MyOnClickListener(list,
					position));
			if (selectedMap == null) {
				holder.view_selected.setVisibility(View.GONE);
			} else if (selectedMap == list.get(position)) {
				holder.view_selected.setVisibility(View.VISIBLE);
			} else {
				holder.view_selected.setVisibility(View.GONE);
			}
			// Example: a price of 100 shows "满100.00元使用", and a val of 5 shows "5.00".
			holder.tv_price_ok.setText(String.format("满%.2f元使用", getParse().parseDouble(list
					.get(position).get("price"))));
			holder.tv_price.setText(String.format("%.2f", getParse().parseDouble(
					list.get(position).get("val"))));
		}

		/**
		 * item Listener
		 * 
		 * @param listener
		 */
		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}

		class MyOnClickListener implements View.OnClickListener {
			private ArrayList<Map<String, Object>> list;
			private int position;

			public MyOnClickListener(ArrayList<Map<String, Object>> list,
					int position) {
				this.list = list;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// Taps are dropped while no listener is registered.
				if (listener != null) {
					listener.itemClick(v, list, position);
				}
			}
		}

		class ViewHolder {
			private View view_top, view_selected;
			private TextView tv_title, tv_price_ok, tv_price;
			private RelativeLayout rl_all;
		}

		public void setData(ArrayList<Map<String, Object>> list,
				Map<String, Object> item) {
			// The selection is updated before the list reaches the base class, so any redraw
			// started there sees both.
			this.selectedMap = item;
			super.setData(list);
		}

	}
}
