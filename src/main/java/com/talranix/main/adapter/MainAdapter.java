/*
 * Binds each promotion row to one full-width picture whose height follows from the width given at
 * construction. The picture loads from either an absolute URL or a server-relative path, and taps
 * are passed with the row's position to the listener set by setOnItemClickListener.
 */
package com.talranix.main.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.contants.OnItemClickListener;
import com.talranix.guojiajia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 首页推广列表：每行一张推广图片，点击交给 OnItemClickListener
 */
public class MainAdapter extends MyBaseAdapter {
	private OnItemClickListener l;
	private int width;

	public MainAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options, int width) {
		super(list, context, imageLoader, options);
		this.width = width;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Recycled rows keep their Holder in the view tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_main, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The picture spans the screen width and is 2/5 as tall: 1080px wide gives 432px.
		ViewGroup.LayoutParams lp = holder.iv_item.getLayoutParams();
		lp.width = width;
		lp.height = width * 2 / 5;
		holder.iv_item.setLayoutParams(lp);
		String url = getParse().isNull(list.get(position).get("imgCN"));
		// Values with no http or https scheme are relative paths on the server.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			// For example "upload/a.jpg" becomes the ip string resource followed by
			// "upload/a.jpg"; a value that already has a scheme is used unchanged.
			url = context.getString(R.string.ip) + url;
		}
		imageLoader.displayImage(url, holder.iv_item, options, animateFirstListener);
		// A fresh listener on each bind replaces the old one, so a recycled row reports its
		// current position.
		holder.iv_item.setOnClickListener(new MyOnClickListener(position));
		return convertView;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		this.l = l;
	}

	class MyOnClickListener implements View.OnClickListener {
		private int position;

		public MyOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The listener is read at tap time, so it may be set after rows are bound; with none
			// set, taps do nothing.
			if (l != null) {
				l.itemClick(v, list, position);
			}
		}
	}

	class Holder {
		ImageView iv_item;

		public Holder(View v) {
			iv_item = (ImageView) v.findViewById(R.id.iv_item);
		}
	}
}
