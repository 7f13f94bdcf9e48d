/*
 * Lists comments for the id passed in the intent, sixteen per page, with pull-down refresh and
 * pull-up load-more. goodcomment builds the page request from pos, which it pre-increments, and
 * appends ID. handlerMessage either appends the returned page to dataAll or, on a refresh,
 * replaces dataAll with it. pos is the shared page counter: onRefresh resets it, each request
 * raises it, and each failed or empty response lowers it again. The inner adapter draws each row
 * with a rounded avatar, an optional photo, a name, a date and the text.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Map;

public class CommentActivity extends MyBaseFragmentActivity implements
		PullToRefreshLayout.OnRefreshListener {

	/**
	 * Every row loaded so far, in page order; cleared only when a refresh response arrives, so a
	 * failed refresh leaves the old rows on screen.
	 */
	protected ArrayList<Map<String, Object>> dataAll = new ArrayList<Map<String, Object>>();
	private LinearLayout ll_return;
	private PullToRefreshLayout refresh_view;
	private PullableListView content_view;
	private ProgressDialog pd;
	private View view_status_bar;
	private View view_navigation_bar;
	private PlvDesignerAdapter mAdapter;
	/**
	 * Number of the last page requested; it starts at 0, so the first goodcomment asks for pos=1.
	 */
	private int pos = 0;
	/**
	 * Set by onRefresh and onLoadMore so the response branch knows which animation to finish and
	 * whether to clear dataAll; every branch resets them.
	 */
	private boolean isRefresh = false;
	private boolean isLoadMore = false;

	private String ID;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		}
	}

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
		case 39321:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			// The page was not received, so pos is rolled back and the next load-more retries the
			// same page. A failed refresh keeps the old rows, so pos goes back to the pages they
			// fill (16 a page).
			pos = isRefresh ? (dataAll.size() + 15) / 16 : pos - 1;
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh_view.loadmoreFinish(1);
			}
			break;
		case 39320:
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			// Same rollback as the branch above. A refresh failing with 20 rows shown gives (20 +
			// 15) / 16 = 2, so the next load-more asks for page 3.
			pos = isRefresh ? (dataAll.size() + 15) / 16 : pos - 1;
			if (isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh_view.loadmoreFinish(1);
			}
			break;
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "item");
			// The list is cleared only after the refresh page has arrived, so it never goes blank
			// while the request is running.
			if (isRefresh) {
				dataAll.clear();
			}
			if (itemList.size() > 0) {
				dataAll.addAll(itemList);
			} else {
				// An empty page undoes the increment. After pages 1 and 2 a load-more asks for
				// page 3 with pos at 3; pos drops back to 2, and the next pull-up retries page 3.
				pos--;
				utils.showToast(getApplicationContext(),
						getString(R.string.no_more_data));
			}
			// The list is rebound on every response, even an empty page, so the list view stays in
			// step with dataAll after a refresh that returned nothing.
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
		}
		// Runs after every branch, whatever the what code.
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_goodscomment);
		pd = new ProgressDialog(getApplicationContext());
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
		// goodcomment appends ID to the URL, so it must be read before getData sends the first
		// request.
		ID = getIntent().getStringExtra("id");
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		refresh_view.setOnRefreshListener(this);
	}

	@Override
	protected void getData() {
		goodcomment();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh = true;
		// Reset before goodcomment pre-increments it, so a refresh always asks for page 1.
		pos = 0;
		goodcomment();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isLoadMore = true;
		goodcomment();
	}

	/**
	 * 获取评论数据
	 */
	private void goodcomment() {
		// With pos at 2, this sends pos=3&psize=16 and leaves pos at 3; ID is joined directly
		// after the AppType value.
		String URL = String.format("AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=cgms_byAppID",
				++pos)
				+ ID;
		startRunnable(new GetDataRunnable(getApplicationContext(), URL,
				handler, 32768,
				39321,
				39320));
	}

	/**
	 * 设置评论列表Adapter
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		// The adapter is built and attached once; later responses only hand it dataAll again.
		if (content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(list,
						getApplicationContext(), imageLoader, options);
			} else {
				mAdapter.setData(list);
			}
			content_view.setAdapter(mAdapter);
		} else {
			mAdapter.setData(list);
		}
	}

	class PlvDesignerAdapter extends MyBaseAdapter {

		/**
		 * Avatar options: a rounded displayer with a 20 dp radius, and the round head image shown
		 * while loading, for an empty URI and on failure.
		 */
		protected DisplayImageOptions optionsR = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.round_head_img)
				.showImageForEmptyUri(R.drawable.round_head_img)
				.showImageOnFail(R.drawable.round_head_img)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(
						getApplicationContext(), 20.0F))).build();

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_goodscomment, null);
				holder = new ViewHolder();
				holder.iv_head = (ImageView) layout.findViewById(R.id.iv_head);
				holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);
				holder.tv_time = (TextView) layout.findViewById(R.id.tv_time);
				holder.iv_photo = (ImageView) layout
						.findViewById(R.id.iv_photo);
				holder.tv_content = (TextView) layout
						.findViewById(R.id.tv_content);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}

		private void initView(int position, ViewHolder holder) {
			// Image URLs are built by putting the "ip" string resource in front of the stored
			// path.
			imageLoader.displayImage(
					context.getString(R.string.ip)
							+ getParse().isNull(list.get(position).get("icon")),
					holder.iv_head, optionsR);

			String url = getParse().isNull(list.get(position).get("img"));
			// Visibility is set in both branches, because a recycled row may still carry the state
			// of the row it showed before.
			if (url.equals("")) {
				holder.iv_photo.setVisibility(View.GONE);
			} else {
				holder.iv_photo.setVisibility(View.VISIBLE);
				imageLoader.displayImage(context.getString(R.string.ip) + url,
						holder.iv_photo, options, animateFirstListener);
			}
			holder.tv_name.setText(getParse().isNull(list.get(position).get(
					"name")));
			holder.tv_time.setText(getParse().isNull(list.get(position).get(
					"CreateDate")));
			holder.tv_content.setText(getParse().isNull(
					list.get(position).get("content")));
		}

		class ViewHolder {
			ImageView iv_head;
			TextView tv_name;
			TextView tv_time;
			ImageView iv_photo;
			TextView tv_content;
		}
	}
}
