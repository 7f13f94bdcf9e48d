package com.talranix.runnable;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.Resolve;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GET 请求: the reply is parsed with Resolve.resolveXML (or Resolve.json when isReturnJson) and
 * sent as obj of the success message; a failed connection or a non-2xx status sends the network
 * failure code, an unreadable reply the data failure code, both with a null obj.
 */
public class GetDataRunnable implements Runnable {
	private HttpClientUtil httpClientUtil = HttpClientUtil.getInstance();

	private String url;// 请求地址, relative to the domain or absolute

	private Handler handler;

	private int msgWhat_OK;

	private int msgWhat_NETWORK_FAILED;

	private int msgWhat_DATA_FAILED;

	/**
	 * true hands the reply to Resolve.json instead of Resolve.resolveXML.
	 */
	private boolean isReturnJson;

	/**
	 * @param msgWhat_OK
	 *            成功时的消息通知，不等待可以设置为-1
	 * @param msgWhat_NETWORK_FAILED
	 *            网络异常时的消息通知，不等待可以设置为-1
	 * @param msgWhat_DATA_FAILED
	 *            数据异常时的消息通知，不等待可以设置为-1
	 */
	public GetDataRunnable(Context context, String url, Handler handler, int msgWhat_OK,
			int msgWhat_NETWORK_FAILED, int msgWhat_DATA_FAILED) {
		// XML is the reply format unless asked otherwise.
		this(context, url, handler, msgWhat_OK, msgWhat_NETWORK_FAILED, msgWhat_DATA_FAILED, false);
	}

	public GetDataRunnable(Context context, String url, Handler handler, int msgWhat_OK,
			int msgWhat_NETWORK_FAILED, int msgWhat_DATA_FAILED, boolean isReturnJson) {
		this.url = url;
		this.handler = handler;
		this.msgWhat_OK = msgWhat_OK;
		this.msgWhat_NETWORK_FAILED = msgWhat_NETWORK_FAILED;
		this.msgWhat_DATA_FAILED = msgWhat_DATA_FAILED;
		this.isReturnJson = isReturnJson;
	}

	@Override
	public void run() {
		getData(url);
	}

	private void getData(String url) {
		// The body is read in full before parsing, so a read failure sends the network code and a
		// parse failure the data code.
		byte[] body;
		try {
			HttpEntity he = httpClientUtil.getData(url);
			if (he == null) {
				sendMessage(msgWhat_NETWORK_FAILED, null);
				return;
			}
			body = EntityUtils.toByteArray(he);
		} catch (IOException e) {
			Log.e("IOException", "请求失败: " + url);
			sendMessage(msgWhat_NETWORK_FAILED, null);
			return;
		}
		try {
			if (isReturnJson) {
				// The JSON text is decoded as UTF-8 whatever charset the reply declares.
				sendMessage(msgWhat_OK, Resolve.getInstance().json(new String(body, "UTF-8")));
			} else {
				sendMessage(msgWhat_OK, Resolve.getInstance().resolveXML(new ByteArrayInputStream(body)));
			}
		} catch (XmlPullParserException e) {
			Log.e("XmlPullParserException", "解析返回数据异常: " + url);
			sendMessage(msgWhat_DATA_FAILED, null);
		} catch (IOException e) {
			// An IOException here comes from parsing or decoding, not from the connection, so it
			// counts as a data failure.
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
