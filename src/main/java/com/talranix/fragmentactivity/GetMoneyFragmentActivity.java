/*
 * Shows the result of a scanned QR code and lets a logged-in user redeem it through the server.
 * getData reads the JSON in the "result" extra and checks it; a valid code is kept as the tag of
 * tv_money, and the price is shown as its text. Tapping tv_receive posts a UseRechargeCard command
 * with that code and the user's sid. The reply arrives in handlerMessage as message 0x8002 (reply)
 * or 0x9997 (failure). showDialog's single confirm button closes the whole screen.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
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

/**
 * 扫送啊界面2
 * 
 */
public class GetMoneyFragmentActivity extends MyBaseFragmentActivity {
	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;
	private TextView tv_receive;
	private TextView tv_money;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		// The code sent here is read back from tv_money's tag, which getData sets only when the
		// scanned data passed its checks.
		case R.id.tv_receive:
			if (isLogin()) {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "UseRechargeCard");
					JSONObject jo = new JSONObject();
					jo.put("code", getParse().isNull(tv_money.getTag()));
					jo.put("usersid", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
					jo.put("type", "3");
					map.put("data", jo.toString());
					// The progress dialog stays up until handlerMessage dismisses it for whichever
					// reply arrives.
					pd.show();
					// 0x8002 is the reply message id and 0x9997 the failure id; both are handled
					// in handlerMessage.
					startRunnable(new PostDataRunnable("AMAPI/SimplePlanCmd.aspx", map, handler, 0x8002, 0x9997));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// When not logged in, nothing is posted and the user goes to login instead.
				startLoginActivity(0);
			}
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

	/**
	 * Built in init as non-cancelable, so the user cannot dismiss it while a request is pending.
	 */
	private ProgressDialog pd;

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 0x8002:// UseRechargeCard
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(map, "result");
			// Only the first entry of the "result" list is checked, and a code of "200" counts as
			// success.
			if (resultList.size() > 0) {
				if ("200".equals(resultList.get(0).get("code"))) {
					showDialog("领取成功");
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
				break;
			}
			// empty result: treated as a failure
		case 0x9997:
			utils.showToast(getApplicationContext(), "充值失败，请重试...");
			break;
		}
		// This runs after every message, including an unknown what, so the progress dialog never
		// stays up after a reply.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_scanok);
		pd = new ProgressDialog(this);
		pd.setMessage("领取中...");
		pd.setCancelable(false);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		tv_money = (TextView) findViewById(R.id.tv_money);
		tv_receive = (TextView) findViewById(R.id.tv_receive);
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
		tv_receive.setOnClickListener(this);
		ll_return.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		String result = getIntent().getStringExtra("result");
		try {
			JSONObject jo = new JSONObject(result);
			String price = jo.optString("price");
			String code = jo.optString("code");
			// A price of zero or below fails here, before the code is looked at. Example: price
			// "12.5" with a 16-character code shows "￥12.50"; price "0" shows the invalid dialog,
			// whose button closes the screen.
			if (getParse().parseDouble(price) <= 0) {
				showDialog("二维码无效");
			} else {
				if (getParse().isNull(code).length() != 16) {
					showDialog("二维码无效");
				} else {
					tv_money.setText("￥" + String.format("%.2f", getParse().parseDouble(price)));
					tv_money.setTag(code);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Data that is not valid JSON gets the same invalid dialog, so the user can only leave
			// the screen.
			showDialog("二维码无效");
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	private void showDialog(String title) {
		View view = getLayoutInflater().inflate(R.layout.dialog, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		View view2 = view.findViewById(R.id.view2);
		TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView tv_done = (TextView) view.findViewById(R.id.tv_done);
		tv_title.setText(title);
		view2.setVisibility(View.GONE);
		tv_cancel.setVisibility(View.GONE);
		// Non-cancelable and with the cancel button hidden, so tv_done is the only way out, and it
		// also finishes the activity.
		final DialogInterface dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).show();
		DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(dialog);
		tv_done.setOnClickListener(mDialogOnClickListener);
	}

	/**
	 * Closes the dialog on any click, and on tv_done also finishes the activity.
	 */
	class DialogOnClickListener implements View.OnClickListener {
		private DialogInterface dialog;

		public DialogOnClickListener(DialogInterface dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_done:
				finish();
				break;
			}
			dialog.dismiss();
		}
	}
}
