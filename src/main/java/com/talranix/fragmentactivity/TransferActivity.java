/*
 * Posts the text typed into et_Integral, together with the token from a copy of the cached user
 * map, to a conversion endpoint. It shows the server's message or a success toast when the reply
 * arrives. The progress dialog is shown on submit and closed after every handled message. No data
 * is loaded when the screen opens.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TransferActivity extends MyBaseFragmentActivity {

	private View view_status_bar, view_navigation_bar;
	private LinearLayout ll_return;
	private EditText et_Integral;
	private TextView tv_sure;
	/**
	 * Parsed from getUser_2 in init, and only its token is read.
	 */
	private Map<String, Object> user;
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			// Plays the back animation after finishing.
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.tv_sure:
			// Hides the keyboard before the request starts.
			utils.setKeyBoardGone(getApplicationContext(), et_Integral);
			Map<String, String> map = new HashMap<String, String>();
			// The typed text is sent unchanged, and the reply alone decides success.
			map.put("intro", et_Integral.getText().toString());
			map.put("token", getParse().isNull(user.get("token")));
			pd.show();
			startRunnable(new PostDataRunnable("AMAPI/JftoProportion.aspx",
					map, handler, 32770, 39319));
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

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32770:
			// 积分转入余额结果
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> list = Resolve
					.getInstance().getList(mapXML, "result");
			if (list != null && list.size() > 0) {
				// Every path falls through to the dismiss at the end.
				if ("200".equals(list.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "恭喜你，积分已成功转入余额");
					break;
				}
				utils.showToast(getApplicationContext(),
						getParse().isNull(list.get(0).get("msg")));
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(), "网络连接异常");
			break;
		}
		// Closes the dialog shown while the transfer was posted.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_transfer);
		// Created without a message and shown only in onClick.
		pd = new ProgressDialog(this);
		user = getParse().parseMap(
				((MyApplication) getApplication()).getUser_2());

	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		et_Integral = (EditText) findViewById(R.id.et_Integral);
		tv_sure = (TextView) findViewById(R.id.tv_sure);
	}

	@Override
	protected View getStatusBarView() {
		return view_status_bar;
	}

	@Override
	protected View getBottomView() {
		return view_navigation_bar;
	}

	/**
	 * Nothing is prefilled, since the screen is driven only by user input.
	 */
	@Override
	protected void setViewData() {

	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		tv_sure.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

}
