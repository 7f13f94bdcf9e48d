/*
 * Binds each map in the adapter's list to an order row, reusing row views through a Holder kept as
 * the view's tag. getView fills the text fields from map keys and uses the integer "status" value
 * to choose the state label, the cancel or delete caption, and whether the shopper block with
 * name, avatar and phone is shown. Each Holder owns one MyOnClickListener, attached to both the
 * cancel text and the phone area. getView refreshes that listener's position on every bind, so a
 * click on a recycled row reports the current item to the listener set through
 * setOnItemClickListener.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.talranix.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class RecoveryOrderAdapter extends MyBaseAdapter {
	/**
	 * Key array handed to displayText for the address field; it holds only the "address" key.
	 */
	private final String[] KEY = { "address"};

	public RecoveryOrderAdapter(ArrayList<Map<String, Object>> list,
			Context context) {
		super(list, context);
	}

	public RecoveryOrderAdapter(ArrayList<Map<String, Object>> list,
								Context context, ImageLoader imageLoader, DisplayImageOptions options) {
		super(list, context, imageLoader, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_recovery_rder,
					null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Only the last row shows the bottom spacer. Because views are recycled, both branches are
		// needed so that a reused former last row hides it again.
		if (position == list.size() - 1) {
			holder.view_bottom.setVisibility(View.VISIBLE);
		} else {
			holder.view_bottom.setVisibility(View.GONE);
		}
		// Must run on every bind, not only in the Holder constructor, or a recycled view's
		// listener would report the position it was first created for.
		holder.myOnClickListener.setPosition(position);
		displayText(KEY, position, holder.tv_address);
		holder.tv_order_id.setText("订单号:  "+getParse().isNull(list.get(position).get("odid")));
		holder.tv_date.setText("上门时间:  "+getParse().isNull(list.get(position).get("updoordate")));
		// Re-parses CreateDate from the slash pattern and reformats it as dash-separated date plus
		// hours and minutes, dropping the seconds.
		holder.tv_date_new.setText(utils.parseTime("yyyy/MM/dd HH:mm:ss", getParse().isNull(list.get(position).get("CreateDate")), "%d-%02d-%02d %02d:%02d"));
		// Drives both switches below. State 1 hides the action text, which is why case 1 sets no
		// caption for it.
		int state = getParse().parseInt(list.get(position).get("status"));
		if(state == 1){
			holder.tv_cancel.setVisibility(View.GONE);
		}else{
			holder.tv_cancel.setVisibility(View.VISIBLE);
		}
		switch (state) {
			case 0:
				holder.tv_state.setText("已预约");
				holder.tv_cancel.setText("取消订单");
				break;
			case 1:
				holder.tv_state.setText("服务中");
				break;
			case 2:
				holder.tv_state.setText("已完成");
				holder.tv_cancel.setText("删除订单");
				break;
			case 3:
				holder.tv_state.setText("已取消");
				holder.tv_cancel.setText("删除订单");
				break;

		}
		// States 1 and 2 fill in and show the shopper block and make the phone area clickable.
		// States 0 and 3 hide the block and turn clicks off, which overrides the clickable flag
		// set when the listener was attached.
		switch (state) {
			case 0:
			case 3:
				holder.rl_shopper.setVisibility(View.GONE);
				holder.ll_phone_no.setClickable(false);
				break;
			case 1:
			case 2:
				holder.tv_name.setText(getParse().isNull(list.get(position).get("psname")));
				// The avatar URL is the server base string from R.string.ip with the row's psicon
				// path appended.
				imageLoader.displayImage(context.getString(R.string.ip)+getParse().isNull(list.get(position).get("psicon")), holder.civ_img, options,
						animateFirstListener);
				holder.tv_phone_no.setText(getParse().isNull(list.get(position).get("pstel")));
				holder.rl_shopper.setVisibility(View.VISIBLE);
				holder.ll_phone_no.setClickable(true);
				break;
		}
		return convertView;
	}

	/**
	 * Stays null until set, and onClick drops clicks while it is null.
	 */
	private OnItemClickListener onItemClickListener;

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	class Holder {
		TextView tv_order_id,tv_date,tv_date_new,tv_state,tv_address,tv_name, tv_phone_no,tv_cancel;
		LinearLayout ll_phone_no;
		CircleImageView civ_img;
		RelativeLayout rl_shopper;
		View view_bottom;

		MyOnClickListener myOnClickListener;

		public Holder(View v) {
			tv_order_id = (TextView) v.findViewById(R.id.tv_order_id);
			tv_date_new = (TextView) v.findViewById(R.id.tv_date_new);
			tv_date = (TextView) v.findViewById(R.id.tv_date);
			tv_state = (TextView) v.findViewById(R.id.tv_state);
			tv_address = (TextView) v.findViewById(R.id.tv_address);
			tv_cancel = (TextView) v.findViewById(R.id.tv_cancel);
			view_bottom = v.findViewById(R.id.view_bottom);
			rl_shopper = (RelativeLayout) v.findViewById(R.id.rl_shopper);
			civ_img = (CircleImageView) v.findViewById(R.id.civ_img);
			tv_name = (TextView) v.findViewById(R.id.tv_name);
			ll_phone_no = (LinearLayout) v.findViewById(R.id.ll_phone_no);
			tv_phone_no = (TextView) v.findViewById(R.id.tv_phone_no);
			myOnClickListener = new MyOnClickListener();
			tv_cancel.setOnClickListener(myOnClickListener);
			ll_phone_no.setOnClickListener(myOnClickListener);
		}
	}

	class MyOnClickListener implements View.OnClickListener {
		private int position;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (onItemClickListener != null) {
				// Passes the whole backing list with the position so the callback reads the row's
				// map itself.
				onItemClickListener.itemClick(v, list, position);
			}

		}
	}

}
