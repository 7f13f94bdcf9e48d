/*
 * Runs a recycling-order screen: it loads the user's address, lets them pick or change it and a
 * visit time, then posts the order as JSON. Server replies come back through handlerMessage, keyed
 * by the message codes given to each runnable. Two view tags hold state: rl_address keeps the
 * chosen address map, and a Boolean on tv_time records whether a time was picked. isPost reads
 * both tags before a submit. The shared progress dialog is shown before each request, and
 * handlerMessage dismisses it.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;
import com.talranix.widget.MyTitleBar;
import com.wheelview.popupwindow.DatePickerPopWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryFragmentActivity extends MyBaseFragmentActivity {

	private View view_status_bar;
	private View view_navigation_bar;
	private MyTitleBar mtb_title;
	private RelativeLayout rl_chooseaddress;
	private RelativeLayout rl_address;
	private RelativeLayout rl_selected_time;
	private TextView tv_name;
	private TextView tv_phoneno;
	private TextView tv_address;
	private TextView tv_time;
	private TextView tv_week; // 周期回收
	private TextView tv_done;
	private LinearLayout ll_button_parent;

	private String title;
	private ProgressDialog pd;

	/**
	 * Created on the first tap of the time row and reused after that, so the picker keeps its
	 * state between openings.
	 */
	private DatePickerPopWindow mDatePickerPopWindow;
	private MyOnSelectedDateListener mMyOnSelectedDateListener = new MyOnSelectedDateListener();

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
		// Order-submit success code given to PostDataRunnable. A "200" reply resets the time text
		// and sets its tag to false, so the next order needs a fresh time pick.
		case 32770:
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList.size() > 0) {
				String code = getParse().isNull(resultList.get(0).get("code"));
				if ("200".equals(code)) {
					showDialog("您的订单已经受理，请耐心等待工作人员上门，若有疑问请联系人工客服：\n" + getString(R.string.server_phone));
					tv_time.setText("上门时间");
					tv_time.setTag(false);
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "订单提交失败");
			}
			break;
		// Address-load success code. The first item fills the address card and is stored as
		// rl_address's tag. An empty list clears the tag, which makes isPost refuse to submit.
		case 16384:
			Map<String, Map<String, Object>> addressXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(addressXML, "item");
			if (itemList.size() > 0) {
				Map<String, Object> item = itemList.get(0);
				rl_chooseaddress.setVisibility(View.GONE);
				rl_address.setVisibility(View.VISIBLE);
				tv_name.setText(getParse().isNull(item.get("contact")));
				tv_address.setText(getParse().isNull(item.get("address")));
				tv_phoneno.setText(getParse().isNull(item.get("tel")));
				rl_address.setTag(item);
			} else {
				rl_address.setTag(null);
				rl_address.setVisibility(View.GONE);
				rl_chooseaddress.setVisibility(View.VISIBLE);
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(), "订单提交失败");
			break;
		case 16385:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		case 16386:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		}
		// Runs after every code, including unknown ones, so each request path that showed pd
		// closes it here. pd must already exist from init.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_recovery);
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.loading));
		title = getIntent().getStringExtra("title");
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		rl_chooseaddress = (RelativeLayout) findViewById(R.id.rl_chooseaddress);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_selected_time = (RelativeLayout) findViewById(R.id.rl_selected_time);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_phoneno = (TextView) findViewById(R.id.tv_phoneno);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_week = (TextView) findViewById(R.id.tv_week);
		tv_done = (TextView) findViewById(R.id.tv_done);
		ll_button_parent = (LinearLayout) findViewById(R.id.ll_button_parent);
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
		mtb_title.setText(title);
		mtb_title.setBackgroundColor(Color.WHITE);
		mtb_title.setLeftImage(R.drawable.bt_back2);
		mtb_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_color));
		// Only the periodic-recycling title shows the week-shift button. It also pads the button
		// row by 15 dp on each side.
		if ("周期回收".equals(title)) {
			tv_week.setVisibility(View.VISIBLE);
			int dp15 = utils.dp2px(getApplicationContext(), 15);
			ll_button_parent.setPadding(dp15, 0, dp15, 0);
		}
	}

	@Override
	protected void initEvent() {
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rl_chooseaddress.setOnClickListener(this);
		rl_address.setOnClickListener(this);
		rl_selected_time.setOnClickListener(this);
		tv_done.setOnClickListener(this);
		tv_week.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		pd.show();
		getAddress();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_address:
		case R.id.rl_chooseaddress:
			// Both the filled card and the empty placeholder open the address list in selection
			// mode. Request code 1 is matched in onActivityResult.
			Intent intent = new Intent(getApplicationContext(), AddressActivity.class);
			intent.putExtra("isSelected", true);
			startActivityForResult(intent, 1);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.tv_done:
			// Users who are not logged in are sent to login, and nothing is posted.
			if (!isLogin()) {
				startLoginActivity(0);
			} else {
				if (isPost()) {
					String date = tv_time.getText().toString();
					Log.i("date", date);
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "RecyOrder");
					JSONObject jo = new JSONObject();
					try {
						jo.put("name", tv_name.getText().toString());
						jo.put("mobile", tv_phoneno.getText().toString());
						jo.put("address", tv_address.getText().toString());
						// The visit time is sent exactly as the picker wrote it into tv_time.
						jo.put("thDoorDate", date);
						jo.put("usersid",
								getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
						// The whole order travels as one JSON string under "data", beside the
						// "cmd" field.
						map.put("data", jo.toString());
						
						// This replaces the loading message set in init, and pd keeps the new text
						// for any later show.
						pd.setMessage("正在提交订单...");
						pd.show();
						
						// Success replies come back as 32770 and failures as 39319. handlerMessage
						// handles both and dismisses pd.
						startRunnable(new PostDataRunnable("AMAPI/SimplePlanCmd.aspx", map, handler,
								32770, 39319));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case R.id.rl_selected_time:
			if (mDatePickerPopWindow == null) {
				mDatePickerPopWindow = new DatePickerPopWindow(getApplicationContext(),
						utils.getTime24("yyyyMMddHHmmss", Locale.CHINESE));
				mDatePickerPopWindow.setAnimationStyle(R.style.dialogWindowAnim);
				mDatePickerPopWindow.setOnSelectedDateListener(mMyOnSelectedDateListener);
			}
			mDatePickerPopWindow.showAtLocation(findViewById(R.id.ll_parent), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.tv_week:
			// The placeholder text means no time has been chosen yet, so there is nothing to
			// shift.
			if (tv_time.getText().toString().equals("上门时间")) {
				utils.showToast(getApplicationContext(), "请选择上门时间");
			} else {
				String[] dates = tv_time.getText().toString().split(" ");
				// The date part is parsed at midnight, and 604800000 ms (7 × 24 × 3600 × 1000) is
				// added. The original time-of-day part is then joined back on, so each tap moves
				// the visit exactly one week later at the same clock time. The text must contain a
				// space for dates[1] to exist.
				long time1 = utils.string2Date("yyyy-MM-dd HH:mm:ss", (dates[0] + " 00:00:00"));
				long time2 = time1 + 604800000;
				String date = utils.date2String("yyyy-MM-dd", time2) + " " + dates[1];
				tv_time.setText(date);
			}

			break;
		}
	}

	class MyOnSelectedDateListener implements DatePickerPopWindow.OnSelectedDateListener {

		@Override
		public void onSelectedDate(String time) {
			tv_time.setText(time);
			// Setting this tag to true is what isPost checks, so text set any other way does not
			// count as a chosen time.
			tv_time.setTag(true);
		}

	}

	@Override
	public void finish() {
		super.finish();
		// Plays the reverse of the slide used when opening the address screen.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// The address screen returns its selected row under "item". The card is filled the
				// same way as the address-load reply, so isPost sees a Map tag either way.
				Map<String, Object> item = (Map<String, Object>) data.getSerializableExtra("item");
				if (item != null) {
					if (rl_chooseaddress != null) {
						rl_chooseaddress.setVisibility(View.GONE);
						rl_address.setVisibility(View.VISIBLE);
						tv_name.setText(getParse().isNull(item.get("contact")));
						tv_address.setText(getParse().isNull(item.get("address")));
						tv_phoneno.setText(getParse().isNull(item.get("tel")));
						rl_address.setTag(item);
					}
				}
			}
			break;
		}
	}

	/**
	 * 获取地址信息
	 */
	private void getAddress() {
		StringBuffer sb = new StringBuffer();
		// The customer sid and address sid are joined straight into the AppType value, between
		// fixed markers. Success, network-error and data-error replies use 16384, 16385 and 16386.
		sb.append("AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID");
		sb.append(((MyApplication) getApplication()).getUser_2().get("sid"));
		sb.append("_uaddsid");
		sb.append(((MyApplication) getApplication()).getUser_2().get("addrsid"));
		startRunnable(new GetDataRunnable(getApplicationContext(), sb.toString(), handler, 16384,
				16385, 16386));
	}

	/**
	 * Checks in order: an address, then a picked time, then that the time is in the future. It
	 * shows a toast for the first check that fails and returns false.
	 */
	private boolean isPost() {
		boolean tag = false;
		if (rl_address.getTag() != null && rl_address.getTag() instanceof Map<?, ?>) {
			if (getParse().parseBool((tv_time.getTag()))) {
				// The first 16 characters hold "yyyy-MM-dd HH:mm" (10 + 1 + 5). Adding ":00" gives
				// the seconds that the parse format requires.
				String visitTime = tv_time.getText().toString().substring(0, 16) + ":00";
				long visitMillis = utils.string2Date("yyyy-MM-dd HH:mm:ss", visitTime);
				long nowMillis = System.currentTimeMillis();
				// An equal or earlier time is rejected, so the visit must be strictly after the
				// moment of submitting.
				if (visitMillis > nowMillis) {
					tag = true;
				} else {
					utils.showToast(getApplicationContext(), "上门时间必须大于当前时间");
				}
			} else {
				utils.showToast(getApplicationContext(), "请选择上门时间");
			}
		} else {
			utils.showToast(getApplicationContext(), "请选择上门地址");
		}

		return tag;
	}

	/**
	 * Shows the order-accepted message in a custom layout. It cannot be cancelled, so only its
	 * buttons close it.
	 */
	private void showDialog(String title) {
		final View view = getLayoutInflater().inflate(R.layout.dialog, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView tv_done = (TextView) view.findViewById(R.id.tv_done);
		tv_title.setText(title);
		final DialogInterface dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).show();
		DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(dialog);
		tv_cancel.setOnClickListener(mDialogOnClickListener);
		tv_done.setOnClickListener(mDialogOnClickListener);
	}

	class DialogOnClickListener implements View.OnClickListener {
		private DialogInterface dialog;

		public DialogOnClickListener(DialogInterface dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_cancel:
				dialog.dismiss();
				break;
			default:
				dialog.dismiss();
				break;
			}
		}
	}
}
