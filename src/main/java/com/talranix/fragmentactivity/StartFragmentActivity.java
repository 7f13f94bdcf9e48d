/*
 * Splash screen that reads the first-launch flag, waits 300 ms, then starts UpdateThread, whose
 * 33024 message decides where to go. If CrashHandler reports more than one activity, the screen
 * just closes. Otherwise it opens MainActivity, or MainFragmentActivity on a first launch, and
 * finishes.
 */
package com.talranix.fragmentactivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.update.UpdateThread;
import com.talranix.utils.CrashHandler;

/**
 * 加载启动时的闪屏
 */
public class StartFragmentActivity extends MyBaseFragmentActivity {
	private View view_navigation_bar;
	/**
	 * Preferences file that holds the isFirstIn flag.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	boolean isFirstIn = false;

	@Override
	public void onClick(View arg0) {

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
		switch (msg.what) {
		case 33024:
			// With other activities already open, the splash closes instead of starting a second
			// main screen.
			if (CrashHandler.getActivityListSize() > 1) {
				finish();
			} else {
				if (!isFirstIn) {
					goHome();
				} else {
					goGuide();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.fragmentactivity_start);
	}

	@Override
	protected void initView() {
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
	}

	@Override
	protected View getStatusBarView() {
		return null;
	}

	@Override
	protected View getBottomView() {
		return view_navigation_bar;
	}

	@Override
	protected void setViewData() {
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// A missing key counts as a first launch.
		isFirstIn = preferences.getBoolean("isFirstIn", true);
	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected void getData() {
		// After 300 ms the update check runs; it reports back through handler, which then
		// navigates.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startRunnable(new UpdateThread(handler, StartFragmentActivity.this,true));
			}
		}, 300);
	}

	private void goHome() {
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		finish();
	}

	/**
	 * 加载引导页
	 */
	private void goGuide() {
		Intent intent = new Intent(this, MainFragmentActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		finish();
	}
}
