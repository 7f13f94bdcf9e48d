/*
 * Shake result dialog that reuses the base dialog with the dialog_result3 layout.
 */
package com.talranix.dialog;

import android.content.Context;

import com.talranix.guojiajia.R;

/**
 * 摇奖次数用完的提示框
 */
public class YaoYiYaoDialog2 extends YaoYiYaoDialog {

	public YaoYiYaoDialog2(Context context, int theme) {
		super(context, theme, R.layout.dialog_result3);
	}
}
