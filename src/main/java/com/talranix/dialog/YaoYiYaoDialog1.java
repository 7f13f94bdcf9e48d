/*
 * Shake result dialog that reuses the base dialog with the dialog_result2 layout.
 */
package com.talranix.dialog;

import android.content.Context;

import com.talranix.guojiajia.R;

/**
 * 中奖对话框
 */
public class YaoYiYaoDialog1 extends YaoYiYaoDialog {

	public YaoYiYaoDialog1(Context context, int theme) {
		super(context, theme, R.layout.dialog_result2);
	}
}
