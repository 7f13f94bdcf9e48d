package com.talranix.utils;

import com.talranix.base.BaseApplication;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's HTTP client. A url starting with http:// or https:// is used as given; any other is
 * relative to the domain (BaseApplication.getDomain(), the ip string). Each call returns the
 * reply body, already read into memory, or null when the server answers with a status other
 * than 2xx; a failed connection (an https address included) throws IOException.
 */
public class HttpClientUtil {
	private static HttpClientUtil instance;

	private CloseableHttpClient client;

	private HttpClientUtil() {
		// 15 s to connect, 15 s to wait for a pooled connection, 30 s of read silence.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(15000)
				.setConnectionRequestTimeout(15000).setSocketTimeout(30000).build();
		// Only the http scheme is registered: android-all carries old org.apache.http.conn.ssl
		// classes that break HttpClient's SSLConnectionSocketFactory, and the app's hosts are http.
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// At most 10 connections to one host and 20 in all; further callers wait for a free one.
		manager.setDefaultMaxPerRoute(10);
		manager.setMaxTotal(20);
		// One client and pool for the whole app, through getInstance.
		client = HttpClients.custom().setDefaultRequestConfig(config).setConnectionManager(manager).build();
	}

	public static synchronized HttpClientUtil getInstance() {
		if (instance == null) {
			instance = new HttpClientUtil();
		}
		return instance;
	}

	public HttpEntity getData(String url) throws ClientProtocolException, IOException {
		return execute(new HttpGet(toUri(url)));
	}

	/**
	 * Posts the map as UTF-8 form fields (application/x-www-form-urlencoded).
	 */
	public HttpEntity postData(String url, Map<String, String> params)
			throws ClientProtocolException, IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
		}
		return postEntity(url, new UrlEncodedFormEntity(pairs, "UTF-8"));
	}

	/**
	 * Posts content as the UTF-8 text body.
	 */
	public HttpEntity postStringData(String url, String content)
			throws ClientProtocolException, IOException {
		// Null content is sent as an empty body.
		return postEntity(url, new StringEntity(content == null ? "" : content,
				ContentType.create("text/plain", "UTF-8")));
	}

	public HttpEntity postEntity(String url, HttpEntity body) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(toUri(url));
		post.setEntity(body);
		return execute(post);
	}

	private HttpEntity execute(HttpUriRequest request) throws IOException {
		CloseableHttpResponse response = client.execute(request);
		try {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status < 200 || status >= 300 || entity == null) {
				// Consuming the body lets the connection go back to the pool.
				EntityUtils.consume(entity);
				return null;
			}
			// Read fully before close(), after which the stream is gone; callers get a repeatable
			// in-memory entity.
			ByteArrayEntity copy = new ByteArrayEntity(EntityUtils.toByteArray(entity));
			copy.setContentType(entity.getContentType());
			return copy;
		} finally {
			response.close();
		}
	}

	/**
	 * The full address, with characters a URI may not hold (spaces, non-ASCII, a '%' that starts
	 * no escape, e.g. an unfilled "%d") percent-encoded as UTF-8.
	 */
	private URI toUri(String url) throws ClientProtocolException {
		String full = url == null ? "" : url;
		if (!full.startsWith("http://") && !full.startsWith("https://")) {
			String domain = BaseApplication.getDomain();
			// A null domain counts as empty; the missing host is then rejected below.
			full = (domain == null ? "" : domain) + full;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < full.length(); i++) {
			char c = full.charAt(i);
			// A valid escape such as %20 is kept, so an already encoded url is not encoded twice.
			if (c == '%' && i + 2 < full.length() && isHex(full.charAt(i + 1)) && isHex(full.charAt(i + 2))) {
				sb.append(c);
			} else if (c == '%' || c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
				// A surrogate pair is encoded as one character; 中 alone becomes %E4%B8%AD.
				int end = Character.isHighSurrogate(c) && i + 1 < full.length() ? i + 2 : i + 1;
				try {
					for (byte b : full.substring(i, end).getBytes("UTF-8")) {
						sb.append(String.format("%%%02X", b & 0xff));
					}
				} catch (IOException e) {
					throw new ClientProtocolException(e);
				}
				// Skips the low surrogate already encoded with its pair.
				i = end - 1;
			} else {
				sb.append(c);
			}
		}
		try {
			URI uri = URI.create(sb.toString());
			// A relative address such as "/api" with no domain is rejected here instead of in the
			// client.
			if (uri.getHost() == null) {
				throw new ClientProtocolException("no host in " + full);
			}
			return uri;
		} catch (IllegalArgumentException e) {
			throw new ClientProtocolException(e);
		}
	}

	private boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
