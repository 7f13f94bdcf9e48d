/*
 * Shows one order passed in through the Intent as a serializable map under item: its goods appear
 * as list rows, with a footer of totals, receiver and payment fields. spendingType, also from the
 * Intent, picks the money format. A value of 2 shows whole points, 0 shows a ¥ amount with two
 * decimals, and any other value leaves the price views unset. The goods are parsed from the
 * order's text entry and bound through PlvDesignerAdapter. No network request is made, so
 * handlerMessage is empty.
 */
package com.talranix.fragmentactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class OrderdetailActivity extends MyBaseFragmentActivity {
	
	private View view_status_bar;
	private View view_navigation_bar;

	private ListView lv_content_view;

	private LinearLayout ll_return;
	
	/**
	 * The order map from the Intent; every footer field and the comment button read from it.
	 */
	private Map<String, Object> item;
	private ArrayList<Map<String, Object>> list;
	/**
	 * Defaults to 0 when the extra is absent; only 0 and 2 produce a price text, both here and in
	 * the rows.
	 */
	private int spendingType;
	
	private TextView textView1;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.textView1:// 评价商品
			// The review screen receives the order's sid under the sid key.
			startActivity(new Intent(getApplicationContext(), GoodsdiscussActivity.class).putExtra("sid", getParse().isNull(item.get("sid"))));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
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
		
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_orderdetail);
		
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
		spendingType = getIntent().getIntExtra("spendingType", 0);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		
		lv_content_view  = (ListView) findViewById(R.id.lv_content_view );
		ll_return        = (LinearLayout) findViewById(R.id.ll_return);
		textView1        = (TextView) findViewById(R.id.textView1);
		
		// The totals and receiver fields live in a separate layout added as the list footer, so
		// they scroll below the goods rows.
		View view        = getLayoutInflater().inflate(R.layout.layout_user_info, null);
		tv_totalamount   = (TextView) view.findViewById(R.id.tv_totalamount);
		tv_totalprice    = (TextView) view.findViewById(R.id.tv_totalprice);
		tv_orderno       = (TextView) view.findViewById(R.id.tv_orderno);
		tv_user          = (TextView) view.findViewById(R.id.tv_user);
		tv_phoneno       = (TextView) view.findViewById(R.id.tv_phoneno);
		tv_address       = (TextView) view.findViewById(R.id.tv_address);
		tv_time          = (TextView) view.findViewById(R.id.tv_time);
		tv_paystyle      = (TextView) view.findViewById(R.id.tv_paystyle);
		
		lv_content_view.addFooterView(view);
	}

	private TextView tv_totalamount;
	private TextView tv_totalprice;
	private TextView tv_orderno;
	private TextView tv_user;
	private TextView tv_phoneno;
	private TextView tv_address;
	private TextView tv_time;
	private TextView tv_paystyle;
	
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
		if(spendingType == 2){
			// %.0f rounds to whole points; for example, money 120.6 shows as 积分 121.
			tv_totalprice.setText("积分 " + String.format("%.0f",getParse().parseDouble(item.get("money"))));
		}else if(spendingType == 0){
			// For example, money 35.5 shows as ¥35.50.
			tv_totalprice.setText("¥" + String.format("%.2f",getParse().parseDouble(item.get("money"))));
		}
		
		tv_totalamount.setText(getParse().parseInt(item.get("shopNumber")) + "份");
		tv_orderno.setText(getParse().isNull(item.get("odid")));
		tv_user.setText(getParse().isNull(item.get("receiver")));
		tv_phoneno.setText(getParse().isNull(item.get("rectel")));
		tv_address.setText(getParse().isNull(item.get("address")));
		// CreateDate is parsed with the yyyy/MM/dd HH:mm:ss pattern and shown through a format
		// that has no seconds field.
		tv_time.setText(utils.parseTime("yyyy/MM/dd HH:mm:ss", getParse().isNull(item.get("CreateDate")), "%d-%02d-%02d %02d:%02d"));
		tv_paystyle.setText(getParse().isNull(item.get("payway")));
	}

	@Override
	protected void getData() {
		// The goods list is parsed from the order's text entry and kept in the list field, which
		// the adapter's initView reads by position.
		list = getParse().parseList(item.get("text"));
		setAdapter(list);
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		// A done shopping order (status 50) offers commenting its goods.
		if (spendingType == 0 && 50 == getParse().parseInt(item.get("status"))) {
			textView1.setVisibility(View.VISIBLE);
			textView1.setOnClickListener(this);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	//*******************************************************************************************订单商品列表************************************************************************************
	private PlvDesignerAdapter mAdapter;
	
	/**
	 * On first use, this creates the adapter and attaches it. Later calls only swap the data, so
	 * calling it again refreshes the rows without replacing the adapter.
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		if (lv_content_view.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(list, getApplicationContext(), imageLoader, options);
			} else {
				mAdapter.setData(list);
			}
			lv_content_view.setAdapter(mAdapter);
		} else {
			mAdapter.setData(list);
		}
	}
	
	/**
	 * One row per ordered good, reusing recycled views through ViewHolder.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			// layout is null only when ListView has no recycled row to reuse.
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_ordergoods, null);
				holder = new ViewHolder();
				
				holder.tv_title      = (TextView) layout.findViewById(R.id.tv_title);
				holder.tv_amount     = (TextView) layout.findViewById(R.id.tv_amount);
				holder.tv_price      = (TextView) layout.findViewById(R.id.tv_price);
				
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			
			initView(position, holder);
			return layout;
		}

		private void initView(int position, ViewHolder holder) {
			// Reads the activity's list field rather than data held by the adapter. n fills the
			// title, m the quantity and d the unit price.
			holder.tv_title.setText(getParse().isNull(list.get(position).get("n")));
			holder.tv_amount.setText("x" + getParse().isNull(list.get(position).get("m")));
			
			double amount =getParse().parseDouble( list.get(position).get("m"));
			double unitPrice = getParse().parseDouble(list.get(position).get("d"));
			
			// For example, m 3 and d 12.5 give 37.5, shown as ¥37.50, or as 积分 38 because %.0f
			// rounds half up.
			double total =  amount * unitPrice;
			
			if(spendingType == 2){
				holder.tv_price.setText("积分 " + String.format("%.0f",total));
			}else if(spendingType == 0){
				holder.tv_price.setText("¥" + String.format("%.2f",total));
			}
		}

		class ViewHolder {
			TextView tv_title;
			TextView tv_amount;
			TextView tv_price;
		}

	}
	
}
