/*
 * Shows a message in a new AlertDialog on each call and forwards the confirm and cancel buttons to
 * the listener set beforehand.
 */
package com.talranix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talranix.contants.OnClickListenerDialog;
import com.talranix.guojiajia.R;

/**
 * 提示对话框：显示一条消息，确定 / 取消 交给监听器
 */
public class ShowBuilderDialog {
	/**
	 * Read only when a button is pressed, so it can still be set after showDialog, up to that
	 * moment.
	 */
	private OnClickListenerDialog l;

	public void setOnClickListener(OnClickListenerDialog l) {
		this.l = l;
	}

	/**
	 * The dialog closes itself after either button; closing it with back runs neither callback.
	 */
	public void showDialog(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						l.determine();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						l.cancel();
					}
				})
				.show();
	}
}
