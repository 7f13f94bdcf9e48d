/*
 * Callback for a tap on a child view inside a dialog.
 */
package com.talranix.contants;

import android.app.Dialog;
import android.view.View;

/**
 * 对话框内子控件点击监听
 */
public interface OnDialogChildClickListener {
	public void dialogChildClick(Dialog dialog, View view);
}
