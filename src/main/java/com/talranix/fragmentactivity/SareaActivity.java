/*
 * Shows the static activity_sarea layout; its one control is the return row, which closes the
 * screen with a slide-back animation.
 */
package com.talranix.fragmentactivity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;

/**
 * 服务区域 页面（注册页打开）
 */
public class SareaActivity extends MyBaseFragmentActivity {
	/**
	 * Handed to the base class through getStatusBarView, as view_navigation_bar is through
	 * getBottomView.
	 */
	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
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
		setContentView(R.layout.activity_sarea);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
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
	}

	@Override
	protected void initEvent() {
		// Without this listener, taps on the return row would never reach onClick.
		ll_return.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the transition applies to this close; every close that goes
		// through finish, the return row included, plays left_in/right_out.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
