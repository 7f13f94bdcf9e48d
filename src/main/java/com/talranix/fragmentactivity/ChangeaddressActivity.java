/*
 * Edits one delivery address that the caller passes in as the "item" intent extra. init reads that
 * map, setViewData copies its contact, tel and address into the three fields, and the save button
 * checks the input with isSubmit before posting the edits with the record id and the user's sid.
 * handlerMessage reads the reply. On success it writes the new values back into the same map and
 * returns it to the caller with RESULT_OK. The progress dialog is shown on submit and dismissed
 * after any handled message.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 地址修改页面
 *
 */
public class ChangeaddressActivity extends MyBaseFragmentActivity {

	private View view_status_bar;
	private View view_navigation_bar;

	private LinearLayout ll_save;// 保存按钮
	private LinearLayout ll_return;

	private EditText et_name;
	private EditText et_phoneno;
	private EditText et_address;

	/**
	 * The caller's address record. It supplies the id and the original values, and it is changed
	 * in place on success so the returned extra carries the edits.
	 */
	private Map<String, Object> item;
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_save:
			// isSubmit shows its own toast when it rejects the input, so a failed check just ends
			// the click.
			if (isSubmit()) {
				pd.show();
				utils.setKeyBoardGone(getApplicationContext(), et_name);
				utils.setKeyBoardGone(getApplicationContext(), et_phoneno);
				utils.setKeyBoardGone(getApplicationContext(), et_address);
				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "adit");
				// The record id comes from item, not from the form, so the caller's map must carry
				// "id".
				map.put("rid", getParse().isNull(item.get("id")));
				map.put("field_1", et_address.getText().toString());
				map.put("field_5", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
				map.put("field_8", "999,999");
				map.put("field_13", et_name.getText().toString());
				map.put("field_14", et_phoneno.getText().toString());
				// The runnable reports back through handler: handlerMessage treats 32770 as a
				// server reply and 39319 as a connection failure.
				startRunnable(new PostDataRunnable("CAPool/UpdUAddress.aspx", map, handler, 32770, 39319));
			}
			break;
		case R.id.ll_return:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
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
		case 32770:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			// Only the first "result" entry is read. The code "200", compared as a string, means
			// success; any other code shows the server's msg, and an empty list shows the generic
			// failure text.
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList.size() > 0) {
				if ("200".equals(resultList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "地址修改成功");
					// These keys match the ones setViewData and isSubmit read, so the returned map
					// stays consistent with how this screen loads a record.
					item.put("contact", et_name.getText().toString());
					item.put("address", et_address.getText().toString());
					item.put("tel", et_phoneno.getText().toString());
					Intent i = new Intent();
					// The cast holds because item was itself obtained from getSerializableExtra.
					i.putExtra("item", (Serializable) item);
					setResult(RESULT_OK,i);
					finish();
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), getString(R.string.submission_failed_zh));
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(), "网络连接异常");
			break;
		default:
			break;
		}
		// This runs after every branch, including unknown message codes, so the dialog does not
		// stay up after a reply.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_changeaddress);
		// init runs before setViewData and isSubmit, and both of them read item.
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.submitting_zh));
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);

		ll_save = (LinearLayout) findViewById(R.id.ll_save);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);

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

		et_name.setText(getParse().isNull(item.get("contact")));
		et_phoneno.setText(getParse().isNull(item.get("tel")));
		et_address.setText(getParse().isNull(item.get("address")));
	}

	@Override
	protected void initEvent() {
		ll_save.setOnClickListener(this);
		ll_return.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit path goes through finish, so each one gets this slide-out animation.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	/**
	 * 是否提交
	 */
	private boolean isSubmit() {

		/* 名字 */
		if (et_name.getText() == null || et_name.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入收货人姓名");
			return false;
		}
		/* 手机号 */
		if (et_phoneno.getText() == null || et_phoneno.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入手机号码");
			return false;
		}

		// Only the length is checked, not the characters: "1380013800" (10 characters) is
		// rejected, and any 11-character text passes.
		if (et_phoneno.getText().toString().length() != 11) {
			utils.showToast(getApplicationContext(), "请输入11位的手机号码");
			return false;
		}
		/* 如果收货地址 栏 为空 */
		if (et_address.getText() == null || et_address.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入收货人详细地址");
			return false;
		}

		// Saving is refused only when all three fields equal the originals. Changing just the
		// phone number, for example, lets the save through.
		if (et_name.getText().toString().equals(getParse().isNull(item.get("contact"))) && et_address.getText().toString().equals(getParse().isNull(item.get("address"))) && et_phoneno.getText().toString().equals(getParse().isNull(item.get("tel")))) {
			utils.showToast(getApplicationContext(), "没啥变化～");
			return false;
		}

		return true;
	}
}
