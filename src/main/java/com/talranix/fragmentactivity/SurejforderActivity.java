/*
 * Shows one redeemable item passed in the launching intent, loads the user's default delivery
 * address, lets the user pick another address, and posts an order for the item. The chosen address
 * map is stored as the tag of rl_address, and a null tag blocks submission. Requests run on
 * runnables that report back through handler message codes, which handlerMessage dispatches. After
 * any message it dismisses pd. A successful order (code "200") subtracts the item's intg from the
 * cached user map's integral and closes the screen.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurejforderActivity extends MyBaseFragmentActivity {

	private View view_status_bar, view_navigation_bar;
	private RelativeLayout rl_address, rl_chooseaddress;
	private TextView tv_address, tv_name, tv_phoneno, tv_needjf, tv_title,
			tv_abstract, tv_pay;
	private ImageView iv_photo;
	private LinearLayout ll_return;
	private ProgressDialog pd;
	/**
	 * Item map taken from the intent's "item" extra in init. setViewData, the order body and the
	 * success branch all read it, so it must be present.
	 */
	private Map<String, Object> item;

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		// Both address rows open AddressActivity in selection mode with request code 1, and
		// onActivityResult handles the returned address.
		case R.id.rl_chooseaddress:
		case R.id.rl_address:
			Intent intent = new Intent(getApplicationContext(),
					AddressActivity.class);
			intent.putExtra("isSelected", true);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.tv_pay:
			// The tag is set by the 16384 default-address branch or by onActivityResult, and is
			// null when no address exists.
			if (rl_address.getTag() != null) {
				try {
					// The order detail is a JSON array holding a single object built from the
					// item's id, title, intg and img, plus the constant "1" under "m".
					JSONArray ja = new JSONArray();
					JSONObject jo = new JSONObject();
					jo.put("i", getParse().isNull(item.get("id")));
					jo.put("n", getParse().isNull(item.get("title")));
					jo.put("m", "1");
					jo.put("d", getParse().isNull(item.get("intg")));
					jo.put("p", getParse().isNull(item.get("img")));

					ja.put(jo);
					// The form body mixes fixed constants with the user sid, the item's intg, the
					// JSON array string and the selected address sid. Fields 19 to 21 come from
					// the displayed TextViews rather than the tag map.
					Map<String, String> bd = new HashMap<String, String>();
					bd.put("ReId", "0");
					bd.put("field_2", "-1");
					bd.put("field_3", "889900");
					bd.put("field_5", getParse().isNull(
							((MyApplication) getApplication()).getUser_2().get(
									"sid")));
					bd.put("field_6", getParse().isNull(item.get("intg")));
					bd.put("field_7", "0");
					bd.put("field_8", "10");
					bd.put("field_9", ja.toString());
					bd.put("field_10", getParse().isNull(
							((Map<String, Object>) rl_address.getTag()).get(
									"sid")));
					bd.put("field_12", "0");
					bd.put("field_19", getParse().isNull(tv_address.getText()));
					bd.put("field_20", getParse().isNull(tv_name.getText()));
					bd.put("field_21", getParse().isNull(tv_phoneno.getText()));
					bd.put("field_26", "2");
					pd.setMessage("正在提交订单...");
					pd.show();
					// 17152 delivers the parsed response and 17153 signals failure, and
					// handlerMessage handles both.
					startRunnable(new PostDataRunnable(
							"AMAPI/UpdRecharge.aspx", bd, handler, 17152, 17153));
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON error is routed to the same 17153 failure message, so the toast
					// appears and the dialog is dismissed.
					sendHandler(17153, null);
				}
			} else {
				utils.showToast(getApplicationContext(), "请选择收货地址");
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

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		// Codes 16384 to 16386 come from the address request in getData, 17152 and 17153 from the
		// order post, and 17664 carries a payment result.
		switch (msg.what) {
		case 16385:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;
		case 16386:
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			break;
		case 16384:
			// 默认收货地址
			Map<String, Map<String, Object>> addressXML = (Map<String, Map<String, Object>>) msg.obj;
			// Only the first returned address is used. An empty list clears the tag, hides the
			// address row and shows the chooser row instead.
			ArrayList<Map<String, Object>> itemList = Resolve
					.getInstance().getList(addressXML, "item");
			if (itemList.size() > 0) {
				// This local map is the address and shadows the item field.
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
		case 17152:
			// 兑换订单提交结果
			Map<String, Map<String, Object>> submitXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> submitResult = Resolve
					.getInstance().getList(submitXML, "result");
			if (submitResult.size() > 0) {
				if ("200".equals(submitResult.get(0).get("code"))) {
					Map<String, Object> user = ((MyApplication) getApplication())
							.getUser_2();
					// For example, an integral of 500 and an intg of 120 leave 380, which is
					// written back through setUser.
					user.put("integral", getParse().parseInt(
							user.get("integral"))
							- getParse().parseInt(item.get("intg")));
					((MyApplication) getApplication()).setUser(user);
					utils.showToast(getApplicationContext(), "恭喜！兑换成功");
					finish();
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(submitResult.get(0).get("msg")));
				}
				break;
			}
			// 没有返回结果时按提交失败处理
		case 17153:
			utils.showToast(getApplicationContext(), "订单提交失败...");
			break;
		case 17664:
			// 支付
			Map<String, Map<String, Object>> payXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> payResult = Resolve
					.getInstance().getList(payXML, "result");
			if (payResult != null && payResult.size() > 0) {
				Map<String, Object> map = payResult.get(0);
				if ("200".equals(map.get("code"))) {
					utils.showToast(getApplicationContext(), "支付成功");
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(map.get("msg")));
				}
			}
			break;
		}
		// Runs after every message, including codes no case matches.
		if (pd != null) {
			pd.dismiss();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.avtivity_surejforder);
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		// Not cancelable, so the dialog stays until handlerMessage dismisses it.
		pd.setCancelable(false);
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_chooseaddress = (RelativeLayout) findViewById(R.id.rl_chooseaddress);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_phoneno = (TextView) findViewById(R.id.tv_phoneno);
		tv_needjf = (TextView) findViewById(R.id.tv_needjf);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_abstract = (TextView) findViewById(R.id.tv_abstract);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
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
		tv_title.setText(getParse().isNull(item.get("title")));
		tv_abstract.setText(getParse().isNull(item.get("content")));
		// parseInt normalises the cost before it is shown as text.
		tv_needjf.setText((getParse().parseInt(item.get("intg"))) + "");
		// The image URL is the R.string.ip prefix followed by the item's img path.
		imageLoader.displayImage(
				getString(R.string.ip) + getParse().isNull(item.get("img")),
				iv_photo, options);

	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		rl_address.setOnClickListener(this);
		rl_chooseaddress.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		pd.show();
		// User sid and addrsid are concatenated into the AppType value. For example, sid 12 and
		// addrsid 3 give "useraddr_byKHID12_uaddsid3".
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID"
				+ ((MyApplication) getApplication()).getUser_2().get("sid")
				+ "_uaddsid"
				+ ((MyApplication) getApplication()).getUser_2().get("addrsid");
		startRunnable(new GetDataRunnable(getApplicationContext(), url,
				handler, 16384, 16385, 16386));
	}

	@Override
	public void finish() {
		// Every close path, including the successful order, gets the same exit animation through
		// this override.
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Skips result handling when the views have not been bound.
		if (rl_chooseaddress != null) {
			switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// Updates the address rows the same way as the 16384 branch and stores the
					// chosen map as the tag, so tv_pay will accept it.
					Map<String, Object> item = (Map<String, Object>) data
							.getSerializableExtra("item");
					if (item != null) {
						rl_chooseaddress.setVisibility(View.GONE);
						rl_address.setVisibility(View.VISIBLE);
						tv_name.setText(getParse()
								.isNull(item.get("contact")));
						tv_address.setText(getParse().isNull(
								item.get("address")));
						tv_phoneno.setText(getParse().isNull(item.get("tel")));
						rl_address.setTag(item);
					}
				}
				break;

			default:
				break;
			}

		}
	}
}
