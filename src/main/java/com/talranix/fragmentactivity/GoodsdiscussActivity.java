/*
 * Lists the products in one of the user's orders so each can be reviewed. getData asks the
 * DataListCenter endpoint for the first page of the user's records. handlerMessage picks the entry
 * whose "sid" matches the "sid" extra, parses its "text" field into rows and merges them into
 * mArrayList. PlvDesignerAdapter shows each row's picture ("p"), name ("n") and amount ("m"). Its
 * comment button opens ImmediatediscussActivity with the row's "i" value. A progress dialog covers
 * the time from the request until any reply message.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

/**
 * 评论商家界面
 * 
 */
public class GoodsdiscussActivity extends MyBaseFragmentActivity {
	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;
	private PlvDesignerAdapter mAdapter;
	private ListView lv_content_view;
	/**
	 * Rows shown in the list. It is reset to empty in setViewData and merged into on each
	 * successful reply.
	 */
	protected ArrayList<Map<String, Object>> mArrayList;
	private String URL;
	/**
	 * Order sid taken from the intent; only the returned entry with this sid is shown.
	 */
	private String OSID;
	private Map<String, Object> user;// 用户
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			// This class does not override finish, so the back transition is applied here.
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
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
		switch (msg.what) {
		case 0x8000:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(
					map, "item");
			// A null or empty "item" list only shows a toast; the current rows are kept.
			if (itemList == null || itemList.size() == 0) {
				utils.showToast(getApplicationContext(), "没有更多数据了");
			} else {
				for (int i = 0; i < itemList.size(); i++) {
					if (itemList.get(i).get("sid").equals(OSID)) {
						ArrayList<Map<String, Object>> orderlist = getParse()
								.parseList(itemList.get(i).get("text"));
						if (mArrayList == null) {
							mArrayList = new ArrayList<Map<String, Object>>();
						}
						// removeAll before addAll moves rows that are already present to the end
						// instead of duplicating them. Example: current [A, B] and new [B, C]
						// become [A, B, C].
						mArrayList.removeAll(orderlist);
						mArrayList.addAll(orderlist);
						// The adapter is attached once; later replies only push the merged list
						// through setData.
						if (lv_content_view.getAdapter() == null) {
							if (mAdapter == null) {
								mAdapter = new PlvDesignerAdapter(mArrayList,
										getApplicationContext(), imageLoader,
										options);
							} else {
								mAdapter.setData(mArrayList);
							}
							lv_content_view.setAdapter(mAdapter);
						} else {
							mAdapter.setData(mArrayList);
						}
					}
				}
			}

			break;
		case 0x9998:
			utils.showToast(getApplicationContext(), "数据异常，数据获取失败。");
			break;
		case 0x9999:
			utils.showToast(getApplicationContext(), "网络异常，数据获取失败。");
			break;
		}
		// Any reply, including an error, removes the progress dialog.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_goodsdiscuss);
		// Supplies the user's "sid" that shoporder puts into the request URL.
		user = getParse().parseMap(((MyApplication) getApplication()).getUser_2()) ;
		pd = new ProgressDialog(this);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		if (mAdapter != null) {
			lv_content_view.setAdapter(mAdapter);
		}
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
		mArrayList = new ArrayList<Map<String, Object>>();
		// OSID is read here, so it is set before any reply is matched against it.
		OSID = getIntent().getStringExtra("sid");
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		lv_content_view = (ListView) findViewById(R.id.lv_content_view);
	}

	@Override
	protected void getData() {
		shoporder();
	}

	private void shoporder() {
		// Dismissing first lets the message be replaced and the dialog shown again cleanly if a
		// load is already showing.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		pd.setMessage("正在加载数据，请稍后...");
		pd.show();
		// The first page of the user's shopping orders (pay way 0).
		URL = String.format("AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=recharge_byKHID%s_byPayWay%d",
				1, getParse().isNull(user.get("sid")), 0);
		// 0x8000 is the success id, 0x9999 the network-failure id and 0x9998 the bad-data id,
		// matching the toasts in handlerMessage.
		startRunnable(new GetDataRunnable(getApplicationContext(), URL,
				handler, 0x8000, 0x9999, 0x9998));
	}

	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_goodsdiscuss, null);
				holder = new ViewHolder();
				holder.iv_photo = (ImageView) layout.findViewById(R.id.iv_photo);
				holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);
				holder.tv_amount = (TextView) layout.findViewById(R.id.tv_amount);
				holder.tv_comment = (TextView) layout.findViewById(R.id.tv_comment);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}

		private void initView(final int position, ViewHolder holder) {
			ViewGroup.LayoutParams lp = holder.iv_photo.getLayoutParams();
			holder.iv_photo.setLayoutParams(lp);
			// The row's relative "p" path is appended to the R.string.ip prefix to form the image
			// URL.
			String imgurl = context.getString(R.string.ip) + getParse().isNull(list.get(position).get("p"));
			imageLoader.displayImage(imgurl, holder.iv_photo, options, animateFirstListener);
			holder.tv_name.setText(getParse().isNull(list.get(position).get("n")));
			holder.tv_amount.setText(getParse().isNull(list.get(position).get("m"))+"份");
			holder.tv_comment.setClickable(true);
			// A new listener is attached on every bind, capturing this position, so a recycled row
			// opens the review for the row it now shows.
			holder.tv_comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getApplicationContext(), ImmediatediscussActivity.class);
					String id = getParse().isNull(list.get(position).get("i"));
					intent.putExtra("id", id);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});
		}

		class ViewHolder {
			ImageView iv_photo;
			TextView tv_name;
			TextView tv_amount;
			TextView tv_comment;
		}
	}
}
