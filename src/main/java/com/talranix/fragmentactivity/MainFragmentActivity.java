/*
 * Shows a three-page swipeable guide and, from a button on the last page, records that the guide
 * was seen and opens the home screen. initView inflates the pages once, setViewData hands that
 * list to a pager adapter, and initEvent wires only the last page's start button. The lifecycle
 * hooks it does not need return null or do nothing.
 */
package com.talranix.fragmentactivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;

import java.util.ArrayList;

/**
 * 引导页：首次安装时由闪屏打开，最后一页进入首页
 */
public class MainFragmentActivity extends MyBaseFragmentActivity {
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	private ViewPager viewpager;
	private ArrayList<View> views;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_start:
			goHome();
			break;
		default:
			break;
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
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_first);
	}

	@Override
	protected void initView() {
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		views = new ArrayList<View>();
		// Inflated with no parent so the pager adapter can attach and detach them itself.
		views.add(getLayoutInflater().inflate(R.layout.layout1, null));
		views.add(getLayoutInflater().inflate(R.layout.layout2, null));
		views.add(getLayoutInflater().inflate(R.layout.layout3, null));
	}

	@Override
	protected View getStatusBarView() {
		return null;
	}

	@Override
	protected View getBottomView() {
		return null;
	}

	@Override
	protected void setViewData() {
		viewpager.setAdapter(new GuidePagerAdapter(views));
	}

	@Override
	protected void initEvent() {
		// Only the last page leads on; the earlier pages are swiped.
		views.get(views.size() - 1).findViewById(R.id.iv_start).setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	/**
	 * The splash screen shows this guide while "isFirstIn" is true, so it is stored as false
	 * before the home screen opens.
	 */
	private void goHome() {
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isFirstIn", false);
		// commit writes synchronously, so the flag is stored before this screen finishes.
		editor.commit();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		// Finishing removes the guide from the back stack, so back from the home screen does not
		// return here.
		finish();
	}

	class GuidePagerAdapter extends PagerAdapter {
		private ArrayList<View> views;

		public GuidePagerAdapter(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in the list and is added again when the page comes
			// back.
			container.removeView(views.get(position));
		}
	}
}
