// Stand-in for the Alipay SDK's PayTask (the payment client can't be had here). It takes the
// order and answers unpaid (resultStatus 4000); only a test's own call to setPaid may make it
// answer paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static boolean paid = false;

	public PayTask(Activity activity) {
	}

	/** For tests only. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", paid ? "9000" : "4000");
		result.put("memo", paid ? "" : "订单支付失败");
		result.put("result", "");
		return result;
	}
}
