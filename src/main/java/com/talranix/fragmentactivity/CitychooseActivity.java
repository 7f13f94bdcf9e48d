/*
 * Lets the user pick a city and returns it to the calling activity as a result. Area data arrives
 * through the application's configuration callback. If the AreaLib item's cached city list and
 * hot-city list can both be read, they are used as they are; otherwise they are fetched, parsed
 * and pinyin-sorted on a worker thread, saved to that cache, and sent to the activity's handler as
 * message 32768. The handler fills the list adapter and up to twenty hot-city labels in a list
 * header, which also shows the result of a one-shot AMap location request. A tap on a list row, a
 * hot city or the located city ends with an "area" map and isSelect true, while the back key and
 * the return button leave without an area.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.talranix.adapter.CityAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnClickListenerDialog;
import com.talranix.contants.OnGetConfigure;
import com.talranix.contants.OnItemClickListener;
import com.talranix.dialog.ShowBuilderDialog;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.sidebar.PinYin;
import com.talranix.sidebar.PinyinComparator;
import com.talranix.sidebar.SideBar;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * 城市选择
 * 
 */
public class CitychooseActivity extends MyBaseFragmentActivity implements OnGetConfigure,OnClickListenerDialog,OnItemClickListener,AMapLocationListener{

	/**
	 * Created lazily by locationStart and then reused; stopLocation destroys it and clears the
	 * field, so a later locationStart builds a new one.
	 */
	private AMapLocationClient mLocationClient;
	/**
	 * Built on the first locationStart and applied to the client again on every start.
	 */
	public AMapLocationClientOption mLocationOption = null;
	private LinearLayout ll_return;
	private ListView lv_city;
	private TextView tv_letter_dialog;
	private SideBar sidebar;
	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_hot;
	private RelativeLayout rl_location_city;
	private TextView tv_location_city;
	private TextView tv_city1;
	private TextView tv_city2;
	private TextView tv_city3;
	private TextView tv_city4;
	private TextView tv_city5;
	private TextView tv_city6;
	private TextView tv_city7;
	private TextView tv_city8;
	private TextView tv_city9;
	private TextView tv_city10;
	private TextView tv_city11;
	private TextView tv_city12;
	private TextView tv_city13;
	private TextView tv_city14;
	private TextView tv_city15;
	private TextView tv_city16;
	private TextView tv_city17;
	private TextView tv_city18;
	private TextView tv_city19;
	private TextView tv_city20;
	private String[] cityArray;
	/**
	 * Comma-split hot-city names from message 32768; index i fills tv_city(i+1).
	 */
	private String[] hotArray;
	private PinyinComparator pc;
	private CityAdapter adapter;
	/**
	 * Sorted city list from the latest message 32768; query searches it and does nothing while it
	 * is null.
	 */
	private ArrayList<Map<String,Object>> dataList;
	private ProgressDialog pd;
	private ShowBuilderDialog dialog;
	/**
	 * Set from the AreaLib item's date by the onGetConfigure worker before any download starts.
	 * resolve later reads it on ResolveThread to name the same cache files that were probed, so
	 * the saved lists are found on the next visit.
	 */
	private String fileName;
	@Override
	public void onClick(View view) {
		// The return button finishes without calling setResult, so the caller gets RESULT_CANCELED
		// and no extras, unlike the back key in onKeyDown.
		switch (view.getId()) {
		
		case R.id.ll_return:{
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}break;
		case R.id.rl_location_city:{
			// onLocationChanged sets this tag to true once a city name was found and to false
			// after a failure, so a tap either selects the located city or starts a new one-shot
			// location.
			boolean located = getParse().parseBool(tv_location_city.getTag());
			if(located){
				query(this.tv_location_city);
			}else{
				locationStart();
			}
			
		}break;
		// Hot-city labels stay unclickable until message 32768 gives them a name, so these cases
		// only run for filled labels.
		case R.id.tv_city1:{
			query((TextView)view);
		}break;
		case R.id.tv_city2:{
			query((TextView)view);
		}break;
		case R.id.tv_city3:{
			query((TextView)view);
		}break;
		case R.id.tv_city4:{
			query((TextView)view);
		}break;
		case R.id.tv_city5:{
			query((TextView)view);
		}break;
		case R.id.tv_city6:{
			query((TextView)view);
		}break;
		case R.id.tv_city7:{
			query((TextView)view);
		}break;
		case R.id.tv_city8:{
			query((TextView)view);
		}break;
		case R.id.tv_city9:{
			query((TextView)view);
		}break;
		case R.id.tv_city10:{
			query((TextView)view);
		}break;
		case R.id.tv_city11:{
			query((TextView)view);
		}break;
		case R.id.tv_city12:{
			query((TextView)view);
		}break;
		case R.id.tv_city13:{
			query((TextView)view);
		}break;
		case R.id.tv_city14:{
			query((TextView)view);
		}break;
		case R.id.tv_city15:{
			query((TextView)view);
		}break;
		case R.id.tv_city16:{
			query((TextView)view);
		}break;
		case R.id.tv_city17:{
			query((TextView)view);
		}break;
		case R.id.tv_city18:{
			query((TextView)view);
		}break;
		case R.id.tv_city19:{
			query((TextView)view);
		}break;
		case R.id.tv_city20:{
			query((TextView)view);
		}break;
		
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
		// 16384 and 39320 are the success and failure codes given to GetDataRunnable in
		// onGetConfigure; 32768 comes from onGetConfigure or resolve and carries both lists in its
		// Bundle.
		switch (msg.what) {
		case 16384:{
			// Parsing and cache writing run on a separate thread so the handler is not blocked;
			// resolve reports back with message 32768.
			new ResolveThread(msg.obj).start();
		}break;
		case 32768:{
			Bundle data = msg.getData();
			dataList = (ArrayList<Map<String, Object>>) data.getSerializable("cityList");
			ArrayList<Map<String,Object>> hotList = (ArrayList<Map<String, Object>>) data.getSerializable("hotList");
			setAdapter(dataList);
			if(hotList!=null && hotList.size()>0){
				// Only the first hot-list entry is read, and its hotcitys value is a
				// comma-separated list of names.
				String hot = getParse().isNull(hotList.get(0).get("hotcitys"));
				if(!hot.equals("")){
					if(hot.contains(",")){
						hotArray = hot.split(",");
						// Labels are filled in order until the array runs out. With "A,B,C",
						// tv_city1 to tv_city3 get names and become clickable, then hotArray[3]
						// throws and the catch ends the assignments. The rest stay blank and
						// unclickable as initEvent left them, and names after the twentieth are
						// ignored.
						try{
							tv_city1.setText(hotArray[0]);
							tv_city1.setClickable(true);
							tv_city2.setText(hotArray[1]);
							tv_city2.setClickable(true);
							tv_city3.setText(hotArray[2]);
							tv_city3.setClickable(true);
							tv_city4.setText(hotArray[3]);
							tv_city4.setClickable(true);
							tv_city5.setText(hotArray[4]);
							tv_city5.setClickable(true);
							tv_city6.setText(hotArray[5]);
							tv_city6.setClickable(true);
							tv_city7.setText(hotArray[6]);
							tv_city7.setClickable(true);
							tv_city8.setText(hotArray[7]);
							tv_city8.setClickable(true);
							tv_city9.setText(hotArray[8]);
							tv_city9.setClickable(true);
							tv_city10.setText(hotArray[9]);
							tv_city10.setClickable(true);
							tv_city11.setText(hotArray[10]);
							tv_city11.setClickable(true);
							tv_city12.setText(hotArray[11]);
							tv_city12.setClickable(true);
							tv_city13.setText(hotArray[12]);
							tv_city13.setClickable(true);
							tv_city14.setText(hotArray[13]);
							tv_city14.setClickable(true);
							tv_city15.setText(hotArray[14]);
							tv_city15.setClickable(true);
							tv_city16.setText(hotArray[15]);
							tv_city16.setClickable(true);
							tv_city17.setText(hotArray[16]);
							tv_city17.setClickable(true);
							tv_city18.setText(hotArray[17]);
							tv_city18.setClickable(true);
							tv_city19.setText(hotArray[18]);
							tv_city19.setClickable(true);
							tv_city20.setText(hotArray[19]);
							tv_city20.setClickable(true);
						}catch(Exception ex){
						}
					}else{
						// A value without a comma is treated as a single hot city.
						tv_city1.setText(hot);
						tv_city1.setClickable(true);
					}
					
					ll_hot.setVisibility(View.VISIBLE);
				}else{
					ll_hot.setVisibility(View.GONE);
				}
			}else{
				ll_hot.setVisibility(View.GONE);
			}
			
		}break;
		case 39320:{
			// This activity is the dialog's listener (set in init), and its determine and cancel
			// callbacks do nothing here.
			dialog.showDialog(this, getString(R.string.data_exception_isretry_zh));
		}break;
		}
	}


	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_citychoose);
		dialog = new ShowBuilderDialog();
		dialog.setOnClickListener(this);
		pd = new ProgressDialog(this);
		pc = new PinyinComparator();
	}
	

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		lv_city = (ListView) findViewById(R.id.lv_city);
		tv_letter_dialog = (TextView) findViewById(R.id.tv_letter_dialog);
		sidebar = (SideBar) findViewById(R.id.sidebar);
		// The location row and the hot-city grid come from a separate layout added as the list
		// header, so ListView rows sit one position after the matching adapter positions.
		final View view = LayoutInflater.from(this).inflate(R.layout.item_location, null);
		rl_location_city = (RelativeLayout) view.findViewById(R.id.rl_location_city);
		tv_location_city = (TextView) view.findViewById(R.id.tv_location_city);
		ll_hot = (LinearLayout) view.findViewById(R.id.ll_hot);
		tv_city1 = (TextView) view.findViewById(R.id.tv_city1);
		tv_city2 = (TextView) view.findViewById(R.id.tv_city2);
		tv_city3 = (TextView) view.findViewById(R.id.tv_city3);
		tv_city4 = (TextView) view.findViewById(R.id.tv_city4);
		tv_city5 = (TextView) view.findViewById(R.id.tv_city5);
		tv_city6 = (TextView) view.findViewById(R.id.tv_city6);
		tv_city7 = (TextView) view.findViewById(R.id.tv_city7);
		tv_city8 = (TextView) view.findViewById(R.id.tv_city8);
		tv_city9 = (TextView) view.findViewById(R.id.tv_city9);
		tv_city10 = (TextView) view.findViewById(R.id.tv_city10);
		tv_city11 = (TextView) view.findViewById(R.id.tv_city11);
		tv_city12 = (TextView) view.findViewById(R.id.tv_city12);
		tv_city13 = (TextView) view.findViewById(R.id.tv_city13);
		tv_city14 = (TextView) view.findViewById(R.id.tv_city14);
		tv_city15 = (TextView) view.findViewById(R.id.tv_city15);
		tv_city16 = (TextView) view.findViewById(R.id.tv_city16);
		tv_city17 = (TextView) view.findViewById(R.id.tv_city17);
		tv_city18 = (TextView) view.findViewById(R.id.tv_city18);
		tv_city19 = (TextView) view.findViewById(R.id.tv_city19);
		tv_city20 = (TextView) view.findViewById(R.id.tv_city20);
		// The header is added here, before setAdapter attaches any adapter.
		lv_city.addHeaderView(view);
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
		// This toast shows every time the views are filled, whatever the data.
		utils.showToast(getApplicationContext(), "抱歉，暂无城市选择功能");
		sidebar.setTextView(tv_letter_dialog);
	}

	@Override
	protected void initEvent() {
		sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {

				if (adapter != null) {
					// The adapter's section position does not count the header, so one is added.
					// For example, adapter position 4 scrolls to list row 5, while -1 is passed
					// through unchanged.
					int position = adapter.getPositionForSection(s.charAt(0));
					lv_city.setSelection(position == -1 ? position : position + 1);
				}
			}
		});
		ll_return.setOnClickListener(this);
		rl_location_city.setOnClickListener(this);
		tv_city1.setOnClickListener(this);
		tv_city2.setOnClickListener(this);
		tv_city3.setOnClickListener(this);
		tv_city4.setOnClickListener(this);
		tv_city5.setOnClickListener(this);
		tv_city6.setOnClickListener(this);
		tv_city7.setOnClickListener(this);
		tv_city8.setOnClickListener(this);
		tv_city9.setOnClickListener(this);
		tv_city10.setOnClickListener(this);
		tv_city11.setOnClickListener(this);
		tv_city12.setOnClickListener(this);
		tv_city13.setOnClickListener(this);
		tv_city14.setOnClickListener(this);
		tv_city15.setOnClickListener(this);
		tv_city16.setOnClickListener(this);
		tv_city17.setOnClickListener(this);
		tv_city18.setOnClickListener(this);
		tv_city19.setOnClickListener(this);
		tv_city20.setOnClickListener(this);
		// All twenty labels start unclickable even though they have listeners; message 32768
		// enables only the labels it fills.
		tv_city1.setClickable(false);
		tv_city2.setClickable(false);
		tv_city3.setClickable(false);
		tv_city4.setClickable(false);
		tv_city5.setClickable(false);
		tv_city6.setClickable(false);
		tv_city7.setClickable(false);
		tv_city8.setClickable(false);
		tv_city9.setClickable(false);
		tv_city10.setClickable(false);
		tv_city11.setClickable(false);
		tv_city12.setClickable(false);
		tv_city13.setClickable(false);
		tv_city14.setClickable(false);
		tv_city15.setClickable(false);
		tv_city16.setClickable(false);
		tv_city17.setClickable(false);
		tv_city18.setClickable(false);
		tv_city19.setClickable(false);
		tv_city20.setClickable(false);
		
	}

	
	@Override
	protected void getData() {
		// Only the location request starts here; the city data is requested from onResume.
		locationStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication)getApplication()).getConfigure(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_OK with isSelect false, so the caller tells a cancel from a
		// selection by the extra, not by the result code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("isSelect", false);
			setResult(RESULT_OK, data);
			CitychooseActivity.this.finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onGetConfigure(final Map<String, Map<String, Object>> configure) {
		// The cache reads are file I/O, so the lookup runs on its own thread and reaches the UI
		// only through handler messages.
		new Thread(){
			public void run() {
				super.run();
				ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(configure, "item");
				for (int i = 0; i < itemList.size(); i++) {
					String title = getParse().isNull(itemList.get(i).get("title"));
					// Only the first item titled AreaLib is used; the break below ends the scan
					// after it.
					if(title.equals("AreaLib")){
						fileName = getParse().isNull(itemList.get(i).get("date"));
						ArrayList<Map<String,Object>> cityList = (ArrayList<Map<String, Object>>) SaveListObject.getInstance().openObject(utils.getCache(getApplicationContext(), "configure/AreaLib", fileName, true));
						ArrayList<Map<String,Object>> hotList = (ArrayList<Map<String, Object>>) SaveListObject.getInstance().openObject(utils.getCache(getApplicationContext(), "configure/AreaLib", fileName, false));
						// Both cached lists must load; if either one is missing, the whole set is
						// downloaded again from the item's text value.
						if(cityList!=null && hotList!=null){
							if(handler != null){
								Bundle data = new Bundle();
								data.putSerializable("cityList", cityList);
								data.putSerializable("hotList", hotList);
								Message msg = handler.obtainMessage();
								msg.what = 32768;
								msg.setData(data);
								handler.sendMessage(msg);
							}
						}else{
							// On success GetDataRunnable sends 16384, which handlerMessage turns
							// into a ResolveThread; on failure 39320 shows the retry dialog.
							startRunnable(new GetDataRunnable(getApplicationContext(), getParse().isNull(itemList.get(i).get("text")), handler, 16384, 39321, 39320, false));
						}
						break;
					}
				}
			}
		}.start();
		
	}
	
	@Override
	protected void onDestroy() {
		// Stops and destroys the location client so it stops reporting to this finishing activity.
		stopLocation();
		super.onDestroy();
	}

	@Override
	public void onDataException() {
		
	}

	@Override
	public void onNetworkException() {
		
	}

	@Override
	public void determine() {
		
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only error code 0 takes the success branch, and even then a null or empty city name is
		// handled as a failure.
		if (amapLocation != null && amapLocation.getErrorCode() == 0) {
			String city = amapLocation.getCity();
			city = city==null?"":city;
			String cityName = getParse().isNull(city);
			if("".equals(cityName)){
				Log.e("AmapError","location Error, ErrCode:"
						+ amapLocation.getErrorCode() + ", errInfo:"
						+ amapLocation.getErrorInfo());
				
				tv_location_city.setText("定位失败，点击重新定位");
				// onClick reads this Boolean tag to choose between selecting the city and locating
				// again.
				tv_location_city.setTag(false);
			}else{
				tv_location_city.setText(cityName);
				tv_location_city.setTag(true);
			}
		}else{
			if (amapLocation != null) {
				Log.e("AmapError","location Error, ErrCode:"
						+ amapLocation.getErrorCode() + ", errInfo:"
						+ amapLocation.getErrorInfo());
			}
			
			tv_location_city.setText("定位失败，点击重新定位");
			tv_location_city.setTag(false);
		}
	}
	
	/**
	 * Adds pinYin and sortLetters to each entry in place, for PinyinComparator and the sidebar,
	 * and copies the titles into cityArray. An empty pinyin becomes "#" so substring(0, 1) cannot
	 * fail, and a first letter outside A-Z also sorts under "#". For example, if getPinYin returns
	 * "beijing", the entry gets pinYin "beijing" and sortLetters "B". A null list yields a new
	 * empty list.
	 */
	private synchronized ArrayList<Map<String, Object>> filledData(ArrayList<Map<String, Object>> list) {
		if (list != null) {
			cityArray = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				cityArray[i] = getParse().isNull(list.get(i).get("title"));
				String pinyin = PinYin.getPinYin(getParse().isNull(list.get(i).get("title")));
				pinyin = pinyin.equals("") ? "#" : pinyin;
				String sortString = pinyin.substring(0, 1).toUpperCase();
				list.get(i).put("pinYin", pinyin);
				if (sortString.matches("[A-Z]")) {
					list.get(i).put("sortLetters", sortString.toUpperCase());
				} else {
					list.get(i).put("sortLetters", "#");
				}
			}
		}
		return list == null?new ArrayList<Map<String, Object>>():list;
	}
	
	/**
	 * 开启定位
	 */
	private void locationStart() {
		// The first call builds the client and the option; a later call, such as a retry from the
		// location row, reuses them and starts another single location.
		if(mLocationClient == null){
			mLocationClient = new AMapLocationClient(getApplicationContext());
			mLocationClient.setLocationListener(this);
		}
		if(mLocationOption == null){
			mLocationOption = new AMapLocationClientOption();
			//设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置是否需要显示地址信息
			mLocationOption.setNeedAddress(true);
			//设置是否只定位一次,默认为false
			mLocationOption.setOnceLocation(true);
			//设置是否强制刷新WIFI，默认为强制刷新
			mLocationOption.setWifiActiveScan(false);
			//设置是否允许模拟软件Mock位置结果，多为模拟GPS定位结果，新接口中允许模拟结果
			mLocationOption.setMockEnable(false);
			//设置定位间隔,单位毫秒,默认为2000ms
			mLocationOption.setInterval(2000);
		}
		//设置定位参数
		mLocationClient.setLocationOption(mLocationOption);
		// 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
		// 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
		// 在定位结束后，在合适的生命周期调用onDestroy()方法
		// 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
		
		
		mLocationClient.startLocation();//启动定位
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		// Clearing the field lets locationStart build a fresh client if location is needed again.
		mLocationClient = null;
	}
	
	/**
	 * One CityAdapter is kept for the activity's whole life, and later deliveries replace its data
	 * instead of creating a new one. The ListView receives the adapter only while it has none.
	 */
	private void setAdapter(ArrayList<Map<String,Object>> dataList){
		if(lv_city.getAdapter()==null){
			if(adapter==null){
				adapter = new CityAdapter(dataList, getApplicationContext(), imageLoader,options);
				adapter.setOnItemClickListener(this);
			}else{
				adapter.setData(dataList);
			}
			lv_city.setAdapter(adapter);
		}else{
			if(adapter==null){
				adapter = new CityAdapter(dataList, getApplicationContext(), imageLoader,options);
				adapter.setOnItemClickListener(this);
			}else{
				adapter.setData(dataList);
			}
		}
	}
	
	/**
	 * Posted to the handler, so the search runs after messages already queued there. It uses the
	 * first city whose title contains the tapped text, or is contained in it: tapped "Abc City"
	 * matches the title "Abc". A match whose text map holds a non-empty ListObjs list is returned
	 * to the caller; a match without one only shows a toast.
	 */
	private void query(final TextView tv){
		if(handler!=null){
			handler.post(new Runnable() {
				public void run() {
					if(dataList!=null){
						for (int i = 0; i < dataList.size(); i++) {
							boolean titleHasText = getParse().isNull(dataList.get(i).get("title")).contains(tv.getText().toString());
							boolean textHasTitle = tv.getText().toString().contains(getParse().isNull(dataList.get(i).get("title")));
							if(titleHasText || textHasTitle){
								Map<String, Object> map = dataList.get(i);
								ArrayList<Map<String,Object>> list = getParse().parseList(getParse().parseMap(map.get("text")).get("ListObjs"));
								if(list!=null && list.size()!=0){
									Intent data = new Intent();
									data.putExtra("area", (Serializable)map);
									data.putExtra("isSelect", true);
									setResult(RESULT_OK, data);
									CitychooseActivity.this.finish();
									overridePendingTransition(R.anim.left_in, R.anim.right_out);
									return;
								}else{
									utils.showToast(getApplicationContext(), "暂无相关区域");
									return;
								}
							}else{
								continue;
							}
						}
						// Reached only when no entry matched, because every match returns.
						utils.showToast(getApplicationContext(), "抱歉，我们的服务将尽快覆盖到此城市...");
						
					}
				}
			});
		}
	}
	
	/**
	 * Runs on ResolveThread. The P list becomes the pinyin-sorted city list and the result list
	 * becomes the hot list. Both are written to the cache files named by fileName before being
	 * sent as message 32768, so the next onGetConfigure can read them without a download.
	 */
	private void resolve(Object obj){
		Map<String,Map<String,Object>> mapXml = (Map<String, Map<String, Object>>) obj;
		ArrayList<Map<String,Object>> mSortList = Resolve.getInstance().getList(mapXml, "P");
		mSortList = filledData(mSortList);
		Collections.sort(mSortList, pc);
		ArrayList<Map<String,Object>> hotList = Resolve.getInstance().getList(mapXml, "result");
		SaveListObject.getInstance().saveObject(utils.getCache(getApplicationContext(), "configure/AreaLib", fileName, true), mSortList);
		SaveListObject.getInstance().saveObject(utils.getCache(getApplicationContext(), "configure/AreaLib", fileName, false), hotList);
		if(handler!=null){
			Bundle data = new Bundle();
			data.putSerializable("cityList", mSortList);
			data.putSerializable("hotList", hotList);
			Message msg = handler.obtainMessage();
			msg.what = 32768;
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void itemClick(View view, ArrayList<Map<String, Object>> list, int position) {
		Map<String, Object> map = list.get(position);
		ArrayList<Map<String,Object>> areaList = getParse().parseList(getParse().parseMap(map.get("text")).get("ListObjs"));
		if(areaList!=null && areaList.size()!=0){
			Intent data = new Intent();
			data.putExtra("area", (Serializable)map);
			data.putExtra("isSelect", true);
			setResult(RESULT_OK, data);
			CitychooseActivity.this.finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}else{
			utils.showToast(getApplicationContext(), "暂无相关区域");
		}
	}
	
	/**
	 * Carries the object from message 16384 to resolve, off the handler thread.
	 */
	class ResolveThread extends Thread{
		private Object obj;

		public ResolveThread(Object obj) {
			this.obj = obj;
		}
		@Override
		public void run() {
			super.run();
			resolve(obj);
		}
	}
}
