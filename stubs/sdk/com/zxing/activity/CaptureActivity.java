// Stand-in for the camera QR scanner com.zxing.activity.CaptureActivity (the camera is a device
// that can't be had here): a plain screen with a field for the scanned text and a confirm button.
// It finishes with RESULT_OK and the text as extra "result", as the scanner does.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad * 3, pad, pad);
		TextView title = new TextView(this);
		title.setText("扫一扫：请输入扫描到的内容");
		title.setTextSize(16);
		final EditText et_result = new EditText(this);
		et_result.setHint("扫描内容");
		Button bt_confirm = new Button(this);
		bt_confirm.setText("确定");
		bt_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("result", et_result.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(title);
		root.addView(et_result);
		root.addView(bt_confirm);
		setContentView(root);
	}
}
