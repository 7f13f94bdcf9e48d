package com.talranix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.talranix.contants.OnDialogChildClickListener;
import com.talranix.guojiajia.R;

/**
 * 摇奖结果对话框（未中奖）
 */
public class YaoYiYaoDialog extends Dialog implements View.OnClickListener {
	private int layoutRes;
	private OnDialogChildClickListener l;

	public YaoYiYaoDialog(Context context, int theme) {
		this(context, theme, R.layout.dialog_result1);
	}

	/**
	 * Subclasses choose the result layout, and each layout must contain ll_shake, which onCreate
	 * looks up.
	 */
	protected YaoYiYaoDialog(Context context, int theme, int layoutRes) {
		super(context, theme);
		this.layoutRes = layoutRes;
		// The shake screen stops its sensor before showing a result and starts it again only
		// from the ll_shake click, so back and outside taps must not close the dialog.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);
		findViewById(R.id.ll_shake).setOnClickListener(this);
	}

	public void setOnDialogChildClickListener(OnDialogChildClickListener l) {
		this.l = l;
	}

	@Override
	public void onClick(View v) {
		// The dialog never dismisses itself here, so the listener has to dismiss it.
		if (l != null) {
			l.dialogChildClick(this, v);
		}
	}
}
