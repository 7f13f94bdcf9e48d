/*
 * Checks the server for a newer build and, when one exists, downloads it and hands the apk to the
 * system installer. run() fetches and parses version.xml, stores the result as the application's
 * configure, and compares the Android item's date with the installed versionCode. It then either
 * asks the user (start screen) or downloads at once. UI work goes through mainHandler; the
 * download runs on BaseApplication.executorService and posts its progress back. In start mode a
 * failed check, a declined update and a finished download each end in sendDone.
 */
package com.talranix.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseApplication;
import com.talranix.guojiajia.R;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 版本更新检查
 * 读取 xml/version.xml 中 title 为 "Android" 的 item：date 为最新的 versionCode，name 为 versionName，
 * 文本为 apk 下载地址（相对地址以域名为前缀）。如：
 * <item title="Android" date="2" name="1.1">download/app.apk</item>
 * isStart 为 true（启动页）：有新版本时弹框询问，检查（及下载）结束后总会向 handler 发送 33024；
 * 为 false（设置页，application context）：用 toast 提示结果，不发送消息。
 */
public class UpdateThread implements Runnable {
	private Handler handler;
	private Context context;
	private boolean isStart;
	/**
	 * Bound to the main looper, so dialogs, toasts, progress updates and the installer start run
	 * on the main thread, whatever thread runs the check.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private Parse mParse = Parse.getInstance();

	public UpdateThread(Handler handler, Context context, boolean isStart) {
		this.handler = handler;
		this.context = context;
		this.isStart = isStart;
	}

	@Override
	public void run() {
		checkVersion();
	}

	private void checkVersion() {
		Map<String, Map<String, Object>> configure = null;
		try {
			configure = getXML(BaseApplication.getDomain() + "xml/version.xml");
		} catch (Exception e) {
		}
		// Reached when the request threw or getXML returned null for a non-200 reply.
		if (configure == null) {
			if (isStart) {
				sendDone();
			} else {
				showToast("检查更新失败，请检查网络");
			}
			return;
		}
		// version.xml is also the application's configure, so the fresh copy replaces the cached
		// one.
		((MyApplication) context.getApplicationContext()).setConfigure(configure);
		Map<String, Object> version = null;
		// Every item is scanned; if several have the title Android, the last one wins.
		for (Map<String, Object> item : Resolve.getInstance().getList(configure, "item")) {
			if ("Android".equals(mParse.isNull(item.get("title")))) {
				version = item;
			}
		}
		// getVersionCode gives 0 when the package cannot be found, so then any positive date
		// counts as newer. For example, date 2 against installed 1 goes on to update; 2 against 2
		// stops here.
		if (version == null || mParse.parseInt(version.get("date")) <= getVersionCode()) {
			if (isStart) {
				sendDone();
			} else {
				showToast("当前已是最新版本");
			}
			return;
		}
		final String name = mParse.isNull(version.get("name"));
		String url = mParse.isNull(version.get("text"));
		// startsWith("http") also lets https addresses through unchanged.
		final String apkUrl = url.startsWith("http") ? url : BaseApplication.getDomain() + url;
		if (isStart) {
			// showUpdateDialog builds an AlertDialog, so it is posted to the main thread rather
			// than run here.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showUpdateDialog(name, apkUrl);
				}
			});
		} else {
			// An application context cannot show a dialog: the download starts at once and the
			// system installer asks the user.
			showToast("发现新版本" + name + "，正在下载...");
			download(apkUrl, null, null);
		}
	}

	/**
	 * 询问是否更新，取消则结束检查
	 */
	private void showUpdateDialog(String name, final String apkUrl) {
		// A finishing activity cannot host the dialog; sendDone still goes out, so the start
		// screen gets its message.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			sendDone();
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage("发现新版本" + name + "，是否现在更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						View view = LayoutInflater.from(context).inflate(R.layout.update_prgress, null);
						ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
						// Not cancelable: only the completion callback in download dismisses it.
						AlertDialog progressDialog = new AlertDialog.Builder(context)
								.setTitle("正在下载")
								.setView(view)
								.setCancelable(false)
								.show();
						download(apkUrl, progress, progressDialog);
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendDone();
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * 后台下载 apk，完成后交给系统安装程序；启动页随后收到 33024
	 */
	private void download(final String apkUrl, final ProgressBar progress, final AlertDialog progressDialog) {
		// The network read runs on the shared executor, and its outcome is reported back on the
		// main thread.
		BaseApplication.executorService.execute(new Runnable() {
			@Override
			public void run() {
				File apk = null;
				try {
					// Any exception, as well as a non-200 reply, leaves apk null, which leads to
					// the failure toast.
					apk = saveApk(apkUrl, progress);
				} catch (Exception e) {
				}
				final File file = apk;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// The progress dialog is gone and sendDone is sent before install, whether
						// or not the download worked.
						if (isStart) {
							sendDone();
						}
						if (file != null) {
							// Posted after 33024, so the installer opens on top of the screen the
							// splash goes on to.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									install(file);
								}
							});
						} else {
							MyUtils.getInstance().showToast(context.getApplicationContext(), "下载失败");
						}
					}
				});
			}
		});
	}

	private File saveApk(String apkUrl, final ProgressBar progress) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		// -1 when the server sends no length; then no progress is posted and the bar stays where
		// it is.
		final int length = conn.getContentLength();
		// The installer must be able to read the file, so external cache is preferred.
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// A fixed name, so each download overwrites the previous update.apk.
		File file = new File(dir, "update.apk");
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			int count = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				if (progress != null && length > 0) {
					// The long multiply keeps count * 100 from overflowing int. For a
					// 30,000,000-byte apk, 30,000,000 * 100 is past Integer.MAX_VALUE; after
					// 15,000,000 bytes, percent is 50.
					final int percent = (int) (count * 100L / length);
					// One post per buffer read, each up to 8192 bytes.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							progress.setProgress(percent);
						}
					});
				}
			}
		} finally {
			// The streams and the connection are released even when a read or write throws;
			// download then treats the exception as a failure.
			out.close();
			in.close();
			conn.disconnect();
		}
		return file;
	}

	/**
	 * 交给系统安装程序
	 */
	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Required because the activity is started from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// A failure to start the installer shows a toast instead of propagating.
			context.getApplicationContext().startActivity(intent);
		} catch (Exception e) {
			MyUtils.getInstance().showToast(context.getApplicationContext(), "无法打开安装程序");
		}
	}

	private Map<String, Map<String, Object>> getXML(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// A non-200 reply yields null, which checkVersion treats like a failed request; the
			// connection is disconnected on every way out.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return Resolve.getInstance().resolveXML(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	@SuppressWarnings("deprecation")
	private int getVersionCode() {
		try {
			// Compared with the item's date in checkVersion.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showToast(final String text) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				MyUtils.getInstance().showToast(context.getApplicationContext(), text);
			}
		});
	}

	/**
	 * 检查结束，通知启动页
	 */
	private void sendDone() {
		// The handler may be null; then nothing is sent.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 33024;
			handler.sendMessage(msg);
		}
	}
}
