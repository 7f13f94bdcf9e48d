/*
 * Shows one exchangeable product, passed in as a serializable map in the "item" extra, and starts
 * an exchange if the user has enough points. setViewData fills the title, content, point cost
 * ("intg") and image from that map. Tapping tv_exchange compares the cost with the user's
 * "integral" value. If the user has too few points, an information dialog is shown. Otherwise the
 * same map is forwarded to SurejforderActivity. The screen makes no network request of its own.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;

import java.io.Serializable;
import java.util.Map;

/**
 * 商品详情界面
 * 
 */
public class GoodsdetailActivity extends MyBaseFragmentActivity {
	private View view_status_bar;
	private View view_navigation_bar;
	private LinearLayout ll_return;
	private TextView tv_exchange;
	private ImageView iv_photo;
	private TextView tv_name;
	private TextView tv_content;
	private TextView tv_integral;
	/**
	 * Product data read from the intent in init; setViewData and onClick read its "title",
	 * "content", "intg" and "img" keys.
	 */
	private Map<String, Object> item;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.tv_exchange:
			int integral = getParse().parseInt(item.get("intg"));
			int userIntegral = getParse().parseInt(((MyApplication) getApplication()).getUser_2().get("integral"));
			// Equal points are enough. Example: a cost of 300 with 300 user points proceeds, while
			// a cost of 500 with 300 points opens the dialog.
			if (integral > userIntegral) {
				dialog();
			} else {
				Intent intent = new Intent(getApplicationContext(), SurejforderActivity.class);
				// The map is passed on whole, so the order screen gets the same keys this screen
				// used.
				intent.putExtra("item", (Serializable) item);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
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

	@Override
	protected void handlerMessage(Message msg) {
	}

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_goodsdetail);
		// The unchecked cast assumes the sender put a Map<String, Object> under "item".
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		tv_exchange = (TextView) findViewById(R.id.tv_exchange);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_integral = (TextView) findViewById(R.id.tv_integral);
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
		ViewGroup.LayoutParams lp = iv_photo.getLayoutParams();
		// Sets the image height to half the screen width, giving a 2:1 box. For example, a
		// 1080-pixel-wide screen gives a 540-pixel-high image.
		lp.height = getWindowManager().getDefaultDisplay().getWidth() / 2;
		iv_photo.setLayoutParams(lp);
		tv_name.setText(getParse().isNull(item.get("title")));
		tv_content.setText(getParse().isNull(item.get("content")));
		tv_integral.setText(getParse().parseInt(item.get("intg")) + "");
		// The image URL is the R.string.ip prefix followed by the item's relative "img" path.
		imageLoader.displayImage(getString(R.string.ip) + getParse().isNull(item.get("img")), iv_photo, options);
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		tv_exchange.setOnClickListener(this);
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
	 * Shows the dialog_point layout. Unlike the dialog in other screens, it stays cancelable, so
	 * back or an outside tap also closes it.
	 */
	protected void dialog() {
		View layout = getLayoutInflater().inflate(R.layout.dialog_point, null);
		TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
		TextView tv_call = (TextView) layout.findViewById(R.id.tv_call);
		final DialogInterface dialog = new AlertDialog.Builder(this).setView(layout).show();
		DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(dialog);
		tv_cancel.setOnClickListener(mDialogOnClickListener);
		tv_call.setOnClickListener(mDialogOnClickListener);
	}

	class DialogOnClickListener implements View.OnClickListener {
		private DialogInterface dialog;

		public DialogOnClickListener(DialogInterface dialog) {
			this.dialog = dialog;
		}

		/**
		 * Both tv_cancel and tv_call only dismiss the dialog; no other action is taken for either.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				dialog.dismiss();
				break;
			}
		}
	}
}
