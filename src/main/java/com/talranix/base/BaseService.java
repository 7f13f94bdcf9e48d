/*
 * Gives services a weak-reference handler that forwards to the abstract handleMessage, the same
 * login rule as the activities, submission to the shared executor, and a notification helper. The
 * handler and the wake lock are both created in onStart, so sendHandler silently drops messages
 * before it runs, and notifyCation needs wl to have been assigned there. onDestroy empties and
 * nulls the handler.
 */
package com.talranix.base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.talranix.application.MyApplication;
import com.talranix.guojiajia.R;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 超类服务
 */
public abstract class BaseService extends Service {

	/**
	 * Read from MyApplication when the service is constructed; startRunnable falls back to
	 * BaseApplication.executorService if this is null.
	 */
	protected ExecutorService executorService = MyApplication.executorService;//线程池实例
	protected MyHandler handler;//前置handler
	protected MyUtils utils = MyUtils.getInstance();//公共工具类
	protected Parse mParse = Parse.getInstance();//分析类实例
	protected PowerManager pm;//电源管理类
	protected PowerManager.WakeLock wl;//唤醒锁

	/**
	 * Receives every message passed to sendHandler, on the thread whose looper created the handler
	 * in onStart.
	 */
	protected abstract void handleMessage(Message msg);

	public class MyHandler extends Handler {
		WeakReference<BaseService> mBaseService;

		@SuppressLint("HandlerLeak")
		public MyHandler(BaseService baseService) {
			mBaseService = new WeakReference<BaseService>(baseService);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mBaseService != null && mBaseService.get() != null) {
				mBaseService.get().handleMessage(msg);
			}
		}
	}

	/**
	 * 用户是否登录
	 */
	protected boolean isLogin() {
		// Logged in when isDsf is true, or else when both a token and a stored userPWD exist.
		boolean isLogin = false;
		Map<String, Object> user = ((MyApplication) getApplication()).getUser_2();
		if (user != null && Parse.getInstance().parseBool(user.get("isDsf"))) {
			isLogin = true;
		} else {
			Map<String, String> userMap = ((MyApplication) getApplication()).getUserMap();
			isLogin = user != null && user.get("token") != null && userMap != null && userMap.get("userPWD") != null;
		}
		return isLogin;
	}

	/**
	 * 服务开始
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The handler is created only once, but a new wake lock object replaces wl on every start;
		// it is created here, not acquired.
		if (handler == null) {
			handler = new MyHandler(this);
		}
		//唤醒
		pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, rather than only
		// keeping it on.
		wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
	}

	/**
	 * 有服务开始命令
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * 服务销毁
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// handler is created only in onStart, so a service that was only bound has none.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
	}

	/**
	 * 发送带对象的handler消息
	 */
	protected void sendHandler(int msg, Object obj) {
		// Messages are dropped while the handler is null, that is, before onStart or after
		// onDestroy.
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = msg;
			message.obj = obj;
			handler.sendMessage(message);
		}
	}

	/**
	 * 发送带Bundle的handler消息
	 */
	protected void sendHandler(int msg, Bundle bundle) {
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = msg;
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * 开启线程
	 */
	protected void startRunnable(Runnable runnable) {
		// A null runnable shows a toast instead of being submitted.
		if (runnable == null) {
			MyUtils.getInstance().showToast(getApplicationContext(), "请求失败...");
			return;
		}
		if (executorService == null) {
			executorService = BaseApplication.executorService;
		}
		executorService.execute(runnable);
	}

	/**
	 * 通知栏 Cation
	 *
	 */
	protected void notifyCation(Intent in, String title, String contentText, int id) {
		// 唤醒屏幕
		wl.acquire(15000);

		wl.release();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP and
		// RESET_TASK_IF_NEEDED reuse an existing task for the target.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// 包裹着开始的Intent，经过该Intent开启相应的activity
		// One pending intent per notification id; UPDATE_CURRENT carries the new intent's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(BaseService.this, id, in,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseService.this);
		// 实例化NotificationCompat.Builder并设置相关属性
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		builder.setContentText(contentText);
		// 设置通知被点击后是否自动取消
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		// DEFAULT_ALL turns on the default sound, vibration and lights.
		builder.setDefaults(Notification.DEFAULT_ALL);
		// 设置通知的点击事件
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// Posting again with the same id replaces the existing notification instead of adding
		// another.
		notificationManager.notify(id, notification);
	}

}
