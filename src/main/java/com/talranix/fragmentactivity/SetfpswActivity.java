/*
 * Handles the last step of a forgotten-password reset. A tap on the confirm button validates both
 * password fields, shows a progress dialog and starts a GET request for a token. handlerMessage
 * receives that reply under code 32768 and, on success, posts the new password; the second reply
 * arrives under 32770. On success the application's user map is replaced with the phone number and
 * an empty password, RESULT_OK is set and the screen closes. setViewData must have read the intent
 * extras before a click, since both requests use username and vCode.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Second step of a password reset: the phone number and SMS code from the intent are exchanged for
 * a token, then the new password is posted with that token and the code.
 */
public class SetfpswActivity extends MyBaseFragmentActivity {
	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;
	private EditText et_userpsw;
	private EditText et_surepsw;
	private TextView tv_sure;

	/**
	 * Created in init as non-cancelable, shown when a valid submit starts, and dismissed at the
	 * end of handlerMessage.
	 */
	private ProgressDialog pd;
	/**
	 * Phone number from the "phoneno" extra, sent as mphone and saved as userName after success.
	 */
	private String username;
	private String vCode;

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
		// Every reply is a map whose "result" list holds code and msg in its first entry; a code
		// of "200" means success.
		switch (msg.what) {
		// 获取token
		case 32768:
			Map<String, Map<String, Object>> maptoken = (Map<String, Map<String, Object>>) msg
					.obj;
			ArrayList<Map<String, Object>> listtoken = Resolve.getInstance()
					.getList(maptoken, "result");
			// An empty result shows nothing here; only the dialog dismissal below runs.
			if (listtoken != null && listtoken.size() > 0) {
				String codetoken = getParse().isNull(
						listtoken.get(0).get("code"));
				if (codetoken.equals("200")) {
					ArrayList<Map<String, Object>> tokenList = Resolve
							.getInstance().getList(maptoken, "userinf");
					if (tokenList != null && tokenList.size() > 0) {
						String token = getParse().isNull(
								tokenList.get(0).get("token"));
						// An empty token posts nothing, so the flow ends quietly once the dialog
						// is dismissed.
						if (!token.equals("")) {
							Map<String, String> map = new HashMap<String, String>();
							// Only the first password field is sent; isPasswordValid has already
							// required the confirmation to match it.
							map.put("field_11", getParse().isNull(
									et_userpsw.getText()));
							map.put("smscode", vCode);
							// 修改客户端信息
							startRunnable(new PostDataRunnable(
									"CAPool/UpdClienter.aspx?token=" + token,
									map, handler, 32770,
									39319));
						}
					}
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(listtoken.get(0).get("msg")));
				}
			}
			break;
		// 提交
		case 32770:
			Map<String, Map<String, Object>> submitmap = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance()
					.getList(submitmap, "result");
			// An empty list skips the break inside this block, so control falls through into case
			// 39319 and shows the failure toast.
			if (resultList.size() > 0) {
				String code = getParse().isNull(resultList.get(0).get("code"));
				if ("200".equals(code)) {
					utils.showToast(getApplicationContext(), "密码修改成功!");
					Map<String, String> userMap = new HashMap<String, String>();
					userMap.put("userName",
							getParse().isNull(username));
					// The password is stored as an empty string, so only the user name is carried
					// forward.
					userMap.put("userPWD", "");
					((MyApplication) getApplication()).setUserMap(userMap);
					setResult(RESULT_OK);
					finish();
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(resultList.get(0).get("msg")));
				}
				break;
			}
			// 结果为空时按修改失败处理
		case 39319:
			utils.showToast(getApplicationContext(), "密码修改失败!");
			break;
		case 39320:
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			break;
		case 39321:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;
		}
		// Runs after every branch, including unknown message codes, so any reply closes the
		// dialog.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.tv_sure:
			if (isPasswordValid()) {
				pd.setMessage("正在修改密码...");
				pd.show();
				// Example: username 13800000000 and code 1234 give
				// "CAPool/GetTokenBySMS.aspx?mphone=13800000000&smscode=1234"; String.format
				// inserts the values unencoded.
				String gtokenUrl = String.format("CAPool/GetTokenBySMS.aspx?mphone=%s&smscode=%s",
						username, vCode);
				// The token reply arrives as 32768; 39321 and 39320 select the network-error and
				// data-error toasts in handlerMessage.
				startRunnable(new GetDataRunnable(getApplicationContext(),
						gtokenUrl, handler, 32768,
						39321, 39320, false));
			}
			break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setfpsw);
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		et_userpsw = (EditText) findViewById(R.id.et_userpsw);
		et_surepsw = (EditText) findViewById(R.id.et_surepsw);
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

	@Override
	protected void setViewData() {
		Intent intent = getIntent();
		username = intent.getStringExtra("phoneno");
		vCode = intent.getStringExtra("code");
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		tv_sure.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so that both the back button and a successful reset close with
		// the left_in/right_out animation.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Checks run in order and only the first failure is shown. Equality is checked before length,
	 * so the minimum on one field and the maximum on the other bound the same string: 5 or 21
	 * characters fail, 6 to 20 pass.
	 */
	private boolean isPasswordValid() {
		boolean valid = false;
		if (et_userpsw.getText() == null
				|| et_userpsw.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入密码");
		} else if (et_surepsw.getText() == null
				|| et_surepsw.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请确认密码");
		} else if (!et_userpsw.getText().toString()
				.equals(et_surepsw.getText().toString())) {
			utils.showToast(getApplicationContext(), "两次输入的密码不一致，请重新输入");
		} else if (et_userpsw.getText().toString().length() < 6
				|| et_surepsw.getText().toString().length() > 20) {
			utils.showToast(getApplicationContext(), "请输入长度在6~20位的密码");
		} else {
			valid = true;
		}
		return valid;
	}

}
