/*
 * Base for list adapters whose rows are maps: it holds the row list, the context, an inflater, and
 * an optional image loader and options, and it answers count, item and id from the list so
 * subclasses only bind views. displayText copies values from a row into text views by key, and the
 * shared fade-in listener animates each image URI only on its first display.
 */
package com.talranix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 列表适配器基类，数据源为 ArrayList<Map<String, Object>>，子类只需实现 getView
 */
public abstract class MyBaseAdapter extends BaseAdapter {
	protected ArrayList<Map<String, Object>> list;//数据源
	protected Context context;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;
	protected LayoutInflater inflater;//布局加载器
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();//图片首次显示监听
	protected MyUtils utils = MyUtils.getInstance();

	/**
	 * The two-argument form leaves imageLoader and options null, so subclasses that load images
	 * use the four-argument constructor.
	 */
	public MyBaseAdapter(ArrayList<Map<String, Object>> list, Context context) {
		this(list, context, null, null);
	}

	public MyBaseAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
			DisplayImageOptions options) {
		this.list = list;
		this.context = context;
		this.imageLoader = imageLoader;
		this.options = options;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A null list counts as empty.
	 */
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so ids shift when rows are inserted or removed.
		return position;
	}

	/**
	 * 替换数据源并刷新
	 */
	public void setData(ArrayList<Map<String, Object>> list) {
		// The adapter keeps the caller's list itself; later changes to that list show after the
		// next notifyDataSetChanged.
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * 当前数据源（同一个对象，不是副本）
	 */
	public ArrayList<Map<String, Object>> getData() {
		return list;
	}

	/**
	 * 获取 Parse 工具类
	 */
	protected Parse getParse() {
		return Parse.getInstance();
	}

	/**
	 * 把第 position 行中 keys[i] 的值显示到 views[i]
	 */
	protected void displayText(String[] keys, int position, TextView... views) {
		// keys and views pair by index, so keys needs at least as many entries as views; each
		// value passes through Parse.isNull before it is set.
		for (int i = 0; i < views.length; i++) {
			views[i].setText(getParse().isNull(list.get(position).get(keys[i])));
		}
	}

	/**
	 * 图片首次显示时淡入
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized: one record for all adapters and loader threads, growing by one
		 * entry per distinct URI.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && view instanceof ImageView) {
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate((ImageView) view, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
