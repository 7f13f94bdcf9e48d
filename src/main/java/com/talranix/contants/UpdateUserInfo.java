/*
 * Process-wide registry of user-info listeners keyed by name; notifyUserInfo passes the same user
 * map to each registered listener in turn.
 */
package com.talranix.contants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用户信息更新通知：界面按 key 注册监听，用户信息刷新后逐一通知
 */
public class UpdateUserInfo {

	private static UpdateUserInfo instance;

	/**
	 * Insertion-ordered, so listeners are notified in the order their keys were first added;
	 * re-adding a key replaces the listener but keeps its place.
	 */
	private Map<String, OnUpdateUserInfo> listeners = new LinkedHashMap<String, OnUpdateUserInfo>();

	private UpdateUserInfo() {
	}

	/**
	 * Created lazily on the first call; synchronized so two threads cannot each create one.
	 */
	public static synchronized UpdateUserInfo getInstance() {
		if (instance == null) {
			instance = new UpdateUserInfo();
		}
		return instance;
	}

	/**
	 * 注册监听，同一 key 只保留最后一个
	 */
	public void addOnUpdateUserInfo(String key, OnUpdateUserInfo l) {
		listeners.put(key, l);
	}

	/**
	 * 移除 key 对应的监听
	 */
	public void remove(String key) {
		listeners.remove(key);
	}

	/**
	 * 通知所有监听；遍历的是副本，监听里移除自己也不影响本次通知
	 */
	public void notifyUserInfo(Map<String, Object> userInfo) {
		for (OnUpdateUserInfo l : new ArrayList<OnUpdateUserInfo>(listeners.values())) {
			l.notifyUserInfo(userInfo);
		}
	}

	public interface OnUpdateUserInfo {
		public void notifyUserInfo(Map<String, Object> userInfo);
	}
}
