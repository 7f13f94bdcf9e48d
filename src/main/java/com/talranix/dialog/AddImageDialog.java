package com.talranix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.talranix.guojiajia.R;

/**
 * 选择图片来源的底部对话框：拍照、相册、取消
 */
public class AddImageDialog extends Dialog implements View.OnClickListener {
	private int width;
	private int height;
	/**
	 * This is null until setOnDialogClickListener is called; clicks before that do nothing.
	 */
	private OnDialogClickListener l;

	public AddImageDialog(Context context, int theme, int width, int height) {
		super(context, theme);
		this.width = width;
		this.height = height;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content must be set before findViewById can find the three buttons.
		setContentView(R.layout.dialog_addimg);
		findViewById(R.id.tv_in_the_to_xiangji).setOnClickListener(this);
		findViewById(R.id.tv_in_the_to_xiangce).setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		// The sizes come from the caller: the screen width, and -1 (MATCH_PARENT) as the height,
		// so the sheet's buttons sit at the bottom of a full-height window.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
	}

	public void setOnDialogClickListener(OnDialogClickListener l) {
		this.l = l;
	}

	/**
	 * The listener decides what each button does and dismisses the dialog itself.
	 */
	@Override
	public void onClick(View v) {
		if (l != null) {
			l.dialogClick(this, v);
		}
	}

	/**
	 * The id of v tells the camera, album and cancel buttons apart.
	 */
	public interface OnDialogClickListener {
		void dialogClick(Dialog dialog, View v);
	}
}
