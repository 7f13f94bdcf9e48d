package com.talranix.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.Resolve;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 上传文件: POST multipart/form-data with every map entry as a UTF-8 text part and every path as a
 * file part named "file" of the given content type ("jpeg" is taken as "image/jpeg"). The XML
 * reply, parsed with Resolve.resolveXML, is obj of the success message; any failure, a missing
 * file included, sends the failure code with a null obj. No progress is reported (every caller
 * passes -1 for it).
 */
public class PostFileRunnable implements Runnable {
	private HttpClientUtil httpClientUtil = HttpClientUtil.getInstance();

	private String url;

	private Map<String, String> params;

	private ArrayList<String> filePaths;

	private int msgWhat_OK;

	private int msgWhat_FAILED;

	private String contentType;

	private Handler handler;

	public PostFileRunnable(String url, Map<String, String> params, ArrayList<String> filePaths,
			int msgWhat_OK, int msgWhat_FAILED, int msgWhat_PROGRESS, String contentType,
			Handler handler) {
		this.url = url;
		this.params = params;
		this.filePaths = filePaths;
		this.msgWhat_OK = msgWhat_OK;
		this.msgWhat_FAILED = msgWhat_FAILED;
		this.contentType = contentType;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			// "----" plus the 32 hex digits of a UUID without dashes gives a 36-character
			// boundary, unlikely to occur inside a file's bytes.
			String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
			// The whole body, files included, is built in memory before sending, so each upload
			// costs its full size in heap.
			ByteArrayEntity body = new ByteArrayEntity(body(boundary));
			// The boundary in this header must be the same string that separates the parts in the
			// body.
			body.setContentType("multipart/form-data; boundary=" + boundary);
			HttpEntity he = httpClientUtil.postEntity(url, body);
			if (he == null) {
				sendMessage(msgWhat_FAILED, null);
			} else {
				byte[] reply = EntityUtils.toByteArray(he);
				sendMessage(msgWhat_OK, Resolve.getInstance().resolveXML(new ByteArrayInputStream(reply)));
			}
		} catch (IOException e) {
			Log.e("IOException", "上传失败: " + url);
			sendMessage(msgWhat_FAILED, null);
		} catch (XmlPullParserException e) {
			Log.e("XmlPullParserException", "上传时解析返回数据异常: " + url);
			sendMessage(msgWhat_FAILED, null);
		}
	}

	private byte[] body(String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Each part is "--boundary", its headers, a blank line, then the value ended by
				// CRLF.
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
				write(out, (e.getValue() == null ? "" : e.getValue()) + "\r\n");
			}
		}
		// No type gives "application/octet-stream", a bare subtype such as "png" becomes
		// "image/png", and a full "text/csv" is kept as given.
		String type = contentType == null || contentType.length() == 0 ? "application/octet-stream"
				: contentType.indexOf('/') < 0 ? "image/" + contentType : contentType;
		if (filePaths != null) {
			for (String path : filePaths) {
				File file = new File(path);
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n");
				// A missing or unreadable file throws FileNotFoundException, an IOException, so
				// nothing is posted and the failure code goes out.
				InputStream in = new FileInputStream(file);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					// Closed in finally so a failed read does not leave the file open.
					in.close();
				}
				write(out, "\r\n");
			}
		}
		// The closing delimiter carries two trailing dashes and marks the end of the body.
		write(out, "--" + boundary + "--\r\n");
		return out.toByteArray();
	}

	private void write(OutputStream out, String s) throws IOException {
		// Headers are written as UTF-8, so a Chinese field or file name goes out as raw UTF-8
		// bytes.
		out.write(s.getBytes("UTF-8"));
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
