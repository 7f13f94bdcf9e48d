/*
 * Login screen: it checks the phone number and password locally, then posts them with the device
 * id as a JSON "data" field. A successful response is rejected with a dialog when the role matches
 * the own_staff string. Otherwise the entered credentials and user info are stored in
 * MyApplication, a login broadcast is sent, NoticeService is started if it is not running, and the
 * screen finishes with RESULT_OK. A RESULT_OK returning from RegisterActivity triggers the same
 * broadcast, service start and finish. setViewData refills both fields from the stored
 * credentials, and the overridden finish gives every exit the same animation.
 */
package com.talranix.fragmentactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.service.NoticeService;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号登入
 * 
 *
 */
public class LoginActivity extends MyBaseFragmentActivity {
	private LinearLayout ll_back;
	private LinearLayout ll_register;
	private TextView tv_login;
	private TextView tV_forget;
	private EditText et_username;
	private EditText et_userpsd;
	private View view_status_bar;
	private View view_navigation_bar;
	/**
	 * Created non-cancelable in init, shown only once validation passes, and dismissed at the end
	 * of handlerMessage.
	 */
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_register:
			Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
			// Request code 1 is matched in onActivityResult to treat a finished registration as a
			// login.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.tv_login: {
			if (isPostLogin()) {
				pd.show();
				JSONObject jo = new JSONObject();
				try {
					jo.put("uid", et_username.getText().toString());
					jo.put("pwd", et_userpsd.getText().toString());
					jo.put("dwc", utils.getDeviceId(getApplicationContext()));
					Map<String, String> map = new HashMap<String, String>();
					map.put("data", jo.toString());
					// 32770 carries the parsed response and 39319 the network failure; both end in
					// handlerMessage.
					startRunnable(new PostDataRunnable("CAPool/ClientLogin.aspx", map, handler, 32770, 39319));
				} catch (JSONException e) {
					utils.showToast(getApplicationContext(), "登录失败");
				}
			}
			break;
		}
		case R.id.tV_forget:
			intent = new Intent(getApplicationContext(), FindpswActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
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
		case 32770:
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if (getParse().isNull(resultList.get(0).get("code")).equals("200")) {
					ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
					if (userinfList != null && userinfList.size() > 0) {
						Map<String, Object> user = getParse().parseMap(userinfList.get(0));
						// Staff accounts are not stored; the dialog opens and the user stays on
						// this screen.
						if (getString(R.string.own_staff).equals(getParse().isNull(user.get("role")))) {
							showDialog("该账号是内部员工账号，如需登录此账号，请下载我们的员工版客户端进行登录");
						} else {
							// The raw field text is kept so setViewData can refill both fields the
							// next time this screen opens.
							Map<String, String> userMap = new HashMap<String, String>();
							userMap.put("userName", et_username.getText().toString());
							userMap.put("userPWD", et_userpsd.getText().toString());
							((MyApplication) getApplication()).setUserMap(userMap);

							((MyApplication) getApplication()).setUser(user);
							
							utils.showToast(getApplicationContext(), "登录成功~");
							// LocalBroadcastManager delivers this only to receivers registered in
							// the same process.
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("huanBaoJia.user.login.ok"));
							// 判断服务是否开启
							if (!MyUtils.getInstance().isServiceWork(getApplicationContext(), "com.talranix.service.NoticeService")) {
								// 开启服务
								startService(new Intent(getApplicationContext(), NoticeService.class));
							}

							// The result is set before finish so the caller sees RESULT_OK.
							setResult(Activity.RESULT_OK);
							finish();
							overridePendingTransition(R.anim.left_in, R.anim.right_out);
						}
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "登录失败");
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(), "登录失败");
			break;
		default:
			break;
		}
		// Runs after every case, including unknown codes; pd exists once init has run.
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("登录中...");
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_register = (LinearLayout) findViewById(R.id.ll_register);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tV_forget = (TextView) findViewById(R.id.tV_forget);
		et_username = (EditText) findViewById(R.id.et_username);
		et_userpsd = (EditText) findViewById(R.id.et_userpsd);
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
		// If no stored credentials parse to a map, both fields stay empty.
		Map<String, Object> map = getParse().parseMap(((MyApplication) getApplication()).getUserMap());
		if (map != null) {
			et_username.setText(getParse().isNull(map.get("userName")));
			et_userpsd.setText(getParse().isNull(map.get("userPWD")));
		}
	}

	@Override
	protected void initEvent() {
		ll_back.setOnClickListener(this);
		ll_register.setOnClickListener(this);
		tV_forget.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		// Returning true consumes the long press, so the field's default long-press behaviour,
		// such as the text selection menu, does not start.
		et_userpsd.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This branch does not set the user; it relies on whatever the registration screen stored.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("huanBaoJia.user.login.ok"));
			// 判断服务是否开启
			if (!MyUtils.getInstance().isServiceWork(getApplicationContext(), "com.talranix.service.NoticeService")) {
				// 开启服务
				startService(new Intent(getApplicationContext(), NoticeService.class));
			}

			// Passes RESULT_OK on to this screen's caller.
			setResult(resultCode);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		// Placed in finish itself so every exit, including the back button, slides out to the
		// bottom.
		overridePendingTransition(R.anim.no_animation, R.anim.bottom_out);
	}

	/**
	 * 判断能否登录
	 * 
	 * @return 输入是否有效
	 */
	private boolean isPostLogin() {
		// Checks run in order and only the first failure is shown. For example, a 10-character
		// number gets the 11-digit message. Only the length is checked, so any 11 characters pass.
		// A 5-character password fails the minimum of 6.
		boolean flag = false;
		if (et_username.getText() == null || et_username.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入手机号码");
		} else if (et_username.getText().toString().length() != 11) {
			utils.showToast(getApplicationContext(), "请输入11位的手机号码");
		} else if (et_userpsd.getText() == null || et_userpsd.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入密码");
		} else if (et_userpsd.getText().toString().length() < 6) {
			utils.showToast(getApplicationContext(), "密码应为6位数或以上");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 显示dialog
	 */
	private void showDialog(String title) {
		View view = getLayoutInflater().inflate(R.layout.dialog, null);// 加载布局
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView tv_done = (TextView) view.findViewById(R.id.tv_done);
		tv_title.setText(title);
		// Both buttons go to the same listener, which only dismisses the dialog.
		DialogInterface dialog = new AlertDialog.Builder(this).setView(view).show();
		DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(dialog);
		tv_cancel.setOnClickListener(mDialogOnClickListener);
		tv_done.setOnClickListener(mDialogOnClickListener);
	}

	/**
	 * Holds the shown dialog so either button can close it.
	 */
	class DialogOnClickListener implements View.OnClickListener {
		private DialogInterface dialog;

		public DialogOnClickListener(DialogInterface dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}
}
