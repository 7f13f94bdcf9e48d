/*
 * Collects a recipient name, phone number and address and submits them as a new address entry.
 * Tapping ll_save runs isInputValid, then shows pd, hides the keyboard and posts the fields
 * together with the stored user's sid. The reply returns to handlerMessage under code 32770, or
 * 39319 on a network failure. A reply whose first result has code "200" sets RESULT_OK and closes
 * the screen, while any other outcome shows a message and leaves the form open for another try.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewaddressActivity extends MyBaseFragmentActivity {
	private LinearLayout		ll_return;
	private LinearLayout		ll_save;
	private View				view_status_bar;
	private View				view_navigation_bar;
	private EditText			et_name;
	private EditText			et_phoneno;
	private EditText			et_address;

	private ProgressDialog		pd;
	private Map<String, Object>	user;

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
		case 32770:// 数据返回成功
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			// Only the first result entry is read; an empty list is treated as a failed
			// submission.
			ArrayList<Map<String, Object>> result = Resolve.getInstance().getList(mapXML, "result");
			if (result.size() > 0) {
				if ("200".equals(result.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "地址添加成功");
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(result.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), getString(R.string.submission_failed_zh));
			}
			break;
		case 39319:// 网络连接异常
			utils.showToast(getApplicationContext(), "网络连接异常");
			break;
		}
		// Both the success and failure paths end here, so pd is dismissed for either code.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_addnewaddress);
		// Read once when the screen is created; the sid sent on save comes from this map.
		user = ((MyApplication) getApplication()).getUser_2();
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.submitting_zh));
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		ll_save = (LinearLayout) findViewById(R.id.ll_save);
		et_name = (EditText) findViewById(R.id.et_name);
		et_phoneno = (EditText) findViewById(R.id.et_phoneno);
		et_address = (EditText) findViewById(R.id.et_address);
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
		ll_save.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.ll_save:
			if (isInputValid()) {
				pd.show();
				utils.setKeyBoardGone(getApplicationContext(),et_name,et_phoneno,et_address);
				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "adit");
				// rid 0 together with cmd adit is sent for every save from this screen.
				map.put("rid", "0");
				map.put("field_1", et_address.getText().toString());
				map.put("field_5", getParse().isNull(user.get("sid")));
				map.put("field_8", "999,999");
				map.put("field_13", et_name.getText().toString());
				map.put("field_14", et_phoneno.getText().toString());
				startRunnable(new PostDataRunnable("CAPool/UpdUAddress.aspx", map, handler, 32770, 39319));
			}
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	/**
	 * 验证收货人信息是否填写完整
	 */
	private boolean isInputValid(){
		// Checks run in order and only the first failing one shows a toast, so the user fixes one
		// field at a time. The phone number is checked by length only: a 10-character entry passes
		// the empty test and then fails the 11-character test. Returns true only when every check
		// passes.
		if (et_name.getText() == null || et_name.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入收货人姓名");
		} else 
		if (et_phoneno.getText() == null || et_phoneno.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入手机号码");
		} else 
		if (et_phoneno.getText().toString().length() != 11) {
			utils.showToast(getApplicationContext(), "请输入11位的手机号码");
		} else 
		if (et_address.getText() == null || et_address.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入收货人详细地址");
		} else {
			return true;
		}
		return false;
	}

}
