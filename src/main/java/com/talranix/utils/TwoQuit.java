package com.talranix.utils;

import android.content.Context;
import android.os.SystemClock;

/**
 * 再按一次退出: the first back press shows a toast; a second one within 2 s finishes every open
 * activity through CrashHandler.
 */
public class TwoQuit {
	private long lastTime = -1;

	public void finish(Context context) {
		long now = SystemClock.uptimeMillis();
		// uptimeMillis does not jump when the wall clock is changed. A press after more than 2 s
		// starts over.
		if (lastTime < 0 || now - lastTime > 2000) {
			lastTime = now;
			MyUtils.getInstance().showToast(context, "再按一次退出程序");
		} else {
			lastTime = -1;
			CrashHandler.clearActivityList();
		}
	}
}
