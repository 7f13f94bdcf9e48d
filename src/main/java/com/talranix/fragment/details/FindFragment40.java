/*
 * Shows a paged, pull-to-refresh list of entries loaded from the server, 16 per page. getData,
 * onRefresh and onLoadMore all go through getDataThread, which starts a GetDataRunnable for the
 * next page. Its reply comes back as a Message to handlerMessage, which merges the items into
 * dataAll and pushes them to PlvDesignerAdapter through setAdapter. The page counter pos and the
 * two gesture flags are shared between the triggers and the handler, so each request must be
 * answered by exactly one message before the next one starts. Tapping a row opens
 * WikidetailActivity with that row's "xml", "pubtime" and whole map.
 */
package com.talranix.fragment.details;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.fragmentactivity.WikidetailActivity;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * 百科
 */
public class FindFragment40 extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {

	private PullableListView content_view;
	private PullToRefreshLayout refresh_view;
	private PlvDesignerAdapter mAdapter;
	protected ArrayList<Map<String, Object>> dataAll = new ArrayList<Map<String, Object>>();
	private ProgressDialog pd;
	/**
	 * Last page number requested. getDataThread pre-increments it, and every empty or failed reply
	 * decrements it back, so a retry asks for the same page again.
	 */
	private int pos = 0;
	/**
	 * Set by the pull gestures and cleared in handlerMessage, which uses them to decide whether to
	 * replace the list and which finish call to send. The first getData sets neither flag, so its
	 * result is simply appended.
	 */
	private boolean isRefresh = false;
	private boolean isLoadMore = false;

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void init() {

		setLayoutRes(R.layout.fragment_findwikipedia);

		pd = new ProgressDialog(getActivity());
		pd.setMessage(getString(R.string.loading));

		isFirst = true;

	}

	@Override
	protected void initView(View rootview) {

		content_view = (PullableListView) rootview.findViewById(R.id.content_view);
		refresh_view = (PullToRefreshLayout) rootview.findViewById(R.id.refresh_view);

	}

	@Override
	protected void setViewData() {

	}

	@Override
	protected void initEvent() {

		refresh_view.setOnRefreshListener(this);

		content_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter holds dataAll, so position indexes straight into the loaded rows.
				ArrayList<Map<String, Object>> list = ((PlvDesignerAdapter) parent.getAdapter()).getData();
				Intent intent = new Intent(FindFragment40.this.getContext(),
						WikidetailActivity.class);
				String url = FindFragment40.this.getParse().isNull(
						list.get(position).get("xml"));
				String time = FindFragment40.this.getParse().isNull(
						list.get(position).get("pubtime"));
				intent.putExtra("url", url);
				intent.putExtra("time", time);
				// The cast only succeeds if the concrete map is Serializable, which Intent extras
				// need.
				intent.putExtra("item", (Serializable) list.get(position));
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
		});

	}

	@Override
	protected void getData() {

		// The dialog is dismissed at the end of handlerMessage, whatever the reply code.
		pd.show();

		getDataThread();

	}

	private void getDataThread() {
		// Pre-increment: with pos 0 this asks for pos=1, and a later load-more asks for pos=2.
		String url = String.format("AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=ency_", Integer.valueOf(++pos));
		// The three numbers are the msg.what codes that handlerMessage switches on.
		startRunnable(new GetDataRunnable(getActivity()
				.getApplicationContext(), url, handler,
				32768, 39321, 39320));
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh = true;
		// Resetting to 0 makes getDataThread request page 1 again.
		pos = 0;
		getDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isLoadMore = true;
		getDataThread();
	}

	@Override
	protected void handlerMessage(Message msg) {
		// 32768: success, 39320: data exception, 39321: network exception
		switch (msg.what) {
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "item");
			// The clear happens only on success, so on refresh the old rows stay visible until new
			// ones arrive.
			if (isRefresh)
				dataAll.clear();
			if (itemList.size() > 0)
				dataAll.addAll(itemList);
			else {
				utils.showToast(getActivity().getApplicationContext(),
						getString(R.string.no_more_data));
				// Empty page: roll the counter back. For example, pos 3 comes back empty and
				// becomes 2, so the next load-more requests page 3 again.
				pos--;
			}

			setAdapter(dataAll);

			if (isRefresh) {
				// An argument of 0 reports success to the pull layout; the error branches pass 1.
				refresh_view.refreshFinish(0);
				isRefresh = false;
			}
			if (isLoadMore) {
				refresh_view.loadmoreFinish(0);
				isLoadMore = false;
			}
			break;
		case 39320:
			utils.showToast(getActivity().getApplicationContext(),
					getString(R.string.data_exception_zh));
			// On failure the page is rolled back. A failed refresh also empties the list, while a
			// failed load-more keeps the rows already shown.
			pos--;
			if (isRefresh) {
				isRefresh = false;
				dataAll.clear();
				setAdapter(dataAll);
				refresh_view.refreshFinish(1);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh_view.loadmoreFinish(1);
			}
			break;

		case 39321:
			utils.showToast(getActivity().getApplicationContext(),
					getString(R.string.network_exception));
			pos--;
			if (isRefresh) {
				isRefresh = false;
				dataAll.clear();
				setAdapter(dataAll);
				refresh_view.refreshFinish(1);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh_view.loadmoreFinish(1);
			}
			break;
		}

		// Also runs after pull-triggered requests, which never showed the dialog, hence the
		// isShowing check.
		if (pd.isShowing())
			pd.dismiss();
	}

	/**
	 * The adapter is built once and reused. If the list view has no adapter yet, it is attached;
	 * otherwise it is only handed the list again through setData.
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		if (content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(list,
						getActivity().getApplicationContext(), imageLoader,
						options);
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
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			ViewHolder holder = null;
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_wikipedia, null);

				holder = new ViewHolder();
				holder.iv_photo = (ImageView) layout
						.findViewById(R.id.iv_photo);
				holder.name = (TextView) layout.findViewById(R.id.tv_name);
				holder.time = (TextView) layout.findViewById(R.id.tv_time);
				holder.content = (TextView) layout.findViewById(R.id.tv_content);
				holder.ll_all = (LinearLayout) layout.findViewById(R.id.ll_all);

				layout.setTag(holder);

			} else {
				holder = (ViewHolder) layout.getTag();
			}

			initView(position, holder);

			return layout;
		}

		private void initView(int position, ViewHolder holder) {

			// The photo's layout params are read and set back unchanged.
			ViewGroup.LayoutParams lp = holder.iv_photo.getLayoutParams();
			holder.iv_photo.setLayoutParams(lp);

			// The img value is a path relative to the server address. A null value becomes whatever
			// isNull returns.
			String imgurl = context.getString(R.string.ip)
					+ getParse().isNull(list.get(position).get("img"));
			imageLoader.displayImage(imgurl, holder.iv_photo, options,
					animateFirstListener);
			holder.name.setText(getParse().isNull(list.get(position)
					.get("title")));
			// Converts "pubtime" from the yyyy/MM/dd HH:mm:ss pattern into a zero-padded
			// year-month-day hour:minute string.
			holder.time.setText(utils.parseTime("yyyy/MM/dd HH:mm:ss",
					getParse().isNull(list.get(position).get("pubtime")),
					"%d-%02d-%02d %02d:%02d"));
			holder.content.setText(getParse().isNull(list.get(position)
					.get("intg")));
		}

		class ViewHolder {
			ImageView iv_photo;
			TextView name;
			TextView time;
			TextView content;
			LinearLayout ll_all;
		}
	}

}
