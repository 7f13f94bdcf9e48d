/*
 * Shows a list of categories under a header that holds a banner and a search bar, with
 * pull-to-refresh. getData shows a progress dialog and requests the category list. When the list
 * arrives it fills the adapter and only then requests the banner images. handlerMessage treats
 * 32768 as the list result, 16384 as the banner result, and 39321 and 39320 as network and data
 * errors, and it dismisses the dialog after any message. Tapping a row opens CommodityListActivity
 * with that row's map.
 */
package com.talranix.fragment.details;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.contants.OnItemClickListener;
import com.talranix.fragmentactivity.CommodityListActivity;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.SearchActivity;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;
import com.talranix.widget.MyBannerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class SortFragment1 extends BaseFragment implements
		PullToRefreshLayout.OnRefreshListener, OnItemClickListener {

	//布局控件
	private PullToRefreshLayout refresh_view;
	private PullableListView content_view;
	//标记是否刷新
	private boolean isRefresh = false;
	//搜索
	private LinearLayout ll_search;
	private MyBannerView mbv_banner;
	private PlvDesignerAdapter mAdapter;
	
	/**
	 * Search is opened with request code 1, the same code as row clicks, so both share the
	 * fragment-2 switch in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_search:
			Intent intent = new Intent(getActivity(),
					SearchActivity.class);
			startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			break;
		}
	}
	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_sort);
		// 初始化存储解析数据的集合
		dataAll = new ArrayList<Map<String, Object>>();
		isFirst = true;
		// Created here so getData can show it; handlerMessage dismisses it after any message,
		// success or error.
		pd = new ProgressDialog(getActivity()); 
		pd.setMessage(getString(R.string.loading)); 
	}

	@Override
	protected void initView(View rootview) {
		refresh_view = (PullToRefreshLayout) rootview.findViewById(R.id.refresh_view);
		content_view = (PullableListView) rootview.findViewById(R.id.content_view);
		// The banner and search header is inflated and added before setAdapter, which ListView on
		// older Android versions requires.
		View view = getLayoutInflater(savedInstanceState).inflate(
				R.layout.layout_mall, null);
		mbv_banner = (MyBannerView) view.findViewById(R.id.mbv_banner);
		ll_search = (LinearLayout) view.findViewById(R.id.ll_search);
		content_view.addHeaderView(view);
		// dataAll is still the empty list created in init, so the adapter starts with no rows.
		setAdapter(dataAll);
	}

	@Override
	protected void setViewData() {
		// Load-more is turned off; onLoadMore does nothing.
		content_view.setLoadMore(false);
		ViewGroup.LayoutParams lp = mbv_banner.getLayoutParams();
		// The banner is three fifths of the screen width using integer division: 1080 gives 1080/5
		// = 216, times 3 = 648.
		lp.height = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth() / 5 * 3;
		mbv_banner.setLayoutParams(lp);
		int wh = utils.dp2px(getContext(), 7f);
		mbv_banner
				.setIndexSide(wh, wh)
				.setIndexBackgroundColor(Color.TRANSPARENT)
				.setTitleVisibility(View.GONE)
				.setIndexImageResource(R.drawable.xiaodiandian_true,
						R.drawable.xiaodiandian_false)
				.setIndexGravity(Gravity.CENTER);
		// The banner stays hidden until a banner response arrives with at least one item.
		mbv_banner.setVisibility(View.GONE);
	}

	@Override
	protected void initEvent() {
		refresh_view.setOnRefreshListener(this);
		ll_search.setOnClickListener(this);
	}

	protected ArrayList<Map<String, Object>> dataAll;

	private ProgressDialog pd;

	@Override
	protected void getData() {
		// Only the first load shows the dialog; a pull-to-refresh calls getNetworkData directly
		// without it.
		pd.show();
		getNetworkData();
	}

	@Override
	public void onResume() {
		super.onResume();
		mbv_banner.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mbv_banner.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mbv_banner.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns early when the views were never built, so the host is not switched to another
		// fragment.
		if(content_view == null){
			return;
		}
		if(requestCode == 1 && resultCode == 2){
			((MainActivity)getActivity()).startFragment(2);
		}
	};

	/**
	 * 请求网络获取数据
	 */
	private void getNetworkData() {
		String word = "";
		try {
			// UTF-8 is always supported, so the empty catch never runs in practice; the encoded
			// term is appended directly to the AppType value.
			word = URLEncoder.encode("水果分类", "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=ccls_byPrtNm"
				+ word;
		startRunnable(new GetDataRunnable(getActivity()
				.getApplicationContext(), url, handler,
				32768, 39321,
				39320));
	}

	/**
	 * Requested only after a category list has arrived, so the banner always loads second.
	 */
	public void getImage(){
		String word = "";
		try {
			word = URLEncoder.encode("商城", "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=adi_byAppNm" + word;
		startRunnable(new GetDataRunnable(getContext(), url, handler, 16384,
				39321, 39320));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 16384:
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(
					mapXML, "item");
			// The banner is shown only when at least one item came back; an empty result hides it
			// again.
			if (itemList.size() > 0) {
				mbv_banner.setVisibility(View.VISIBLE);
			} else {
				mbv_banner.setVisibility(View.GONE);
			}
			mbv_banner.setData(itemList, "imgCN",
					getChildFragmentManager());
			break;
		case 32768:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			// Each result replaces dataAll rather than appending to it; an empty list shows the
			// no_more_data toast and clears the rows.
			dataAll = Resolve.getInstance().getList(map, "item");
			if (dataAll.size() == 0) {
				utils.showToast(getContext(), getString(R.string.no_more_data));
			}
			setAdapter(dataAll);
			// refreshFinish gets 0 after a successful refresh and 1 after a failed one.
			if(isRefresh) {
				isRefresh = false;
				refresh_view.refreshFinish(0);
			}
			// The banner request is repeated after every successful list load, including
			// refreshes.
			getImage();
			break;
		case 39320:
			utils.showToast(getActivity(), getString(R.string.data_exception_zh));
			if(isRefresh) {
				// On a failed refresh the rows are cleared; on a failed first load the existing
				// rows stay.
				dataAll.clear();
				setAdapter(dataAll);
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			break;
		case 39321:
			utils.showToast(getActivity(), getString(R.string.network_exception));
			if(isRefresh) {
				dataAll.clear();
				setAdapter(dataAll);
				isRefresh = false;
				refresh_view.refreshFinish(1);
			}
			break;
		default:
			break;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}
	
	public void clearAll(){
	}
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// The flag tells handlerMessage to call refreshFinish and reset the flag when the response
		// arrives.
		isRefresh = true;
		getNetworkData();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
	}
	
	@Override
	public void itemClick(View v, ArrayList<Map<String, Object>> list,
			int position) {
		switch (v.getId()) {
		case R.id.ll_click:
			Intent intent = new Intent(getActivity(),
					CommodityListActivity.class);
			intent.putExtra("item",
					(Serializable) list.get(position));
			startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			break;
		}
	}
	
	/**
	 * The first call creates the adapter (or reuses the one made earlier) and attaches it; later
	 * calls only swap in the new list through setData.
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		if (content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(list, getActivity(),
								imageLoader, options);
				mAdapter.setOnItemClickListener(this);
			}else{
				mAdapter.setData(list);
			}
			content_view.setAdapter(mAdapter);
		} else {
			mAdapter.setData(list);
		}
	}
	class PlvDesignerAdapter extends MyBaseAdapter {
		private OnItemClickListener l;
		
		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context,
				ImageLoader imageLoader, DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and keep their views in a tag holder; recycled rows reuse
			// that holder.
			if(layout == null){
				layout = inflater.inflate(R.layout.item_sort, null);
				holder = new ViewHolder();
				holder.iv_photo = (ImageView) layout.findViewById(R.id.iv_photo);
				holder.tv_title = (TextView) layout.findViewById(R.id.tv_title);
				holder.ll_click = (LinearLayout) layout.findViewById(R.id.ll_click);
				layout.setTag(holder);
			}else{
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}
		
		private void initView(int position, ViewHolder holder) {
			ViewGroup.LayoutParams lp = holder.iv_photo.getLayoutParams();
			holder.iv_photo.setLayoutParams(lp);
			
			// Image paths are relative and are prefixed with the server address resource.
			String imgurl = context.getString(R.string.ip)+getParse().isNull(list.get(position).get("img"));
			imageLoader.displayImage(imgurl, holder.iv_photo,
					options, animateFirstListener);

			holder.tv_title.setText(getParse().isNull(list.get(position).get("title")));

			// A new listener is bound on every call, so a recycled row always reports its current
			// position, not the one it was first built for.
			holder.ll_click.setOnClickListener(new MyOnClickListener(position));
		}
		
		public void setOnItemClickListener(OnItemClickListener l) {
			this.l = l;
		}
		
		class MyOnClickListener implements View.OnClickListener{
			private int position;
			public MyOnClickListener(int position) {
				this.position = position;
			}
			@Override
			public void onClick(View v) {
				// Clicks are ignored until setOnItemClickListener has been called; setAdapter does
				// this right after creating the adapter.
				if (l != null) {
					l.itemClick(v, list, position);
				}
			}
		}
		class ViewHolder{
			ImageView iv_photo;
			TextView tv_title;
			LinearLayout ll_click;
		}
	}
}
