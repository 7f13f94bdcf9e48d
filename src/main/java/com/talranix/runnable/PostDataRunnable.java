package com.talranix.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.Resolve;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * POST 表单: each map entry is one UTF-8 form field (many requests carry a JSON string in
 * "data"). The XML reply, parsed with Resolve.resolveXML, is obj of the success message; any
 * failure sends the failure code with a null obj.
 */
public class PostDataRunnable implements Runnable {
	private HttpClientUtil httpClientUtil = HttpClientUtil.getInstance();

	private String url;// 提交的服务器地址

	/**
	 * The caller's map is kept, not copied; it should not change until run() has finished.
	 */
	private Map<String, String> params;// 提交的表单

	private Handler handler;

	private int msgWhat_OK_SUBMISSION;

	private int msgWhat_SUBMISSION_FAILED;

	/**
	 * @param msgWhat_OK_SUBMISSION
	 *            成功时的消息通知，不等待可以设置为-1
	 * @param msgWhat_SUBMISSION_FAILED
	 *            失败时的消息通知，不等待可以设置为-1
	 */
	public PostDataRunnable(String url, Map<String, String> params, Handler handler,
			int msgWhat_OK_SUBMISSION, int msgWhat_SUBMISSION_FAILED) {
		this.url = url;
		this.params = params;
		this.handler = handler;
		this.msgWhat_OK_SUBMISSION = msgWhat_OK_SUBMISSION;
		this.msgWhat_SUBMISSION_FAILED = msgWhat_SUBMISSION_FAILED;
	}

	@Override
	public void run() {
		try {
			HttpEntity he = httpClientUtil.postData(url, params);
			if (he == null) {
				// A null entity gets the same failure code as an exception, so the caller cannot
				// tell the two apart.
				sendMessage(msgWhat_SUBMISSION_FAILED, null);
			} else {
				// The body is read in full before it is parsed.
				byte[] body = EntityUtils.toByteArray(he);
				sendMessage(msgWhat_OK_SUBMISSION,
						Resolve.getInstance().resolveXML(new ByteArrayInputStream(body)));
			}
		} catch (IOException e) {
			Log.e("IOException", "提交失败: " + url);
			// Connection, read and parse failures all share the one failure code.
			sendMessage(msgWhat_SUBMISSION_FAILED, null);
		} catch (XmlPullParserException e) {
			Log.e("XmlPullParserException", "提交时解析返回数据异常: " + url);
			sendMessage(msgWhat_SUBMISSION_FAILED, null);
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
