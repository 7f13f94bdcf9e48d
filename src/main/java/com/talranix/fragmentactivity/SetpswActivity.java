/*
 * Completes a new registration. After the two password fields pass validation, the confirm button
 * hides the keyboard and posts a JSON record built from the phone number, SMS code, device id and
 * password. The reply arrives in handlerMessage under 32770. A "200" code with a non-empty
 * "userinf" list caches the user name, password and first user record in the application, sets
 * RESULT_OK and closes the screen. Any other outcome shows a failure or server message and
 * dismisses the progress dialog.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SetpswActivity extends MyBaseFragmentActivity {
	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;
	private EditText et_userpsw;
	private EditText et_surepsw;
	private TextView tv_sure;

	private ProgressDialog pd;
	/**
	 * Phone number from the "phoneno" extra, reused as uid, mbp and within tfn.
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
		switch (msg.what) {
		// 提交
		case 32770:
			Map<String, Map<String, Object>> submitmap = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance()
					.getList(submitmap, "result");
			// A missing or empty result is treated as a failed registration.
			if (resultList != null && resultList.size() > 0) {
				if (getParse().isNull(resultList.get(0).get("code"))
						.equals("200")) {
					ArrayList<Map<String, Object>> user = Resolve.getInstance()
							.getList(submitmap, "userinf");
					if (user != null && user.size() > 0) {
						getParse().isNull(
								user.get(0).get("sid"));
						Map<String, String> userMap = new HashMap<String, String>();
						userMap.put("userName",
								username);
						userMap.put("userPWD",
								et_userpsw.getText().toString());
						//缓存用户名、密码和用户信息
						((MyApplication) getApplication()).setUserMap(userMap);
						((MyApplication) getApplication()).setUser(user.get(0));
						setResult(RESULT_OK);
						// Dismissed here because the return below skips the shared dismissal at
						// the end of the method.
						pd.dismiss();
						finish();
						return;
					}
					// A "200" code without user data still counts as a failed registration.
					utils.showToast(getApplicationContext(), "抱歉，注册失败");
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(resultList.get(0).get("msg")));
				}
			}else{
				utils.showToast(getApplicationContext(), "抱歉，注册失败");
			}
			break;
			// The failure code handed to PostDataRunnable.
			case 39319:
				utils.showToast(getApplicationContext(), "抱歉，注册失败");
				break;
		}
		// Reached for every outcome except success, which has already returned.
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
				pd.show();
				try {
					utils.setKeyBoardGone(getApplicationContext(), et_userpsw,
							et_surepsw);
					// Serialized into the single "data" form field. sid and tjh are sent empty,
					// and role is a fixed value.
					JSONObject jo = new JSONObject();
					jo.put("sid", "");
					jo.put("uid", username);
					jo.put("mbp", username);
					// Example: username 13800000000 gives tfn "user13800000000".
					jo.put("tfn", "user" + username);
					jo.put("dwc", utils.getDeviceId(getApplicationContext()));
					jo.put("pwd", et_userpsw.getText().toString());
					jo.put("smscode", vCode);
					jo.put("tjh", "");
					jo.put("role", "systemrole_9b4b895b767745219a514ef095b427ea");
					Map<String, String> map = new HashMap<String, String>();
					map.put("data", jo.toString());
					startRunnable(new PostDataRunnable("CAPool/ClientRegister.aspx", map, handler, 32770,
							39319));
				} catch (JSONException e) {
					utils.showToast(getApplicationContext(), "注册失败，请重试...");
					pd.dismiss();
				}
			}
			break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setpsw);
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		// The message is set once, since this dialog is only ever shown while registering.
		pd.setMessage(getString(R.string.registering_zh_));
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
		username = getIntent().getStringExtra("phoneno");
		vCode = getIntent().getStringExtra("code");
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
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * As in the reset screen, equality is checked first, so the two length bounds apply to the
	 * same string: only 6 to 20 characters pass.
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
