/*
 * Keeps the logged-in user, the saved login credentials and a configuration map for the whole app.
 * Each is cached in a field and persisted as a serialized object in a cache file. init loads the
 * user and login on start and publishes the instance as the static context. The getters read the
 * file only while their field is null, and the setters write or delete the file together with the
 * field. getConfigure answers at once from memory or file; otherwise it runs a GetDataRunnable on
 * executorService whose reply reaches the stored OnGetConfigure through handler.
 */
package com.talranix.application;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talranix.base.BaseApplication;
import com.talranix.contants.OnGetConfigure;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Encipher;
import com.talranix.utils.MyUtils;
import com.talranix.utils.SaveListObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends BaseApplication {
	/**
	 * 对应的用户，为空则表示未登录
	 */
	private Map<String, Object> user;
	/**
	 * 对应的账户和密码
	 */
	private Map<String, String> userMap;
	/**
	 * 配置信息
	 */
	private Map<String, Map<String, Object>> configure;
	/**
	 * 获取configure数据的接口
	 */
	private OnGetConfigure onGetConfigure;

	public static Context context;

	@Override
	protected String initDomain() {
		return getString(R.string.ip);
	}
	public static File fileUri;
	@Override
	protected void init() {
		// Warms both caches from disk. The static context is assigned afterwards, so these loads
		// rely on getApplicationContext.
		getUser_2();
		getUserMap();
		context =this;
	}


	public Map<String, Object> getUser_2() {
		// A null field means not yet loaded, so while no file exists the read is retried on every
		// call.
		if (user == null) {
			user = (Map<String, Object>) SaveListObject.getInstance()
					.openObject(MyUtils.getInstance().getCache(getApplicationContext(), "USER/user/.private","userInfo", true));
		}
		return user;
	}

	/**
	 * Null acts as logout: the cached file is deleted before the field is cleared.
	 */
	public void setUser(Map<String, Object> user) {
		if (user == null) {
			MyUtils.getInstance().getCache(getApplicationContext(), "USER/user/.private", "userInfo",
					true).delete();
		} else {
			SaveListObject.getInstance().saveObject(
					MyUtils.getInstance().getCache(getApplicationContext(), "USER/user/.private", "userInfo", true),
					user);
		}
		this.user = user;
	}

	public Map<String, String> getUserMap() {
		if (userMap == null) {
			userMap = (Map<String, String>) SaveListObject.getInstance().openObject(
					MyUtils.getInstance().getCache(getApplicationContext(), "USER/user/.private", "login", true));
			// The password is stored encrypted and decrypted on load. If decryption throws, the
			// map keeps the stored value unchanged.
			if (userMap != null) {
				try {
					String pwd = Encipher.jieMi(userMap.get("userPWD"));
					userMap.put("userPWD", pwd);
				} catch (UnsupportedEncodingException e) {
				} catch (Exception e) {
				}
			}
		}
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
		if (userMap != null) {
			try {
				// Only userName and the encrypted userPWD go into a fresh map, so the in-memory
				// map keeps the plain password. Any exception silently skips saving.
				Map<String, String> saved = new HashMap<>();
				String userName = userMap.get("userName");
				String pwd = Encipher.jiaMi(userMap.get("userPWD"));
				saved.put("userName", userName);
				saved.put("userPWD", pwd);
				SaveListObject.getInstance().saveObject(
						MyUtils.getInstance().getCache(getApplicationContext(), "USER/user/.private", "login", true),
						saved);
			}  catch (Exception e) {
			}
		} else {
			MyUtils.getInstance().getCache(getApplicationContext(), "USER/user/.private", "login", true).delete();
		}
	}

	public synchronized void setConfigure(Map<String, Map<String, Object>> configure) {
		this.configure = configure;
		// Null clears only the field and leaves the file, so the next getConfigure reloads it from
		// disk.
		if (configure != null) {
			SaveListObject.getInstance().saveObject(
					MyUtils.getInstance().getCache(this, "configure", "configure", true), configure);
		}
	}

	public synchronized void getConfigure(OnGetConfigure onGetConfigure) {
		// Stored before the cache check so an asynchronous reply goes to the most recent caller.
		this.onGetConfigure = onGetConfigure;
		if (configure == null) {
			configure = (Map<String, Map<String, Object>>) SaveListObject.getInstance().openObject(
					MyUtils.getInstance().getCache(this, "configure", "configure", true));
		}
		if (configure != null) {
			if (onGetConfigure != null) {
				onGetConfigure.onGetConfigure(configure);
			}
		} else {
			// The three codes match the handler's cases: 32768 carries the map, 39321 reports a
			// network exception and 39320 a data exception. The fetched map is only forwarded to
			// the listener, not stored in configure.
			executorService.execute(new GetDataRunnable(getApplicationContext(), "xml/version.xml", handler,
					32768, 39321, 39320, false));
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the application, so
	 * callbacks run on that thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 32768:
				if (onGetConfigure != null && msg.obj != null) {
					onGetConfigure.onGetConfigure((Map<String, Map<String, Object>>) msg.obj);
					break;
				}
				// no configure delivered: handled as a data exception
			case 39320:
				if (onGetConfigure != null) {
					onGetConfigure.onDataException();
				}
				break;
			case 39321:
				if (onGetConfigure != null) {
					onGetConfigure.onNetworkException();
				}
				break;

			default:
				break;
			}
		};

	};
}
