/*
 * Customer service screen with three entries: online service, which requires login, a returns
 * screen, and a phone call confirmed through a custom dialog. Both dialog buttons register this
 * activity as their listener, so onClick handles the dialog's cancel and call taps alongside the
 * screen's own rows and uses the dialog field to dismiss it.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;

/**
 * 客服
 * 
 */
public class CserviceActivity extends MyBaseFragmentActivity {
	private View view_status_bar, view_navigation_bar;
	private LinearLayout ll_return;
	private RelativeLayout ll_call, ll_right1, ll_right2;
	/**
	 * Holds the most recently shown call dialog so the cancel and call branches of onClick can
	 * dismiss it.
	 */
	private DialogInterface dialog;
	private View layout;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.ll_right1:
			// A user who is not signed in is sent to login instead of online service; the returns
			// entry below has no such check.
			if (isLogin()) {
				Intent intent = new Intent(getApplicationContext(), OnlinefunActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				startLoginActivity(0);
			}
			break;
		case R.id.ll_right2:
			Intent intent = new Intent(getApplicationContext(), ReturngoodsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.ll_call:
			dialog();
			break;
		case R.id.tv_cancel:
			if (dialog != null) {
				dialog.dismiss();
			}
			break;
		case R.id.tv_call:
			// Dismissed before dialing so the dialog is gone whether or not the call starts.
			if (dialog != null) {
				dialog.dismiss();
			}
			// If startPhone reports false for the configured service number, an invalid-number
			// toast is shown.
			if (!startPhone(getString(R.string.server_phone))) {
				utils.showToast(getApplicationContext(), "该号码有误");
			}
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
		setContentView(R.layout.activity_cservice);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		ll_right1 = (RelativeLayout) findViewById(R.id.ll_right1);
		ll_right2 = (RelativeLayout) findViewById(R.id.ll_right2);
		ll_call = (RelativeLayout) findViewById(R.id.ll_call);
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
		ll_return.setOnClickListener(this);
		ll_right1.setOnClickListener(this);
		ll_right2.setOnClickListener(this);
		ll_call.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * 拨打电话
	 */
	protected void dialog() {
		// A fresh layout is inflated on each tap and its buttons are wired to onClick before show,
		// since the tv_cancel and tv_call ids exist only inside this dialog layout.
		layout = getLayoutInflater().inflate(R.layout.dialog_call, null);
		// 取消
		TextView cancel = (TextView) layout.findViewById(R.id.tv_cancel);
		cancel.setOnClickListener(this);
		// 拨打
		TextView call = (TextView) layout.findViewById(R.id.tv_call);
		call.setOnClickListener(this);

		dialog = new AlertDialog.Builder(this).setView(layout).show();
	}
}
