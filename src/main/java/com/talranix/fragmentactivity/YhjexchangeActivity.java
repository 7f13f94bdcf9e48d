/*
 * Redeems a coupon code typed by the user. Tapping the confirm view checks that the field is not
 * empty, then posts a BindCoupon command to the server through PostDataRunnable, with the user's
 * sid and the code as JSON. handlerMessage receives the reply as code 32770, or 39319 on failure.
 * It finishes with RESULT_OK when the first "result" entry has code "200", and otherwise shows the
 * server's message or a failure toast. Nothing is loaded when the screen opens.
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

public class YhjexchangeActivity extends MyBaseFragmentActivity {
	private View view_status_bar, view_navigation_bar;
	private LinearLayout ll_return;
	private TextView tv_sure;
	private EditText et_Integral;
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.tv_sure:
			// 点击确定
			if (et_Integral.getText()==null||et_Integral.getText().toString().length() <= 0) {
				utils.showToast(getApplicationContext(), "请输入优惠券兑换码");
				break;
			}
			// 确定。
			try {
				// The form carries the command name in "cmd" and a JSON string in "data" that
				// holds usersid and code.
				Map<String, String> mMap = new HashMap<String, String>();
				mMap.put("cmd", "BindCoupon");
				JSONObject jo = new JSONObject();
				jo.put("usersid", getParse().isNull(((MyApplication) getApplication())
						.getUser_2().get("sid")));
				jo.put("code", et_Integral.getText().toString());
				mMap.put("data", jo.toString());
				// The dialog is shown only after the JSON is built, so a JSONException leaves no
				// dialog open.
				pd.show();
				startRunnable(new PostDataRunnable(
						"AMAPI/SimplePlanCmd.aspx", mMap, handler,
						32770,
						39319));
			} catch (JSONException e) {
				e.printStackTrace();
			}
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
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "result");
			if (itemList.size() > 0) {
				// The code is compared as the string "200". A reply that holds it as a number
				// would not match and would fall through to the message branch.
				if ("200".equals(itemList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "优惠券兑换成功");
					setResult(RESULT_OK);
					finish();
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(
							itemList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "优惠券兑换失败");
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(), "优惠券兑换失败");
			break;
		}
		// Closes the dialog for every message code.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_yhqexchange);
		pd = new ProgressDialog(this);
		pd.setMessage("兑换中...");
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

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		tv_sure.setOnClickListener(this);
	}

	/**
	 * Empty, because the request is sent only on confirm.
	 */
	@Override
	protected void getData() {
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
