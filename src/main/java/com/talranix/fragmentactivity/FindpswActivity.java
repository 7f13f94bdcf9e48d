/*
 * First step of password recovery: the user enters a registered phone number, requests an SMS
 * code, then moves on to SetfpswActivity with the phone and code. A code request starts a
 * GetMSGCodeRunnable and the 60 second TimeCount together. The runnable's reply on what 32772
 * reaches handlerMessage, which can stop the countdown early and restore the button through
 * resetGetCode. When the next screen returns RESULT_OK, this screen finishes too.
 */
package com.talranix.fragmentactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetMSGCodeRunnable;

/**
 * 忘记密码
 * 
 */
public class FindpswActivity extends MyBaseFragmentActivity {
	private View view_status_bar, view_navigation_bar;
	private LinearLayout ll_return;
	private TextView tV_getcode, tv_next;
	private EditText et_username, et_captcha;
	private TimeCount timeCount;
	/**
	 * vCode holds the last reply string from the code request and is only examined in
	 * handlerMessage.
	 */
	private String phoneNo, vCode;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.tV_getcode:
			utils.setKeyBoardGone(getApplicationContext(), et_captcha, et_username);
			phoneNo = getParse().isNull(et_username.getText());
			// Empty input gives a prompt; non-empty input must also pass isMobileNO before a code
			// is sent.
			if (phoneNo == null || phoneNo.length() == 0) {
				utils.showToast(getApplicationContext(), "请输入注册手机号");
			} else {
				if (isMobileNO(phoneNo)) {
					startRunnable(new GetMSGCodeRunnable(handler, 32772, phoneNo,
							String.format(getString(R.string.regist_phone_msg_zh), "$vcode$"), "fpw"));
					// Started at once rather than on reply, so the button locks while the request
					// is in flight.
					timeCount.start();
				} else {
					utils.showToast(getApplicationContext(), "手机号格式不正确");
				}
			}
			break;
		case R.id.tv_next:
			// isInputValid checks that the phone is present and 11 characters long and that a code
			// is present.
			if (isInputValid()) {
				phoneNo = et_username.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("phoneno", phoneNo);
				intent.putExtra("code", getParse().isNull(et_captcha.getText()));
				intent.setClass(getApplicationContext(), SetfpswActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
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
		switch (msg.what) {
		case 32772:
			vCode = getParse().isNull(msg.obj);
			// A null reply is reported as a network error and an "EXCEPTION" reply as a data
			// error; in both cases the countdown keeps running.
			if (vCode == null) {
				utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			} else if ("EXCEPTION".equals(vCode)) {
				utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			} else if ("W".equals(vCode)) {
				utils.showToast(getApplicationContext(), "此手机号还未注册，赶快去注册吧");
				timeCount.cancel();
				resetGetCode();
			} else if ("500".equals(vCode)) {
				utils.showToast(getApplicationContext(), "服务器异常");
				timeCount.cancel();
				resetGetCode();
			} else {
				utils.showToast(getApplicationContext(), "验证码已发送，请注意查收短信");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_findpsw);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		tV_getcode = (TextView) findViewById(R.id.tV_getcode);
		et_username = (EditText) findViewById(R.id.et_username);
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		tv_next = (TextView) findViewById(R.id.tv_next);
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
		// 60000 ms total with 1000 ms ticks gives a countdown of about 60 steps.
		timeCount = new TimeCount(60000, 1000);
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		tV_getcode.setOnClickListener(this);
		tv_next.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops onTick and onFinish from touching the views of a destroyed screen.
		timeCount.cancel();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 是否可注册
	 * 
	 * @return
	 */
	private boolean isInputValid() {
		boolean result = false;
		if (et_username.getText() == null || et_username.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入注册手机号码");
		} else if (et_username.getText().toString().length() != 11) {
			utils.showToast(getApplicationContext(), "请输入11位的手机号码");
		} else if (et_captcha.getText() == null || et_captcha.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入验证码");
		} else {
			result = true;
		}
		return result;
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			resetGetCode();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			et_username.setEnabled(false);
			tV_getcode.setClickable(false);
			tV_getcode.setBackgroundResource(R.drawable.orage);
			tV_getcode.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
		}
	}

	public void resetGetCode() {
		et_username.setEnabled(true);
		tV_getcode.setText("获取验证码");
		tV_getcode.setClickable(true);
		tV_getcode.setBackgroundResource(R.drawable.round);
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
		// Eleven digits: a 1, then 3 to 9, then nine more digits, e.g. 13000000000 matches and
		// 12000000000 does not.
		String telRegex = "[1][3-9]\\d{9}";
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}
}
