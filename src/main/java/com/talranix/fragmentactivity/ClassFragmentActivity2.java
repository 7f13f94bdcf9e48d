/*
 * Shows a horizontal strip of first-level columns above a pull-to-refresh list of second-level
 * entries, for the map passed in the "item" extra. getData shows the progress dialog and calls
 * getClassList, which either fetches the columns (when "cmd" is "cate") or goes straight to the
 * second-level fetch. The column response then chains into getLastList for the checked column.
 * Both requests run through GetDataRunnable and come back to handlerMessage under their what
 * codes, where the adapters are filled. The strip's click listener is detached while a request
 * runs and reattached by every branch that ends one, so only one column switch runs at a time.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.talranix.adapter.ClassAdapter2;
import com.talranix.adapter.ClassLastAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;
import com.talranix.widget.HorizontalListView;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.Map;

public class ClassFragmentActivity2 extends MyBaseFragmentActivity implements
		PullToRefreshLayout.OnRefreshListener {

	private MyTitleBar mtb_title;
	private LinearLayout ll_parent;
	private HorizontalListView hlv_content;
	private PullToRefreshLayout refresh_view;
	private PullableListView content_view;

	private ArrayList<Map<String, Object>> classList;
	private ArrayList<Map<String, Object>> lastList;

	private ClassAdapter2 mClassAdapter2;
	private ClassLastAdapter mClassLastAdapter;

	private ProgressDialog pd;

	/**
	 * Index of the column currently marked with "isCheck"; the click listener clears this entry
	 * before marking the new one.
	 */
	private int oldPosition;
	/**
	 * Set only by onRefresh, so the branch that ends the request knows to finish the pull-down
	 * animation and reset the flag.
	 */
	private boolean isRefresh = false;
	/**
	 * Map from the launching intent's "item" extra; setViewData and getClassList read its "title",
	 * "cmd" and "id" without a null check, so the extra must be present.
	 */
	private Map<String, Object> item;
	private MyOnItemClickListener mMyOnItemClickListener;
	private View view_status_bar;
	private View view_navigation_bar;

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
		switch (msg.what) {
		// One of the failure codes handed to GetDataRunnable. The refresh ends with 1 rather than
		// the 0 used on success, and the listener detached by onRefresh or a click is restored so
		// the strip stays usable.
		case 39321:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			if (hlv_content.getOnItemClickListener() == null) {
				hlv_content.setOnItemClickListener(mMyOnItemClickListener);
			}
			break;
		// Same recovery as the branch above; only the toast text differs.
		case 39320:
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			if (hlv_content.getOnItemClickListener() == null) {
				hlv_content.setOnItemClickListener(mMyOnItemClickListener);
			}
			break;
		case 16384:
			// With three columns, for example, oldPosition becomes 0, the first entry gets
			// "isCheck" true, and getLastList is called with that entry's id.
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			classList = Resolve.getInstance().getList(mapXML, "item");
			if (classList.size() > 0) {
				oldPosition = 0;
				classList.get(0).put("isCheck", true);
				// The columns get the new list now, so a click after a failed second-level request
				// unchecks the column oldPosition names.
				setClassAdapter(classList);
				getLastList(getParse().isNull(classList.get(0).get("id")));
				// Returning instead of breaking skips the dismissal at the end, so the progress
				// dialog stays up until the chained second-level response arrives.
				return;
			} else {
				// With no columns, the second-level list is fetched by the item's own id, and the
				// strip is hidden once that response arrives.
				getLastList(getParse().isNull(item.get("id")));
				return;
			}
		case 16385:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> lastMapXML = (Map<String, Map<String, Object>>) msg.obj;
			lastList = Resolve.getInstance().getList(lastMapXML, "item");
			// When "cmd" was not "cate", classList is still the empty list from init, so the strip
			// is gone and only the second-level list shows.
			if (classList.size() > 0) {
				ll_parent.setVisibility(View.VISIBLE);
			} else {
				ll_parent.setVisibility(View.GONE);
			}
			if (lastList.size() <= 0) {
				utils.showToast(getApplicationContext(),
						getString(R.string.no_more_data));
			}
			setClassAdapter(classList);
			setLastAdapter(lastList);
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(0);
			}
			if (hlv_content.getOnItemClickListener() == null) {
				hlv_content.setOnItemClickListener(mMyOnItemClickListener);
			}
			break;
		}
		// The column branch never gets here, because both of its paths return.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_class2);
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
		classList = new ArrayList<Map<String, Object>>();
		lastList = new ArrayList<Map<String, Object>>();
		pd = new ProgressDialog(ClassFragmentActivity2.this);
		pd.setMessage(getString(R.string.loading));
		mMyOnItemClickListener = new MyOnItemClickListener();
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		ll_parent = (LinearLayout) findViewById(R.id.ll_parent);
		hlv_content = (HorizontalListView) findViewById(R.id.hlv_content);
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
		// Pull-up loading is turned off; only pull-down refresh reaches this activity, and
		// onLoadMore does nothing.
		content_view.setLoadMore(false);
		mtb_title.setText(getParse().isNull(item.get("title")));
	}

	@Override
	protected void initEvent() {
		refresh_view.setOnRefreshListener(this);
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		hlv_content.setOnItemClickListener(mMyOnItemClickListener);
	}

	@Override
	protected void getData() {
		pd.show();
		getClassList();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh = true;
		// Strip clicks are blocked until a response branch puts the listener back, so a column
		// switch cannot overlap the refresh.
		hlv_content.setOnItemClickListener(null);
		getClassList();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * 获取栏目一级数据
	 */
	private void getClassList() {
		// Both branches end in a second-level request, so a refresh finishes in the 16385 branch
		// or in an error branch.
		if ("cate".equals(getParse().isNull(item.get("cmd")))) {
			String URL = String.format(
					"AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=ccls_byComId%s",
					getParse().isNull(item.get("id")));
			startRunnable(new GetDataRunnable(getApplicationContext(), URL,
					handler, 16384,
					39321,
					39320));
		} else {
			getLastList(getParse().isNull(item.get("id")));
		}
	}

	/**
	 * 获取栏目二级数据
	 */
	private void getLastList(String id) {
		String URL = String.format(
				"AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=ccls_byComId%s", id);
		startRunnable(new GetDataRunnable(getApplicationContext(), URL, handler,
				16385,
				39321,
				39320));
	}

	/**
	 * 设置一级栏目Adapter
	 */
	private void setClassAdapter(ArrayList<Map<String, Object>> list) {
		// The adapter is created and attached only once; every later call just hands it the new
		// list.
		if (hlv_content.getAdapter() == null) {
			if (mClassAdapter2 == null) {
				mClassAdapter2 = new ClassAdapter2(list,
						getApplicationContext());
			} else {
				mClassAdapter2.setData(list);
			}
			hlv_content.setAdapter(mClassAdapter2);
		} else {
			mClassAdapter2.setData(list);
		}
	}

	/**
	 * 设置二级栏目Adapter
	 */
	private void setLastAdapter(ArrayList<Map<String, Object>> list) {
		if (content_view.getAdapter() == null) {
			if (mClassLastAdapter == null) {
				mClassLastAdapter = new ClassLastAdapter(list,
						getApplicationContext());
			} else {
				mClassLastAdapter.setData(list);
			}
			content_view.setAdapter(mClassLastAdapter);
		} else {
			mClassLastAdapter.setData(list);
		}
	}

	/**
	 * Switches the checked column. With oldPosition 0 and a click on position 2, entry 0 gets
	 * "isCheck" false and entry 2 gets true. oldPosition becomes 2, and the second-level list for
	 * entry 2's id is requested.
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ArrayList<Map<String, Object>> list = ((ClassAdapter2) parent
					.getAdapter()).getData();
			list.get(oldPosition).put("isCheck", false);
			list.get(position).put("isCheck", true);
			oldPosition = position;
			setClassAdapter(list);
			getLastList(getParse().isNull(list.get(position).get("id")));
			// The listener removes itself after starting the request; the success or error branch
			// in handlerMessage reattaches it.
			hlv_content.setOnItemClickListener(null);
		}
	}
}
