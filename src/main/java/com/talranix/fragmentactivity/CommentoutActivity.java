/*
 * Shows the comments tied to the "sid" of the user map held by the application, in one plain list
 * with no paging or refresh. init parses that user map, and getData sends a single request through
 * GetDataRunnable. handlerMessage merges the returned rows into mArrayList and binds the list to
 * the inner adapter. Each row shows a name from "commname", a date, the text and an optional
 * photo.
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
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class CommentoutActivity extends MyBaseFragmentActivity {

	private String URL;

	protected ArrayList<Map<String, Object>> mArrayList;
	private PlvDesignerAdapter mAdapter;

	private LinearLayout ll_return;
	private ListView lv_content_view;
	private ProgressDialog pd;
	private View view_status_bar;
	private View view_navigation_bar;

	/**
	 * Parsed in init from the application's stored user; goodcomment reads its "sid", so init must
	 * run before getData.
	 */
	private Map<String, Object> user;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			// The exit animation is applied here, after finish, because this activity does not
			// override finish.
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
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
		switch (msg.what) {
		case 39321:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;
		case 39320:
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			break;
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "item");

			// A missing or empty result leaves the current rows alone; break only leaves the
			// switch, so the dialog is still dismissed below.
			if (itemList == null || itemList.size() == 0) {
				break;
			}

			if (mArrayList == null) {
				mArrayList = new ArrayList<Map<String, Object>>();
			}

			// removeAll drops rows equal to incoming ones (Map.equals compares keys and values),
			// and addAll then appends the new copies. A repeated fetch therefore does not
			// duplicate rows, while rows missing from the new result are kept and the incoming
			// ones end up at the end.
			mArrayList.removeAll(itemList);
			mArrayList.addAll(itemList);

			// Created and attached on the first non-empty result; later results only swap the data
			// in.
			if (lv_content_view.getAdapter() == null) {
				if (mAdapter == null) {
					mAdapter = new PlvDesignerAdapter(mArrayList,
							getApplicationContext(), imageLoader, options);
				} else {
					mAdapter.setData(mArrayList);
				}
				lv_content_view.setAdapter(mAdapter);
			} else {
				mAdapter.setData(mArrayList);
			}

			break;
		}
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_commentout);
		user = getParse().parseMap(
				((MyApplication) getApplication()).getUser_2());
		pd = new ProgressDialog(getApplicationContext());
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		// Created here so the merge in handlerMessage has a list before the first response; the
		// null check there covers the same case.
		mArrayList = new ArrayList<Map<String, Object>>();
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		lv_content_view = (ListView) findViewById(R.id.lv_content_view);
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
		ll_return.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		goodcomment();
	}

	/**
	 * 获取评论数据
	 */
	private void goodcomment() {
		// The sid is joined directly after the AppType value, with nothing added between them.
		URL = "AMAPI/DataListCenter.aspx?AppType=cgms_byUseID"
				+ user.get("sid");
		startRunnable(new GetDataRunnable(getApplicationContext(), URL,
				handler, 32768,
				39321,
				39320));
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
			// Rows are recycled through the convertView argument; the ViewHolder kept as the tag
			// saves the lookups on reuse.
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_commentout, null);
				holder = new ViewHolder();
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
			String url = getParse().isNull(list.get(position).get("img"));
			// Visibility is set in both branches so a recycled row never keeps the photo of the
			// row it showed before.
			if (url.equals("")) {
				holder.iv_photo.setVisibility(View.GONE);
			} else {
				holder.iv_photo.setVisibility(View.VISIBLE);
				imageLoader.displayImage(context.getString(R.string.ip) + url,
						holder.iv_photo, options, animateFirstListener);
			}
			holder.tv_name.setText(getParse().isNull(list.get(position).get(
					"commname")));
			holder.tv_time.setText(getParse().isNull(list.get(position).get(
					"CreateDate")));
			holder.tv_content.setText(getParse().isNull(
					list.get(position).get("content")));
		}

		class ViewHolder {
			TextView tv_name;
			TextView tv_time;
			ImageView iv_photo;
			TextView tv_content;
		}
	}
}
