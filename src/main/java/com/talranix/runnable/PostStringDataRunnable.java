/*
 * Posts a string body to a server URI on whichever thread runs it and reports the outcome through
 * a Handler. run passes the stored uri and content to postData, which sends them through the
 * shared HttpClientUtil instance, reads the response as UTF-8 text, and parses it as JSON or as
 * XML via Resolve according to isReturnJson. The parsed result goes out as msg.obj with the
 * success code. A null entity or a protocol, IO or XML-parse exception sends the failure code with
 * a null obj. Every field is set once in the constructor, so each run of an instance repeats the
 * same post.
 */
package com.talranix.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.Resolve;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

public class PostStringDataRunnable implements Runnable {
	private HttpClientUtil httpClientUtil = HttpClientUtil.getInstance();

	private boolean isReturnJson;

	private String uri;// 提交的服务器地址

	private String content;// 提交的数据

	private Handler handler;

	private int msgWhat_OK_SUBMISSION;

	private int msgWhat_SUBMISSION_FAILED;

	/**
	 * 如果需要等待数据处理完成以后才让用户操作界面，或者等待消息返回，再将后续的执行代码放到通知后面执行， <br>
	 * handler回调方法中处理消息，例如： <br>
	 * handler = new Handler() { <br>
	 * public void handleMessage(android.os.Message msg) { <br>
	 * dialog.dismiss(); //关闭弹出窗口 也可以不用设置为-1 <br>
	 * if (listener != null) { <br>
	 * listener.submission(msg); <br>
	 * } <br>
	 * }; <br>
	 * }; <br>
	 * 
	 * @param msgWhat_OK_SUBMISSION
	 *            成功时的消息通知，不等待可以设置为-1
	 * @param msgWhat_SUBMISSION_FAILED
	 *            失败时的消息通知，不等待可以设置为-1
	 */
	public PostStringDataRunnable(String uri, String content, Handler handler,
			int msgWhat_OK_SUBMISSION, int msgWhat_SUBMISSION_FAILED,
			boolean isReturnJson) {
		this.uri = uri;
		this.content = content;
		this.handler = handler;
		this.msgWhat_OK_SUBMISSION = msgWhat_OK_SUBMISSION;
		this.msgWhat_SUBMISSION_FAILED = msgWhat_SUBMISSION_FAILED;
		this.isReturnJson = isReturnJson;
	}

	@Override
	public void run() {
		postData(uri, content);
	}

	@SuppressWarnings("unchecked")
	private void postData(String uri, String content) {
		System.out.println("uri=" + uri);
		try {
			HttpEntity he = httpClientUtil.postStringData(uri, content);
			// A missing entity is reported the same way as an exception, with the failure code and
			// no payload.
			if (he == null) {
				sendMessage(msgWhat_SUBMISSION_FAILED, null);
			} else {
				String str = EntityUtils.toString(he, "UTF-8");
				Log.e("数据提交成功：", str);
				// True sends the result of Resolve.json; false parses the text as XML into a map
				// of maps.
				if (isReturnJson) {
					sendMessage(msgWhat_OK_SUBMISSION, Resolve.getInstance().json(str));
				} else {
					// The XML resolver reads from a stream, so the decoded text is turned back
					// into bytes here.
					InputStream in = new ByteArrayInputStream(str.getBytes());
					Map<String, Map<String, Object>> mapXML = Resolve
							.getInstance().resolveXML(in);
					sendMessage(msgWhat_OK_SUBMISSION, mapXML);
				}
			}
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "提交请求异常");
			sendMessage(msgWhat_SUBMISSION_FAILED, null);
		} catch (IOException e) {
			Log.e("IOException", "提交时IO流处理异常");
			sendMessage(msgWhat_SUBMISSION_FAILED, null);
		} catch (XmlPullParserException e) {
			Log.e("XmlPullParserException", "提交时解析返回数据异常");
			sendMessage(msgWhat_SUBMISSION_FAILED, null);
		}
	}

	/**
	 * Nothing is sent when the code is -1 or handler is null, so callers pass -1 to skip waiting.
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
