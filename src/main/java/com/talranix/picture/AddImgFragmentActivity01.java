/*
 * Lets the user tick pictures found on the device and hands the ticked ones back. init reads the
 * limit and any earlier selection, and getData starts ImgListRunnable to gather image paths. Its
 * list comes back through handlerMessage, where an entry starts ticked if its path was selected
 * before. The "isCheck" flags in imgList are the single record of the selection: the counter, the
 * limit check and the result are all recomputed from them. Confirming returns the ticked maps as
 * "selectedList" with RESULT_OK; the fanhui control closes with no result set.
 */
package com.talranix.picture;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 相册选图：列出设备图片文件夹中的图片，最多选 "maxImg" 张，
 * 以 RESULT_OK 返回 "selectedList"（每项含 "imagePath"）
 */
public class AddImgFragmentActivity01 extends MyBaseFragmentActivity implements AdapterView.OnItemClickListener {
	private View view_status_bar;
	private View view_navigation_bar;
	private View fanhui;
	private GridView gv_img_list;
	private TextView tv_determine;
	private TextView tv_count;

	/**
	 * Created on the first finished scan; until then the grid has no adapter, so no item clicks
	 * can arrive.
	 */
	private ImgAdapter mAdapter;
	/**
	 * 设备上的全部图片，每项 {"imagePath", "isCheck"}
	 */
	private ArrayList<Map<String, Object>> imgList = new ArrayList<Map<String, Object>>();
	/**
	 * 打开时已选的图片路径
	 */
	private Set<String> selectedPaths = new HashSet<String>();
	private int maxImg;
	private int itemWidth;

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 4096:// 图片列表加载完成
			imgList = (ArrayList<Map<String, Object>>) msg.obj;
			for (int i = 0; i < imgList.size(); i++) {
				// A caller's path that the scan did not find gets no entry, so it drops out of the
				// returned selection. Earlier paths are not capped either, so more than maxImg can
				// start ticked; the limit only stops new ticks.
				imgList.get(i).put("isCheck", selectedPaths.contains(getParse().isNull(imgList.get(i).get("imagePath"))));
			}
			if (imgList.size() == 0) {
				utils.showToast(getApplicationContext(), "没有找到图片");
			}
			setAdapter(imgList);
			showCount();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_add_img01);
		// A missing "maxImg" extra means one picture at most.
		maxImg = getIntent().getIntExtra("maxImg", 1);
		// Callers pass null or a list to start from; the paths in it start out ticked.
		ArrayList<Map<String, Object>> selectedList = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("selectedList");
		if (selectedList != null) {
			for (int i = 0; i < selectedList.size(); i++) {
				// Only the paths are kept; the result holds imgList's own ticked entries, not the
				// caller's maps.
				selectedPaths.add(getParse().isNull(selectedList.get(i).get("imagePath")));
			}
		}
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		fanhui = findViewById(R.id.fanhui);
		gv_img_list = (GridView) findViewById(R.id.gv_img_list);
		tv_determine = (TextView) findViewById(R.id.tv_determine);
		tv_count = (TextView) findViewById(R.id.tv_count);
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
		// Three square cells per row.
		itemWidth = dm.widthPixels / 3;
		// Shows a count of 0 against maxImg until the scan ends, since imgList is still empty
		// here.
		showCount();
	}

	@Override
	protected void initEvent() {
		fanhui.setOnClickListener(this);
		tv_determine.setOnClickListener(this);
		gv_img_list.setOnItemClickListener(this);
	}

	@Override
	protected void getData() {
		startRunnable(new ImgListRunnable());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fanhui:
			finish();
			break;
		case R.id.tv_determine:
			// Each returned map is the live imgList entry, holding "imagePath" and "isCheck" true.
			ArrayList<Map<String, Object>> selectedList = getSelectedList();
			// Confirming with nothing ticked only shows a toast and keeps the screen open.
			if (selectedList.size() == 0) {
				utils.showToast(getApplicationContext(), "请选择图片");
				break;
			}
			Intent data = new Intent();
			data.putExtra("selectedList", selectedList);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> item = imgList.get(position);
		boolean isCheck = getParse().parseBool(item.get("isCheck"));
		// Unticking is always allowed; ticking is refused once the count reaches maxImg. With
		// maxImg 3 and three ticked, tapping a fourth shows the toast and changes nothing, while
		// tapping a ticked one frees a slot.
		if (!isCheck && getSelectedList().size() >= maxImg) {
			utils.showToast(getApplicationContext(), "最多只能选择" + maxImg + "张图片");
			return;
		}
		item.put("isCheck", !isCheck);
		mAdapter.notifyDataSetChanged();
		showCount();
	}

	@Override
	public void finish() {
		super.finish();
		// The picker came up from the bottom, so it leaves downwards.
		overridePendingTransition(R.anim.no_animation, R.anim.bottom_out);
	}

	private ArrayList<Map<String, Object>> getSelectedList() {
		ArrayList<Map<String, Object>> selectedList = new ArrayList<Map<String, Object>>();
		// Walks the whole list on every call, so the count is never cached and cannot drift from
		// the flags.
		for (int i = 0; i < imgList.size(); i++) {
			if (getParse().parseBool(imgList.get(i).get("isCheck"))) {
				selectedList.add(imgList.get(i));
			}
		}
		return selectedList;
	}

	private void showCount() {
		tv_count.setText("已选 " + getSelectedList().size() + "/" + maxImg);
	}

	private void setAdapter(ArrayList<Map<String, Object>> list) {
		if (mAdapter == null) {
			mAdapter = new ImgAdapter(list, getApplicationContext(), imageLoader, options);
			gv_img_list.setAdapter(mAdapter);
		} else {
			mAdapter.setData(list);
		}
	}

	/**
	 * Lists the images the media index knows, then any file in the public DCIM and Pictures
	 * folders the index has not picked up yet; newest first within each source.
	 */
	class ImgListRunnable implements Runnable {
		private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private Set<String> paths = new HashSet<String>();

		@Override
		public void run() {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Images.Media.DATA}, null, null,
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				while (cursor != null && cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (path != null && new File(path).exists()) {
						add(path);
					}
				}
			} catch (Exception e) {
				// Any exception while reading the index is printed, and the folder scan still
				// runs, so the list can come from the folders alone.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
			scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
			sendHandler(4096, list);
		}

		private void scan(File dir) {
			// listFiles gives null for a path that is not a readable directory, and that folder is
			// then skipped.
			File[] files = dir == null ? null : dir.listFiles();
			if (files == null) {
				return;
			}
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// The arguments are swapped so the newest file sorts first; a subfolder's
					// contents go in at the folder's own place in this order.
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}
			});
			for (File f : files) {
				// Hidden folders such as .thumbnails hold copies, not pictures of their own.
				if (f.isDirectory() && !f.getName().startsWith(".")) {
					scan(f);
				} else if (f.isFile() && f.getName().toLowerCase().matches(".+\\.(jpg|jpeg|png|gif|bmp|webp)")) {
					add(f.getAbsolutePath());
				}
			}
		}

		private void add(String path) {
			// Set.add returns false for a path already seen, so a file listed by the index is not
			// added again by the folder scan and keeps its earlier place.
			if (paths.add(path)) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("imagePath", path);
				map.put("isCheck", false);
				list.add(map);
			}
		}
	}

	class ImgAdapter extends MyBaseAdapter {

		public ImgAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_add_img02, null);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ViewGroup.LayoutParams lp = holder.iv_img.getLayoutParams();
			lp.width = itemWidth;
			lp.height = itemWidth;
			holder.iv_img.setLayoutParams(lp);
			imageLoader.displayImage("file://" + getParse().isNull(list.get(position).get("imagePath")), holder.iv_img, options);
			holder.iv_selected.setImageResource(getParse().parseBool(list.get(position).get("isCheck"))
					? R.drawable.selected_img : R.drawable.selected_img_false);
			return convertView;
		}

		class Holder {
			ImageView iv_img;
			ImageView iv_selected;

			public Holder(View v) {
				iv_img = (ImageView) v.findViewById(R.id.iv_img);
				iv_selected = (ImageView) v.findViewById(R.id.iv_selected);
			}
		}
	}
}
