package com.talranix.runnable;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talranix.utils.HttpClientUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * GET 请求, the reply body sent as a String in obj of the success message; a failed connection
 * or a non-2xx status sends the network failure code, an undecodable body the data failure code.
 */
public class GetStringDataRunnable implements Runnable {
	private HttpClientUtil httpClientUtil = HttpClientUtil.getInstance();

	private String url;

	private Handler handler;

	private int msgWhat_OK;

	private int msgWhat_NETWORK_FAILED;

	private int msgWhat_DATA_FAILED;

	/**
	 * @param msgWhat_OK
	 *            成功时的消息通知，不等待可以设置为-1
	 */
	public GetStringDataRunnable(Context context, String url, Handler handler, int msgWhat_OK,
			int msgWhat_NETWORK_FAILED, int msgWhat_DATA_FAILED) {
		this.url = url;
		this.handler = handler;
		this.msgWhat_OK = msgWhat_OK;
		this.msgWhat_NETWORK_FAILED = msgWhat_NETWORK_FAILED;
		this.msgWhat_DATA_FAILED = msgWhat_DATA_FAILED;
	}

	@Override
	public void run() {
		HttpEntity he;
		try {
			// Only the request is inside this try, so a failure here is a network failure;
			// decoding the body below sends the data code.
			he = httpClientUtil.getData(url);
		} catch (IOException e) {
			Log.e("IOException", "请求失败: " + url);
			sendMessage(msgWhat_NETWORK_FAILED, null);
			return;
		}
		if (he == null) {
			sendMessage(msgWhat_NETWORK_FAILED, null);
			return;
		}
		try {
			// EntityUtils uses the charset the reply declares and falls back to UTF-8 only when
			// none is given.
			sendMessage(msgWhat_OK, EntityUtils.toString(he, "UTF-8"));
		} catch (ParseException e) {
			// EntityUtils throws ParseException when the reply's content type header cannot be
			// parsed.
			sendMessage(msgWhat_DATA_FAILED, null);
		} catch (IOException e) {
			sendMessage(msgWhat_DATA_FAILED, null);
		}
	}

	/**
	 * Nothing is sent when the code is -1 or handler is null.
	 */
	private void sendMessage(int what, Object obj) {
		if (what != -1 && handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
	}
}
