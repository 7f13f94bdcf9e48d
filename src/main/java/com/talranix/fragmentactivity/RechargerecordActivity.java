/*
 * Shows the user's recharge history as a paged list that supports pull-to-refresh and load-more.
 * getData shows the progress dialog and loads the first page. getNetworkData pre-increments pos
 * and requests 16 rows for the user's sid. handlerMessage either replaces dataAll (on refresh) or
 * appends to it, then hands it to the adapter. An empty page or an error rolls pos back so the
 * next load-more asks for the same page again. The refresh and load-more flags tell handlerMessage
 * which pull indicator to finish, using 0 for success and 1 for failure.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class RechargerecordActivity  extends MyBaseFragmentActivity implements 
	PullToRefreshLayout.OnRefreshListener {

	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;

	private PullToRefreshLayout refresh_view;
	private PullableListView content_view;
	private PlvDesignerAdapter mAdapter;

	private ProgressDialog pd;

	/**
	 * All pages loaded so far; the adapter is always given this same list.
	 */
	private ArrayList<Map<String, Object>> dataAll = new ArrayList<Map<String, Object>>();// 所有的数据
	/**
	 * The last page number requested; it becomes 1 on the first request because getNetworkData
	 * pre-increments it.
	 */
	private int pos = 0;
	/**
	 * Set by onRefresh so that the next result replaces the list rather than being appended.
	 */
	private boolean isRefresh = false;
	/**
	 * Set by onLoadMore so that handlerMessage finishes the load-more indicator.
	 */
	private boolean isLoadMore = false;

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
		case 32768:// 数据获取成功
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "item");
			
			if (isRefresh) {
				// The old rows are dropped only once the refresh reply arrives, so they stay
				// visible while it loads.
				dataAll.clear();
			}
			
			if (itemList.size() > 0) {
				dataAll.addAll(itemList);
			}else{
				// Rolls back the page with no rows: if page 3 comes back empty, pos returns to 2
				// and the next load-more asks for page 3 again.
				pos--;
				utils.showToast(getApplicationContext(), getString(R.string.no_more_data));
			}
			setAdapter(dataAll);
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(0);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh_view.loadmoreFinish(0);
			}
			break;
		case 39320:// 数据异常
		case 39321:// 网络异常
			utils.showToast(getApplicationContext(), getString(msg.what == 39320 ? R.string.data_exception_zh : R.string.network_exception));
			// A failed page is rolled back too, so it is requested again next time.
			pos--;
			if (isRefresh) {
				isRefresh = false;
				// A failed refresh empties the list instead of keeping the old rows.
				dataAll.clear();
				setAdapter(dataAll);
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

		// The dialog is shown only by getData, but it is checked for every message.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rechargerecord);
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
		refresh_view.setOnRefreshListener(this);
		ll_return.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		pd.show();
		getNetworkData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Reset to 0 because getNetworkData pre-increments, so a refresh always fetches page 1.
		pos = 0;
		isRefresh = true;
		getNetworkData();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isLoadMore = true;
		getNetworkData();
	}
	
	/**
	 * 获取网络数据
	 */
	private void getNetworkData() {
		// Each call moves to the next page, 16 rows per page; the user's sid is appended directly
		// to the AppType value.
		String url = String.format("AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=rechargelog_byCltSid%s",
				++pos,
				getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
		// The what codes are handled in handlerMessage: 32768 for rows, 39320 for a data error,
		// 39321 for a network error.
		startRunnable(new GetDataRunnable(getApplicationContext(), url, handler,
				32768, 39321, 39320));
	}
	
	/**
	 * Builds the adapter once and attaches it to the list on the first call; every later call only
	 * swaps in the data.
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		if (content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(list, getApplicationContext(),
						imageLoader, options);
			} else {
				mAdapter.setData(list);
			}
			content_view.setAdapter(mAdapter);
		} else {
			mAdapter.setData(list);
		}
	}
	
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_rechargeorder,
						null);
				holder = new ViewHolder();
				holder.tv_orderno = (TextView) layout.findViewById(R.id.tv_orderno);
				holder.tv_time = (TextView) layout.findViewById(R.id.tv_time);
				holder.tv_paystyle = (TextView) layout.findViewById(R.id.tv_paystyle);
				holder.tv_paystate = (TextView) layout.findViewById(R.id.tv_paystate);
				holder.tv_content = (TextView) layout.findViewById(R.id.tv_content);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			
			initView(position, holder);
			return layout;
		}
		
		private void initView(int position, ViewHolder holder){
			holder.tv_orderno.setText(getParse().isNull(list.get(position).get("odid")));
			// The server date is read with the pattern "yyyy/MM/dd HH:mm:ss" and shown as
			// year-month-day hour:minute.
			String date = utils.parseTime("yyyy/MM/dd HH:mm:ss", getParse().isNull(list.get(position).get("CreateDate")), "%d-%02d-%02d %02d:%02d");
			holder.tv_time.setText(date);
			holder.tv_paystyle.setText(getParse().isNull(list.get(position).get("rechtype")));
			// Only a state of 1 counts as success and is shown in green; any other value is shown
			// in red as a failure.
			if (getParse().parseInt(list.get(position).get("state")) == 1) {
				holder.tv_paystate.setText("成功");
				holder.tv_paystate.setTextColor(RechargerecordActivity.this.getResources().getColor(R.color.green1));
			}else{
				holder.tv_paystate.setText("失败");
				holder.tv_paystate.setTextColor(RechargerecordActivity.this.getResources().getColor(R.color.red));
			}
			// The summary reuses the formatted date and shows the money with two decimals.
			String content = String.format("您在 %s 充值了 %.2f 元！", date, getParse().parseDouble(list.get(position).get("money")));
			holder.tv_content.setText(content);
		}
		
		class ViewHolder {
			TextView tv_orderno;
			TextView tv_time;
			TextView tv_paystyle;
			TextView tv_paystate;
			TextView tv_content;
		}
		
	}
}
