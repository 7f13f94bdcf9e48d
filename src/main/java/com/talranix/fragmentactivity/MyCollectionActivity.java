/*
 * Shows the signed-in user's collected items in a grid and keeps it in step with the server.
 * getNetworkData starts a GetDataRunnable whose reply comes back through handlerMessage as one of
 * three codes. A success replaces dataAll and pushes it into the adapter through setAdapter.
 * Pull-to-refresh and a returning detail screen both call getNetworkData again, and a delete posts
 * to the server while removing the item from the list at once. isRefresh ties each reply to a
 * pending pull-to-refresh so refresh_view is told when it can stop.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.talranix.adapter.CommodityListAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableGridView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyCollectionActivity extends MyBaseFragmentActivity implements OnItemClickListener,
		PullToRefreshLayout.OnRefreshListener {
	private LinearLayout			ll_return;
	private View					view_status_bar;
	private View					view_navigation_bar;
	private PullToRefreshLayout		refresh_view;
	private PullableGridView		content_view;

	private ProgressDialog			pd;
	private int						width;
	private CommodityListAdapter	mAdapter;
	protected ArrayList<Map<String, Object>>	dataAll			= new ArrayList<Map<String,Object>>();
	/**
	 * True only between onRefresh and the next reply, so refreshFinish is sent once per refresh,
	 * with 0 on success and 1 on either failure.
	 */
	private boolean					isRefresh		= false;			// 是否刷新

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
		switch (msg.what) {
		// The whole list is replaced, not appended. An empty reply shows a toast and still reaches
		// setAdapter, which clears the grid.
		case 32768:// 数据返回成功
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			dataAll = Resolve.getInstance().getList(mapXML, "item");
			if (dataAll.size() <= 0) {
				utils.showToast(getApplicationContext(), getString(R.string.no_more_data));
			}
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(0);
			}
			setAdapter(dataAll);
			break;
		case 39320:// 数据异常
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			break;
		case 39321:// 网络连接异常
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			break;
		}
		// Runs after every case. A pull-to-refresh never shows pd, so the isShowing check avoids
		// dismissing a dialog that is not up.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycollection);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		// Screen width in pixels; setAdapter passes it to the adapter less 53 dp.
		width = getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		content_view = (PullableGridView) findViewById(R.id.content_view);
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
		// Load-more is turned off, matching the empty onLoadMore; each request fetches page 1
		// afresh.
		content_view.setLoadMore(false);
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
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void itemClick(View view, ArrayList<Map<String, Object>> array, int position) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.iv_image:
			intent = new Intent(getApplicationContext(), CommodityDetailsActivity.class);
			intent.putExtra("item", (Serializable) array.get(position));
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.iv_del:
			Map<String, String> map = new HashMap<String, String>();
			map.put("cmd", "delt");
			// The server delete is sent with no handler, so its reply is not observed. The item is
			// removed from the local list at once and the grid is redrawn.
			map.put("sid", getParse().isNull(array.get(position).get("bdsid")));
			startRunnable(new PostDataRunnable("CAPool/UpdUABinder.aspx", map, null, -1, -1));
			array.remove(position);
			setAdapter(array);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the detail screen started from itemClick. A RESULT_OK carrying
		// isCollection true triggers a reload. Result code 2 is passed on to this activity's
		// caller and closes this screen too.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				boolean isCollection = data.getBooleanExtra("isCollection", false);
				if (content_view != null && isCollection) {
					pd.show();
					getNetworkData();
				}
			} else if (resultCode == 2) {
				setResult(resultCode);
				finish();
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh = true;
		getNetworkData();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {}

	private void getNetworkData() {
		// The user's sid is appended directly to the AppType value; for example, sid 42 gives
		// AppType=bdlb_byUseType42.
		String url = String.format("AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=bdlb_byUseType%s",getParse().isNull(((MyApplication)getApplication()).getUser_2().get("sid")));
		startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 32768, 39321, 39320));
	}

	/**
	 * 设置适配器
	 */
	private void setAdapter(ArrayList<Map<String, Object>> array) {
		// The adapter is built once, with the full list and this activity as item listener; later
		// calls only hand it new data. The inner else covers an adapter that exists but is not yet
		// attached to the grid.
		if (content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new CommodityListAdapter(array, getApplicationContext(),
						imageLoader, options, width - utils.dp2px(getApplicationContext(), 53.0F),true);
				mAdapter.setOnItemClickListener(this);
			} else {
				mAdapter.setData(array);
			}
			content_view.setAdapter(mAdapter);
		} else {
			mAdapter.setData(array);
		}
	}

}
