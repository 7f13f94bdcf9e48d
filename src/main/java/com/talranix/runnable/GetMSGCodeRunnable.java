package com.talranix.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 获取短信验证码: GET CAPool/GetMSGCode.aspx?mphone=&lt;phone&gt;&amp;type=&lt;reg|fpw&gt;&amp;msg=&lt;text with
 * $vcode$&gt;. The code itself goes to the phone only; the request that uses it sends it on for the
 * server to check. obj of the message is a String: for code "200" the result's text, or its msg
 * when the text is empty (the notice that the code was sent), for any other code the code itself
 * ("Y" already registered, "W" not registered, "500" server error); "EXCEPTION" for a reply without
 * a result, null when the server cannot be reached.
 */
public class GetMSGCodeRunnable implements Runnable {
	private HttpClientUtil httpClientUtil = HttpClientUtil.getInstance();

	private Handler handler;

	private int what;

	private String phone;

	private String message;// 短信内容, $vcode$ stands for the code

	private String type;// "reg" 注册, "fpw" 找回/修改密码

	public GetMSGCodeRunnable(Handler handler, int what, String phone, String message, String type) {
		this.handler = handler;
		this.what = what;
		this.phone = phone;
		this.message = message;
		this.type = type;
	}

	@Override
	public void run() {
		Parse parse = Parse.getInstance();
		String url;
		try {
			// Each value is URL-encoded as UTF-8 so spaces, '&' or Chinese text in the message
			// stay inside one parameter.
			url = "CAPool/GetMSGCode.aspx?mphone=" + URLEncoder.encode(parse.isNull(phone), "UTF-8")
					+ "&type=" + URLEncoder.encode(parse.isNull(type), "UTF-8")
					+ "&msg=" + URLEncoder.encode(parse.isNull(message), "UTF-8");
		} catch (IOException e) {
			// Only reached if UTF-8 encoding failed; it is reported as null, the same as an
			// unreachable server.
			sendMessage(null);
			return;
		}
		byte[] body;
		try {
			HttpEntity he = httpClientUtil.getData(url);
			if (he == null) {
				sendMessage(null);
				return;
			}
			body = EntityUtils.toByteArray(he);
		} catch (IOException e) {
			Log.e("IOException", "获取验证码失败");
			sendMessage(null);
			return;
		}
		try {
			Map<String, Map<String, Object>> mapXML = Resolve.getInstance().resolveXML(new ByteArrayInputStream(body));
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			// A reply without a result is a server fault, not a network one, so it gets
			// "EXCEPTION" rather than null.
			if (resultList.size() == 0) {
				sendMessage("EXCEPTION");
				return;
			}
			// Only the first result is read; any others are ignored.
			String code = parse.isNull(resultList.get(0).get("code"));
			if ("200".equals(code)) {
				String vCode = parse.isNull(resultList.get(0).get("text"));
				sendMessage(vCode.length() > 0 ? vCode : parse.isNull(resultList.get(0).get("msg")));
			} else {
				// Any code but "200" is passed on unchanged so the caller can tell "Y", "W" and
				// "500" apart.
				sendMessage(code);
			}
		} catch (XmlPullParserException e) {
			// A reply that cannot be parsed is reported like one without a result.
			sendMessage("EXCEPTION");
		} catch (IOException e) {
			sendMessage("EXCEPTION");
		}
	}

	/**
	 * Nothing is sent when the code is -1 or handler is null.
	 */
	private void sendMessage(Object obj) {
		if (what != -1 && handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
	}
}
