/*
 * Changes the signed-in user's password after an SMS code check. The code button requests a code
 * for the user's stored mobile and starts a 60-second TimeCount that keeps the button disabled;
 * handlerMessage re-enables it early when the request returns "W" or "500". The confirm button
 * validates the three fields and then posts the new password and the typed code, with the user's
 * token in the query string. On a successful reply that also contains userinf, the app keeps the
 * mobile as the saved user name, clears the password and the current user, broadcasts a logout
 * intent and returns to the home screen. The user map is read once from the application in init.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetMSGCodeRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChangepswActivity extends MyBaseFragmentActivity {

	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;

	private EditText et_captcha;
	private EditText et_newpsw;
	private EditText et_surepsw;
	private TextView tV_getcode;
	private LinearLayout ll_sure;

	private Map<String, Object> user;
	private TimeCount timeCount;
	private ProgressDialog pd;
	/**
	 * Holds the raw reply to the code request. It is only checked for status values; the typed
	 * code is sent to the server as smscode instead.
	 */
	private String vCode;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.ll_sure:
			// The press animation plays on every tap, even when validation fails.
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
			if (isSubmit()) {
				pd.setMessage("正在修改密码...");
				pd.show();
				setKeyBoardGone();
				Map<String, String> mapPost = new HashMap<>();
				mapPost.put("field_11", et_newpsw.getText().toString());
				mapPost.put("smscode", et_captcha.getText().toString());

				// The token travels as a query parameter rather than in the posted map. Replies
				// arrive as 16896 and failures as 16905.
				startRunnable(new PostDataRunnable("CAPool/UpdClienter.aspx" + "?token=" + getParse().isNull(user.get("token")), mapPost, handler, 16896, 16905));
			}
			break;
		case R.id.tV_getcode:
			// "$vcode$" is passed as the format argument of the message template. The runnable
			// answers on 32772.
			startRunnable(new GetMSGCodeRunnable(handler, 32772, getParse().isNull(user.get("mobile")), String.format(getString(R.string.regist_phone_msg_zh), "$vcode$"), "fpw"));
			// The countdown starts at once, before any reply arrives. The null and "EXCEPTION"
			// branches below leave it running.
			timeCount.start();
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

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32772:
			vCode = (String) msg.obj;
			// A null reply is reported as a network problem.
			if (vCode == null) {
				utils.showToast(getApplicationContext(), getString(R.string.network_exception));
				break;
			}

			if ("EXCEPTION".equals(vCode)) {
				utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
				break;
			}

			// For "W" and "500", the timer is cancelled and the button restored so the user can
			// retry at once. Any other non-null value counts as sent.
			if ("W".equals(vCode)) {

				utils.showToast(getApplicationContext(), "此手机号还未注册，赶快去注册吧");
				timeCount.cancel();
				resetGetCode();
				break;
			}

			if ("500".equals(vCode)) {
				utils.showToast(getApplicationContext(), "服务器异常");
				timeCount.cancel();
				resetGetCode();
				break;
			}
			utils.showToast(getApplicationContext(), "验证码已发送，请注意查收短信");
			break;
		case 16896:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			// A missing or empty result list only falls through to dismiss the dialog, with no
			// toast.
			if (!(resultList != null && resultList.size() > 0)) {
				break;
			}
			if ("200".equals(resultList.get(0).get("code"))) {

				ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
				if (!(userinfList != null && userinfList.size() > 0)) {
					break;
				}

				// The saved login keeps the mobile number but has an empty password, so the user
				// must type the new one on the next login.
				Map<String, String> userMap = new HashMap<String, String>();
				userMap.put("userName", getParse().isNull(user.get("mobile")));
				userMap.put("userPWD", "");
				((MyApplication) getApplication()).setUserMap(userMap);
				
				((MyApplication) getApplication()).setUser(null);
				
				// The caller receives 501 as the result code before this screen hands off to the
				// home screen.
				setResult(501);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("huanBaoJia.user.logout.ok"));
				utils.showToast(getApplicationContext(), "修改密码成功，请重新登录~");
				startHomeActivity();
			} else {
				utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
			}
			break;
		case 16905:
			utils.showToast(getApplicationContext(), "修改手机号失败");
			break;
		default:
			break;
		}
		// The dialog is dismissed after every message, including unknown codes.
		if (pd != null) {
			pd.dismiss();
		}

	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_changepsw);
		user = ((MyApplication) getApplication()).getUser_2();
		pd = new ProgressDialog(this);
		// The dialog cannot be cancelled, so it stays up until a reply dismisses it.
		pd.setCancelable(false);

	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		et_newpsw = (EditText) findViewById(R.id.et_newpsw);
		et_surepsw = (EditText) findViewById(R.id.et_surepsw);
		tV_getcode = (TextView) findViewById(R.id.tV_getcode);
		ll_sure = (LinearLayout) findViewById(R.id.ll_sure);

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
		// 60000 ms in total with 1000 ms ticks. For example, with 45300 ms left, 45300 / 1000
		// gives a label of "重发(45s)".
		timeCount = new TimeCount(60000, 1000);
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		tV_getcode.setOnClickListener(this);
		ll_sure.setOnClickListener(this);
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
		// Cancelling here stops later ticks from touching the views of a destroyed activity.
		timeCount.cancel();
		super.onDestroy();
	}

	private boolean isSubmit() {

		if (et_captcha.getText() == null || et_captcha.getText().toString().length() == 0) {

			utils.showToast(getApplicationContext(), "请输入验证码");

			return false;
		}

		if (et_newpsw.getText() == null || et_newpsw.getText().toString().length() == 0) {

			utils.showToast(getApplicationContext(), "请输入新密码");

			return false;
		}

		if (et_surepsw.getText() == null || et_surepsw.getText().toString().length() == 0) {

			utils.showToast(getApplicationContext(), "请确认新密码");

			return false;
		}

		if (!et_newpsw.getText().toString().equals(et_surepsw.getText().toString())) {
			utils.showToast(getApplicationContext(), "您两次输入的密码不一致");

			return false;
		}

		// The length rule is checked after the match check, so two identical 5-character entries
		// are rejected here.
		if (et_newpsw.getText().toString().length() < 6 || et_newpsw.getText().toString().length() > 20) {

			utils.showToast(getApplicationContext(), "密码在6~20位之间");

			return false;
		}

		return true;
	}

	/* 验证码计时器 */
	class TimeCount extends CountDownTimer {
		/**
		 * Each tick disables the code button and shows the remaining seconds; onFinish restores it
		 * through resetGetCode.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			resetGetCode();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Disabling on every tick keeps the button locked until resetGetCode runs.
			tV_getcode.setClickable(false);
			tV_getcode.setBackgroundResource(R.drawable.orage);
			tV_getcode.setText("重发(" + millisUntilFinished / 1000 + "s)");
		}
	}

	/* 验证码请求计时器结束，还原按钮属性 */
	public void resetGetCode() {
		// This is called both when the countdown ends and from the "W" and "500" branches of
		// handlerMessage.
		tV_getcode.setText("获取验证码");
		tV_getcode.setClickable(true);
		tV_getcode.setBackgroundResource(R.drawable.round);
	}

	/**
	 * 设置软件盘不可见
	 */
	private void setKeyBoardGone() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Each field's window token is passed in turn, so the keyboard is hidden whichever field
		// has focus.
		imm.hideSoftInputFromWindow(et_captcha.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_newpsw.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_surepsw.getWindowToken(), 0);
	}
}
