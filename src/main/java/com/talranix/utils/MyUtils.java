package com.talranix.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 常用工具
 */
public class MyUtils {
	private static MyUtils instance;

	private MyUtils() {
	}

	public static synchronized MyUtils getInstance() {
		if (instance == null) {
			instance = new MyUtils();
		}
		return instance;
	}

	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public int dp2px(Context context, float dp) {
		// +0.5 rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int px2dp(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The file name under the sub-directory dir, which is created if missing; the file itself
	 * need not exist. true keeps it in the app's private files directory (user, login, cart,
	 * configure), false in the cache directory, so the same name gives two different files.
	 */
	public File getCache(Context context, String dir, String name, boolean isPrivate) {
		File folder = new File(isPrivate ? context.getFilesDir() : context.getCacheDir(), dir);
		if (!folder.exists()) {
			// Creates missing parent directories too.
			folder.mkdirs();
		}
		return new File(folder, name);
	}

	/**
	 * A directory under the app's cache directory, created if missing.
	 */
	public File getCache(Context context, String dir) {
		File folder = new File(context.getCacheDir(), dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * The system's ANDROID_ID; when the system has none, an id made once and kept in the app's
	 * preferences.
	 */
	public String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty id counts as missing too.
		if (id == null || id.length() == 0) {
			SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = sp.getString("deviceId", null);
			if (id == null) {
				// 32 hex characters: the UUID without its dashes.
				id = UUID.randomUUID().toString().replace("-", "");
				// commit() writes synchronously, so the id is stored before it is returned.
				sp.edit().putString("deviceId", id).commit();
			}
		}
		return id;
	}

	public void setKeyBoardGone(Context context, EditText... ets) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (EditText et : ets) {
			// Null entries are skipped, so callers may pass fields that are not present.
			if (et != null) {
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Reads time with the SimpleDateFormat pattern inPattern and formats it with the
	 * String.format pattern outFormat, given year, month (1-12), day, hour and minute. Text that
	 * does not match inPattern is returned as given.
	 */
	public String parseTime(String inPattern, String time, String outFormat) {
		try {
			Calendar c = Calendar.getInstance();
			// Non-matching or null text throws and is returned unchanged. E.g. "2016-03-05
			// 09:05:00" with "%d年%d月%d日" gives "2016年3月5日"; unused arguments are ignored.
			c.setTime(new SimpleDateFormat(inPattern, Locale.CHINA).parse(time));
			return String.format(outFormat, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 32 lower-case hex digits of the UTF-8 bytes' MD5.
	 */
	public String MD5(String text) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Two digits per byte keep leading zeros: 0x0a gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return text;
		} catch (IOException e) {
			return text;
		}
	}

	/**
	 * Wraps an HTML fragment in a page that fits the screen width, images included.
	 */
	public String parseHtml(String html) {
		return "<html><head><meta charset=\"utf-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "<style>body{margin:8px;word-wrap:break-word;}img{max-width:100%;height:auto;}</style>"
				+ "</head><body>" + (html == null ? "" : html) + "</body></html>";
	}

	/**
	 * Milliseconds of time read with pattern, 0 when it does not match.
	 */
	public long string2Date(String pattern, String time) {
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(time).getTime();
		} catch (ParseException e) {
			// 0 is also the value of 1970-01-01 00:00 UTC, so it cannot be told apart from that
			// time.
			return 0;
		}
	}

	public String date2String(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}

	/**
	 * The current time in pattern.
	 */
	public String getTime24(String pattern, Locale locale) {
		return new SimpleDateFormat(pattern, locale).format(new Date());
	}

	/**
	 * Decode options that shrink the image at path by a power of two until it fits w x h; null
	 * when its size cannot be read.
	 */
	public BitmapFactory.Options reduceBitmap(int w, int h, String path) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		// Bounds-only decode: 0 or less means the size could not be read.
		if (op.outWidth <= 0 || op.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// 4000 x 3000 into 1000 x 1000 tries 1, 2, then 4, giving 1000 x 750.
		while (op.outWidth / sample > w || op.outHeight / sample > h) {
			sample *= 2;
		}
		op.inSampleSize = sample;
		op.inJustDecodeBounds = false;
		return op;
	}

	/**
	 * A compressed copy of the image at path that fits w x h, saved as JPEG in the cache; its
	 * path, or null on failure.
	 */
	public String reduceBitmap(Context context, int w, int h, String path) {
		BitmapFactory.Options op = reduceBitmap(w, h, path);
		if (op == null) {
			return null;
		}
		Bitmap bm = BitmapFactory.decodeFile(path, op);
		if (bm == null) {
			return null;
		}
		// The sample size only gets within a factor of two; this scale finishes the fit and never
		// enlarges: 1000 x 750 into 800 x 800 gives 0.8, so 800 x 600.
		float scale = Math.min(1f, Math.min((float) w / bm.getWidth(), (float) h / bm.getHeight()));
		Bitmap out = bm;
		if (scale < 1f) {
			out = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * scale)),
					Math.max(1, (int) (bm.getHeight() * scale)), true);
			// Freed only when a scaled copy replaced it; otherwise out is bm and is recycled
			// below.
			bm.recycle();
		}
		String saved = saveBitmap(context, out);
		out.recycle();
		return saved;
	}

	/**
	 * Saves the bitmap as a JPEG (quality 90) under the cache's "image" folder; its path, or
	 * null on failure.
	 */
	public String saveBitmap(Context context, Bitmap bitmap) {
		// The MD5 of the nanosecond clock gives each save its own file name.
		File file = new File(getCache(context, "image"), MD5(System.nanoTime() + "") + ".jpeg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// compress returning false counts as failure.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
				return null;
			}
			fos.flush();
			return file.getPath();
		} catch (IOException e) {
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 判断服务是否开启: whether a service of this class name is running.
	 */
	public boolean isServiceWork(Context context, String serviceClassName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system reports.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		if (list != null) {
			for (ActivityManager.RunningServiceInfo info : list) {
				// Compares the full class name, package included.
				if (info.service.getClassName().equals(serviceClassName)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The system's navigation bar height in pixels, 0 when it defines none.
	 */
	public int getNavigationBarHeight(Context context) {
		// Looks up the platform's own dimen by name; 0 means the platform does not define it.
		int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
