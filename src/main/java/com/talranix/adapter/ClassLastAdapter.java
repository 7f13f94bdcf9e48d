package com.talranix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.fragmentactivity.CommodityListActivity;
import com.talranix.guojiajia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * 二级栏目列表；点击一行打开该栏目的商品列表
 */
public class ClassLastAdapter extends MyBaseAdapter {

	/**
	 * Keys pair with the views passed to displayText by index; here the one key fills tv_title.
	 */
	private final String[] KEY = {"title"};

	public ClassLastAdapter(ArrayList<Map<String, Object>> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_classlast, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the Holder made when it was inflated, so the view
			// lookup is not repeated.
			holder = (Holder) convertView.getTag();
		}
		displayText(KEY, position, holder.tv_title);
		// A new listener per bind captures the current position, so a recycled row never opens
		// the entry it showed before.
		convertView.setOnClickListener(new MyOnClickListener(position));
		return convertView;
	}

	class MyOnClickListener implements View.OnClickListener {
		private int position;

		public MyOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The row map goes to the list screen as "item" (it reads title and sid), as the
			// category grid of the sort tab does. The adapter holds the application context,
			// which needs a new task to start an activity.
			Intent intent = new Intent(context, CommodityListActivity.class);
			// The cast throws ClassCastException if a row map is not Serializable.
			intent.putExtra("item", (Serializable) list.get(position));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	class Holder {
		TextView tv_title;

		public Holder(View v) {
			tv_title = (TextView) v.findViewById(R.id.tv_title);
		}
	}
}
