package com.talranix.contants;

/**
 * 对话框确定、取消按钮监听
 */
public interface OnClickListenerDialog {
	/**
	 * 确定
	 */
	public void determine();

	/**
	 * 取消
	 */
	public void cancel();
}
