/*
 * Builds the home screen: a pull-to-refresh list whose header holds a collapsing banner, a
 * three-column category grid and two recovery entry buttons, under a title bar whose background
 * fades in as the list scrolls. Loading runs as a chain of three requests. getClassData names 4097
 * as its success code, and the 4097 branch of handlerMessage fills and sizes the grid, then calls
 * dataimg. dataimg uses 4098, whose branch fills the list and calls getImage, which uses 16384 for
 * the banner. Pull-down sets isRefresh and restarts the chain; the flag is cleared and the refresh
 * layout closed either in the list branch or in an error branch. A local broadcast receiver,
 * registered in init and removed in onDestroy, rebuilds the top-right popup menu whenever login
 * state changes.
 */
package com.talranix.fragment.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.adapter.MainClassAdapter;
import com.talranix.base.BaseFragment;
import com.talranix.contants.OnItemClickListener;
import com.talranix.fragmentactivity.CitychooseActivity;
import com.talranix.fragmentactivity.ClassFragmentActivity2;
import com.talranix.fragmentactivity.CommodityDetailsActivity;
import com.talranix.fragmentactivity.CserviceActivity;
import com.talranix.fragmentactivity.GetMoneyFragmentActivity;
import com.talranix.fragmentactivity.LoginActivity;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.RecoveryFragmentActivity;
import com.talranix.fragmentactivity.SearchActivity;
import com.talranix.fragmentactivity.SettingActivity;
import com.talranix.guojiajia.R;
import com.talranix.main.adapter.MainAdapter;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.spiner.demo.widget.AbstractSpinerAdapter;
import com.talranix.spiner.demo.widget.SpinerPopWindow;
import com.talranix.utils.Resolve;
import com.talranix.widget.MyBannerView;
import com.zxing.activity.CaptureActivity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, popup-selection, refresh and adapter item listener, so each of those
 * callbacks lands in a method below.
 */
public class MainFragment0 extends BaseFragment implements View.OnClickListener,
		AbstractSpinerAdapter.IOnItemSelectListener, PullToRefreshLayout.OnRefreshListener, OnItemClickListener {
	/** 主页图片轮播控件父类布局*/
	private LinearLayout ll_banner_parent;
	/** 主页图片轮播控件*/
	private MyBannerView mbv_banner;
	/** 地区选择布局*/
	private LinearLayout ll_city;
	/** 更多布局*/
	private LinearLayout ll_more;
	/** 搜索布局*/
	private LinearLayout ll_search;
	/** 列表控件*/
	private PullableListView content_view;
	/** 下拉刷新控件*/
	private PullToRefreshLayout refresh_view;
	/** 广告列表数据源*/
	private ArrayList<Map<String, Object>> contentList =new ArrayList<Map<String,Object>>();
	/** 主页适配器*/
	private MainAdapter mMainAdapter;
	/** 屏幕宽*/
	private int width;
	/** 是否是下拉刷新*/
	private boolean isRefresh = false;
	/** 标题布局*/
	private RelativeLayout rl_title;
	/** 标题背景，随列表滚动改变透明度*/
	private View view_bg;
	/** 图片父类布局宽高*/
	private int itemWidth,itemHeight,bannerHeight;
	/** 周期回收部分 */
	private TextView  tv_cycle_recovery,tv_instant_recovery;
	/** 下拉菜单项*/
	private List<String> nameList;
	/** 下拉菜单*/
	private SpinerPopWindow mSpinerPopWindow;

	/**
	 * Category grid inside the list header; handlerMessage computes its height from the row count
	 * instead of leaving it to the grid.
	 */
	private GridView gv_content;
	/**
	 * Created once in setClassAdapter and reused; later category lists go through setData.
	 */
	private MainClassAdapter mMainClassAdapter;

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_main);
		isFirst = true;
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

		// Splits the width into three cells after taking out the divider, plus one pixel; for
		// width 1080 and a divider of 3px, (1080-3)/3+1 = 360.
		itemWidth = (width - utils.dp2px(getContext(), 1))/3+1;//1dp为间隔线
		// Cells are four fifths as high as they are wide, so a 360 cell is 288 high;
		// handlerMessage multiplies this by the row count.
		itemHeight = (int) (itemWidth/5f*4);

		// Both login and logout actions lead to setupViews; the receiver is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter("huanBaoJia.user.logout.ok");
		filter.addAction("huanBaoJia.user.login.ok");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
	}

	@Override
	protected void initView(View view) {
		// 下拉刷新控件
		refresh_view = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
		// 内容主体View
		content_view = (PullableListView) view.findViewById(R.id.content_view);
		/** 地区选择布局*/
		ll_city = (LinearLayout)view.findViewById(R.id.ll_city);	
		/** 更多布局*/
		ll_more = (LinearLayout)view.findViewById(R.id.ll_more);
		/** 搜索布局*/
		ll_search = (LinearLayout)view.findViewById(R.id.ll_search);
		/** 标题布局*/
		rl_title = (RelativeLayout) view.findViewById(R.id.rl_title);
		view_bg = view.findViewById(R.id.view_bg);

		//给listview添加头部
		LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
		// Inflated without a parent, so the header is attached only by addHeaderView below.
		View head = inflater.inflate(R.layout.layout_main_head, null);
		ll_banner_parent = (LinearLayout) head.findViewById(R.id.ll_banner_parent);
		mbv_banner = (MyBannerView) head.findViewById(R.id.mbv_banner);
		gv_content = (GridView) head.findViewById(R.id.gv_content);
		tv_cycle_recovery = (TextView) head.findViewById(R.id.tv_cycle_recovery);
		tv_instant_recovery = (TextView) head.findViewById(R.id.tv_instant_recovery);

		// The header becomes the first row, which onScroll relies on when it reads getChildAt(0)
		// while firstVisibleItem is 0.
		content_view.addHeaderView(head);

		// Attaches the adapter with the still-empty list so the header shows before any data is
		// loaded.
		setAdapter(contentList);
	}

	@Override
	protected void initEvent() {
		ll_more.setOnClickListener(this);
		ll_search.setOnClickListener(this);
		ll_city.setOnClickListener(this);
		refresh_view.setOnRefreshListener(this);
		tv_cycle_recovery.setOnClickListener(this);
		tv_instant_recovery.setOnClickListener(this);
		// Hides the title bar while the list is pulled down and restores it otherwise.
		refresh_view.setOnPullDownListener(new PullToRefreshLayout.OnPullDownListener() {
			
			public void isPullDown(boolean isPullDown) {
				if(isPullDown){
					rl_title.setVisibility(View.GONE);
				}else{
					rl_title.setVisibility(View.VISIBLE);
				}
			}
		});
		
		content_view.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Once the header has scrolled out of view, the title background is fully opaque.
				if(firstVisibleItem>0){
					view_bg.setAlpha( 1);
				}else{
					if(content_view.getChildCount()>0){
						// 轮播图随滚动收缩，标题背景逐渐显示
						ViewGroup.LayoutParams params = mbv_banner.getLayoutParams();
						int oldHeight = params.height;
						// max is the header's measured height and dy how far it has scrolled up;
						// for bannerHeight 648, max 1200 and dy 300, the banner shrinks to 348 and
						// alpha becomes 0.25.
						int max = content_view.getChildAt(0).getMeasuredHeight();
						int dy = Math.abs(content_view.getChildAt(0).getTop());
						// Past the whole header the banner collapses to zero; at rest it returns
						// to its full height.
						if(dy>max){
							params.height = 0;
							view_bg.setAlpha(1);
						}else if(dy<=0){
							params.height = bannerHeight;
							view_bg.setAlpha(0);
						}else{
							int height = bannerHeight - dy;
							// Clamped at zero because dy can exceed bannerHeight while still
							// within max.
							params.height = height > 0 ? height : 0;
							float alpha = (float)dy/max;
							view_bg.setAlpha(alpha);
						}
						// Only a new height asks for a layout: onScroll runs inside the list's own layout.
						if (params.height != oldHeight)
							mbv_banner.setLayoutParams(params);
					}
				}
			}
		});
		
		
		gv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
													@Override
													public void onItemClick(
															AdapterView<?> parent,
															View view,
															int position, long id) {
														// Takes the tapped category from the grid's own
														// adapter and passes the whole map to the category
														// screen, so the map must be Serializable.
														ArrayList<Map<String, Object>> data = ((MainClassAdapter)parent.getAdapter()).getData();
														Intent intent = new Intent(getContext(), ClassFragmentActivity2.class);
														intent.putExtra("item", (Serializable)data.get(position));
														startActivity(intent);
														getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
													}
												});
	}
	
	@Override
	protected void setViewData() {
		// Load-more is switched off, matching the empty onLoadMore.
		content_view.setLoadMore(false);
		
		ViewGroup.LayoutParams params = ll_banner_parent.getLayoutParams();
		// The banner area is three fifths of the screen width, divided as integers first: 1080
		// gives 216*3 = 648.
		params.height = ((getActivity().getWindowManager().getDefaultDisplay().getWidth()/5))*3;
		ll_banner_parent.setLayoutParams(params);
		
		// bannerHeight is the full height that onScroll shrinks from and restores to, so it is
		// fixed here before any scrolling.
		bannerHeight = params.height;
		ViewGroup.LayoutParams params2 = mbv_banner.getLayoutParams();
		params2.height = bannerHeight;
		mbv_banner.setLayoutParams(params2);
		
		int wh = utils.dp2px(getContext(), 7);
		mbv_banner
				.setIndexSide(wh, wh)
				.setIndexBackgroundColor(Color.TRANSPARENT)
				.setTitleVisibility(View.GONE)
				.setIndexImageResource(R.drawable.xiaodiandian_true,
						R.drawable.xiaodiandian_false)
				.setIndexGravity( Gravity.CENTER)
				.setAutoSetChildHeight(true);
		// Stays hidden until the 16384 branch brings at least one image.
		mbv_banner.setVisibility(View.GONE);
		// 右上角布局
		setupViews();
	}

	@Override
	protected void getData() {
		// Starts the request chain with the category data.
		getClassData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Forwards the fragment's resume, pause and destroy to the banner view.
		mbv_banner.onResume();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		mbv_banner.onPause();
	}
	@Override
	public void onDestroy() {
		mbv_banner.onDestroy();
		// Pairs with the registration in init.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the commodity detail screen opened from itemClick; result code 2 from it
		// switches MainActivity to fragment 2.
		if(content_view!=null&&requestCode==1&&resultCode==2){
			((MainActivity)getActivity()).startFragment(2);
		}
		// Request 0 is the scanner opened from the popup menu; its result string is forwarded to
		// GetMoneyFragmentActivity.
		if (requestCode == 0 && data != null && data.hasExtra("result")) {
			startActivity(new Intent(getActivity(), GetMoneyFragmentActivity.class).putExtra("result", data.getStringExtra("result")));
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		Map<String, Map<String, Object>> map = null;
			switch (msg.what) {
			case 4098:
				map = (Map<String, Map<String, Object>>) msg.obj;
				// Replaces contentList with the parsed list rather than refilling the old one, and
				// hands the new list to setAdapter.
				contentList = Resolve.getInstance().getList(map, "item");
				// 加载并且刷新
				setAdapter(contentList);
				// A pull-to-refresh ends with success state 0 here, since this branch follows the
				// category branch in the chain.
				if(isRefresh){
					isRefresh = false;
					refresh_view.refreshFinish(0);
				}
				// Last link of the chain: requests the banner images.
				getImage();//顶部轮播图片
				break;
			case 16384:
				map = (Map<String, Map<String, Object>>) msg.obj;
				ArrayList<Map<String, Object>> urls = Resolve.getInstance().getList(
						map, "item");
				// Null or empty banner data hides the banner; setData is still called with it.
				if(urls!=null&&urls.size()>0){
					mbv_banner.setVisibility(View.VISIBLE);
				}else{
					mbv_banner.setVisibility(View.GONE);
				}
				mbv_banner.setData(urls, "imgCN", getChildFragmentManager());
				break;
			case 39321:
				// Shows a toast for the failure; during a refresh it also empties the list and
				// closes the refresh layout with failure state 1.
				utils.showToast(getActivity().getApplicationContext(), "网络连接异常");
				if(isRefresh){
					contentList.clear();
					setAdapter(contentList);
					isRefresh = false;
					refresh_view.refreshFinish(1);
				}
				break;
			case 39320:
				// Same handling as the branch above, with its own toast text.
				utils.showToast(getActivity().getApplicationContext(), "数据解析异常");
				if(isRefresh){
					contentList.clear();
					setAdapter(contentList);
					isRefresh = false;
					refresh_view.refreshFinish(1);
				}
				break;
						case 4097:
							map = (Map<String, Map<String, Object>>) msg.obj;
							ArrayList<Map<String, Object>> classList = Resolve.getInstance().getList(map, "item");
							setClassAdapter(classList);
							
							// 每行3个，计算行数
							int n;
							// Rounds the item count up to whole rows of three: 7 items give 3
							// rows, 6 give 2.
							if(classList.size()%3>0){
								n = classList.size()/3 + 1;
							}else{
								n = classList.size()/3;
							}
							
							ViewGroup.LayoutParams params = gv_content.getLayoutParams();
							// Adds a 0.5dp divider between rows; with no items, n is 0 and the
							// divider term goes negative, which the next line clamps to 0.
							params.height = itemHeight*n + utils.dp2px(getContext(), 0.5f)*(n-1);
							params.height = params.height >= 0 ? params.height : 0;
							gv_content.setLayoutParams(params);
							// The list request starts only after the categories are handled.
							dataimg();
							break;
			default:
				break;
		}

	}

	 
	  /**
	   * Listens for the login and logout actions registered in init.
	   */
	  private BroadcastReceiver mReceiver = new BroadcastReceiver(){


			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				// Both actions rebuild the menu from the string array that matches the new login
				// state.
				if("huanBaoJia.user.login.ok".equals(action)){
					setupViews();
				}
				if("huanBaoJia.user.logout.ok".equals(action)){
					setupViews();
				}
				
			}
		  
	  };
	@Override
	public void onItemClick1(int pos) {
		setHero(pos);
		// Item 0 opens settings when logged in, otherwise the login screen.
		if(pos == 0){
			Intent intent;
			if(isLogin()){
				intent = new Intent(getContext(), SettingActivity.class);
			}else{
				intent = new Intent(getActivity(), LoginActivity.class);
			}
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}else if(pos == 1){
			Intent intent = new Intent(getActivity(), CserviceActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);					
		}else if(pos == 2){
			// Scanning needs login; its result comes back in onActivityResult under request code
			// 0.
			if(isLogin()){	
				Intent intent = new Intent(getActivity(), CaptureActivity.class);
				startActivityForResult(intent, 0);
			}else{
				startLoginActivity(0);	
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Set before the request so handlerMessage knows to close the refresh layout.
		isRefresh = true;
		// 下拉刷新操作
		//获取分类数据
		getClassData();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
	}
	/**
	 * item项点击事件都走该方法
	 */
	@SuppressWarnings("unchecked")
	public void itemClick(View v, ArrayList<Map<String, Object>> list,
			int position) {
		// Only taps on the item image act.
		switch (v.getId()) {
		case R.id.iv_item:
			Map<String, Object> item = list.get(position);
			// The path is split on &; the first part becomes the id and the third the sid, so
			// a&b&c gives id a and sid c, while fewer than three parts shows the no-details toast.
			String path = getParse().isNull(contentList.get(position).get("path"));
			String[] paths = path.split("&");
			if(paths!=null&&paths.length>=3){
				Intent intent = new Intent(getContext(), CommodityDetailsActivity.class);
				String id = paths[0];
				String sid = paths[2];
				// Builds the data file path from the id and copies imgCN and titleCN into img and
				// title.
				String xml = "/xml/commodity/" + id + "/index.xml";
				item.put("id", id);
				item.put("sid", sid);
				item.put("xml", xml);
				item.put("img", item.get("imgCN"));
				item.put("title", item.get("titleCN"));
				// The tapped map itself is modified before it is sent, so the added keys stay in
				// the list's data.
				intent.putExtra("item", (Serializable) item);
				// Request 1 lets onActivityResult react to result code 2.
				startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				utils.showToast(getActivity(), "抱歉，该商品没有详情哟");
			}
			break;
		default:
			break;
		}
	}
	
	private void setClassAdapter(ArrayList<Map<String, Object>> list) {
		// Creates the grid adapter at most once; later calls only swap its data.
		if(gv_content.getAdapter()==null){
			if(mMainClassAdapter==null){
				mMainClassAdapter = new MainClassAdapter(list, getContext(), imageLoader, options,itemWidth,itemHeight);
			}else{
				mMainClassAdapter.setData(list);
			}
			gv_content.setAdapter(mMainClassAdapter);
		}else{
			mMainClassAdapter.setData(list);
		}
	}

	/**
	 * 设置适配器
	 * 
	 * @param list
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		// Same pattern for the list; the item click listener is set only when the adapter is
		// created and points back to this fragment.
		if (content_view.getAdapter() == null) {
			if(mMainAdapter==null){
				mMainAdapter = new MainAdapter(list, getActivity().getApplicationContext(),
						imageLoader, options, width);
				mMainAdapter.setOnItemClickListener(this);
			}else{
				mMainAdapter.setData(list);
			}
			content_view.setAdapter(mMainAdapter);
		} else {
			mMainAdapter.setData(list);
		}
	}
	/**
	 * 获取分类数据
	 */
	private void getClassData() {
		// The format puts 383 directly after ccls_byComId, and 4097 is passed as the success code
		// with 39321 and 39320 as the error codes.
		String url = String.format("AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=ccls_byComId%s",
				"383");
		startRunnable(new GetDataRunnable(getContext(), url, handler, 4097, 39321, 39320));
	}
	/**
	 * 获取图片数据
	 */
	private void dataimg() {
		String word = "";
		try {
			// The Chinese keyword is URL-encoded as UTF-8 before it is appended; if encoding
			// throws, word stays empty.
			word = URLEncoder.encode("首页推广", "utf-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		String url = "AMAPI/DataListCenter.aspx?AppType=adi_byAppNm" + word;
		// Success code 4098 selects the list branch of handlerMessage.
		startRunnable(new GetDataRunnable(getContext(), url, handler, 4098, 39321, 39320));
	}
	/**
	 * 获取图片轮播数据
	 */
	public void getImage() {
		String word = "";
		try {
			word = URLEncoder.encode("首页导航", "utf-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=adi_byAppNm" + word;
		// Success code 16384 selects the banner branch.
		startRunnable(new GetDataRunnable(getContext(), url, handler, 16384, 39321, 39320));
	}
	/**
	 * Rebuilds the popup menu in place: nameList is cleared and refilled, and the same
	 * SpinerPopWindow is reused, so repeated login changes create no new window.
	 */
	private void setupViews() {
		String[] names;
		// Logged-in and logged-out users get different menu arrays.
		if(isLogin()){
		   names = getResources().getStringArray(R.array.list_name1);
		}else{
		   names = getResources().getStringArray(R.array.list_name);
		}
		if(nameList == null){
			nameList = new ArrayList<String>();
		}else{
			nameList.clear();
		}
		for (int i = 0; i < names.length; i++) {
			nameList.add(names[i]);
		}
		if (mSpinerPopWindow == null) {
			mSpinerPopWindow = new SpinerPopWindow(getActivity());
		}
		// Refreshes the data with selection 0 and keeps this fragment as the item listener.
		mSpinerPopWindow.refreshData(nameList, 0);
		mSpinerPopWindow.setItemListener(this);

	}

	private void setHero(int pos) {
		if ((pos >= 0) && (pos < nameList.size())) {
			String value = nameList.get(pos);
		}
	}

	/**
	 * 显示下拉列表选择 OR 隐藏
	 */
	private void showSpinWindow() {
		Log.e("", "showSpinWindow");
		// The popup is twice as wide as the more button and drops below it; it is created by
		// setupViews, which setViewData calls.
		int popWidth=ll_more.getWidth();
		popWidth=popWidth*2;
		mSpinerPopWindow.setWidth(popWidth);
		mSpinerPopWindow.showAsDropDown(ll_more);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_search:
			Intent intent=new Intent(getActivity(),SearchActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.ll_city:
			intent = new Intent(getActivity(), CitychooseActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.ll_more:
			showSpinWindow();
			break;

		case R.id.tv_cycle_recovery:
			// Both recovery entries open the same screen, told apart only by the title extra;
			// without login they call startLoginActivity(0).
			if(isLogin()){
				// 周期回收入口
				intent = new Intent(getContext(), RecoveryFragmentActivity.class);
				intent.putExtra("title", "周期回收");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				startLoginActivity(0);
			}
			break;
		case R.id.tv_instant_recovery:
			if(isLogin()){
				// 立即回收入口
				intent = new Intent(getContext(), RecoveryFragmentActivity.class);
				intent.putExtra("title", "立即回收");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				startLoginActivity(0);
			}
			break;
		default:
			break;
		}
	}
}
