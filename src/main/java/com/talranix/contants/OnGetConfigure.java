package com.talranix.contants;

import java.util.Map;

/**
 * 获取配置信息（xml/version.xml）的回调
 */
public interface OnGetConfigure {
	/**
	 * 获取成功
	 */
	public void onGetConfigure(Map<String, Map<String, Object>> configure);

	/**
	 * 数据异常
	 */
	public void onDataException();

	/**
	 * 网络异常
	 */
	public void onNetworkException();
}
