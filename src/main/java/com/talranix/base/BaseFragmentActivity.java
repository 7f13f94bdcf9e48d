/*
 * Builds a base activity that lays the window out edge to edge on KitKat and later, measures the
 * status and navigation bars, and sizes the subclass's spacer views to match. onCreate runs a
 * fixed template: childInit, init, initView, then status spacer sizing and a keyboard-height
 * listener, an optional logout check, and finally setViewData, initEvent and getData. Two
 * weak-reference handlers share the main looper: MyHandler forwards to the subclass's
 * handlerMessage, while BaseHandler runs a token check every 30 seconds between onResume and
 * onPause when isToken is true. onDestroy empties and nulls both handlers, so later sendHandler
 * calls are dropped.
 */
package com.talranix.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.talranix.application.MyApplication;
import com.talranix.contants.UpdateUserInfo;
import com.talranix.fragmentactivity.LoginActivity;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.CrashHandler;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * FragmentActivity 基类
 * 设置沉浸式状态栏
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Set from getLocalClassName in onCreate, so it is null until then.
	 */
	protected String TAG;//定义日志标志
	protected MyUtils utils;
	protected Context mContext;//上下文
	/**
	 * Nulled in onDestroy; sendHandler checks for null, so messages sent after destruction are
	 * dropped.
	 */
	protected MyHandler handler = new MyHandler(this);
	/**
	 * Both heights stay 0 on releases before KitKat or when the reflective lookup in onCreate
	 * fails, which collapses the spacer views.
	 */
	protected int statusBarHeight;//状态栏高度
	protected int navigationBarHeight;//导航栏高度
	protected DisplayMetrics dm = new DisplayMetrics();//屏幕信息类
	/**
	 * onCreate begins one transaction here; replaceFragment begins and commits a new one on each
	 * call and stores it in this field.
	 */
	protected FragmentTransaction ft;//Fragment管理类
	protected ImageLoader imageLoader = ImageLoader.getInstance();//ImageLoader
	protected DisplayImageOptions options;//共用options
	protected DisplayImageOptions pagerOptions;//滚动页面options
	protected DisplayImageOptions userOptions;//个人头像options
	protected ImageLoadingListener mAnimateFirstDisplayListener = new MyBaseAdapter.AnimateFirstDisplayListener();//图片首次显示监听
	protected ExecutorService executorService;//公共线程池
	protected Animation animation;//公共动画
	/**
	 * False by default, so the periodic token check in onResume and onPause runs only when a
	 * subclass sets this to true.
	 */
	protected boolean isToken = false;//是否定时校验用户token
	/**
	 * When true and isLogin() is false, onCreate broadcasts logout, shows TokenDialog and replaces
	 * the stored user with an empty map.
	 */
	protected boolean isUserMapNull = false;//userMap是否为空
	/**
	 * Holds the latest userinf row that BaseHandler received with code "200".
	 */
	private Map<String, Object> user;//用户信息map
	private BaseHandler baseHan = new BaseHandler(this);//公共handler对象
	/**
	 * Both animations are applied by every showItemActivity and showItemActivityForResult
	 * overload.
	 */
	private final int enterAnim = android.R.anim.slide_in_left;
	private final int exitAnim = android.R.anim.slide_out_right;
	private View view_status_bar;//顶部透明条
	private View view_bottom;//底部透明条

	/**
	 * 子类初始化方法
	 */
	protected abstract void init(Bundle savedInstanceState);

	/**
	 * 子类 Ui 初始化
	 */
	protected abstract void initView();

	/**
	 * 给 UI 控件赋值方法
	 */
	protected abstract void setViewData();

	/**
	 * 事件初始化方法
	 */
	protected abstract void initEvent();

	/**
	 * 用于获取数据
	 */
	protected abstract void getData();

	/**
	 * 统一处理handler消息，子类直接实现
	 */
	protected abstract void handlerMessage(Message msg);

	/**
	 * 获取状态栏View，实现沉浸式状态栏后即为顶部透明条上的 View
	 */
	protected abstract View getStatusBarView();

	/**
	 * 获取底部透明条上的 View
	 */
	protected abstract View getBottomView();


	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CrashHandler.add(this);
		mContext = this;
		super.onCreate(savedInstanceState);
		executorService = BaseApplication.executorService;
		utils = MyUtils.getInstance();
		statusBarHeight = 0;
		navigationBarHeight = 0;
		// Must run before any content view is set, which is why it comes before init and initView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置沉浸式状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Reads the platform's internal status_bar_height resource id by reflection; any
			// failure leaves both heights at 0, and in this branch the exception is swallowed.
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Object obj = dimenClass.newInstance();
				Field field = dimenClass.getField("status_bar_height");
				// The field holds a resource id, which is parsed from its string form and then
				// converted to pixels.
				int height = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = getResources().getDimensionPixelSize(height);
				navigationBarHeight = utils.getNavigationBarHeight(getApplicationContext());
			} catch (Exception e) {
			}

			// A translucent status bar lets content draw under it; the status spacer sized below
			// fills that space.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Object obj = dimenClass.newInstance();
				Field field = dimenClass.getField("status_bar_height");
				int height = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = getResources().getDimensionPixelSize(height);
				navigationBarHeight = utils.getNavigationBarHeight(getApplicationContext());
			} catch (Exception e) {
				loge("get status bar height fail");
				e.printStackTrace();
			}

			Window window = getWindow();
			// On Lollipop and later the translucent flags are cleared and full-screen layout flags
			// are used instead; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent
			// bar colours below to take effect.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		}
		TAG = getLocalClassName();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 获取Fragment事务
		ft = getSupportFragmentManager().beginTransaction();
		// Runs before the image options are assigned, so an override cannot use options,
		// pagerOptions or userOptions yet.
		childInit();
		//初始化全局变量
		options = BaseApplication.options;
		pagerOptions = BaseApplication.pagerOptions;
		userOptions = ((BaseApplication) getApplication()).getUserHeadOptions();
		init(savedInstanceState);
		// initView must create the views that getStatusBarView and getBottomView return, because
		// both are read right after it.
		initView();
		view_status_bar = getStatusBarView();
		view_bottom = getBottomView();
		// 设置状态栏透明条
		if (view_status_bar != null) {
			ViewGroup.LayoutParams lp = view_status_bar.getLayoutParams();
			lp.height = statusBarHeight;
			view_status_bar.setLayoutParams(lp);
		}
		// 获取键盘高度，当为0时键盘隐藏
		final ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
		// Runs on every layout pass of the decor view, including the ones caused by the keyboard
		// opening or closing.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				int screenHeight = getWindow().getDecorView().getRootView().getHeight();
				// Example on KitKat or later: root height 1920, visible bottom 1794, navigation
				// bar 126 gives 0, so the keyboard is hidden; a visible bottom of 1000 gives 794.
				int heightDifference = screenHeight - (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? (r.bottom + navigationBarHeight) : r.bottom);
				onKeyboardHeight(heightDifference);
			}
		});
		// 判断是否退出登录
		if (isUserMapNull && !isLogin()) {
			Intent lIntent = new Intent("huanBaoJia.user.logout.ok");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lIntent);
			// Here the stored user becomes an empty map, whereas the dialog's button later sets it
			// to null.
			new TokenDialog(mContext).init();
			((MyApplication) getApplication()).setUser(new HashMap<String, Object>());
		}
		// 赋值
		setViewData();
		initEvent();
		getData();
	}

	/**
	 * 日志方法，当前为空实现
	 */
	private void loge(String msg) {
	}

	/**
	 * 子类初始化实现
	 */
	protected void childInit() {
	}

	/**
	 * 当修改了键盘高度时调用此方法，设置键盘透明条高度
	 */
	protected void onKeyboardHeight(int keyboardHeight) {
		// setLayoutParams requests another layout, which fires onGlobalLayout again; the
		// inequality check stops that once the height matches. The bottom spacer covers the
		// navigation bar plus any keyboard height.
		if (view_bottom != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && view_bottom.getLayoutParams().height != navigationBarHeight + keyboardHeight) {
			ViewGroup.LayoutParams lp = view_bottom.getLayoutParams();
			lp.height = navigationBarHeight + keyboardHeight;
			view_bottom.setLayoutParams(lp);
		}
	}

	/**
	 * 跳转 Activity
	 */
	public void showItemActivity(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startActivity(intent);
		// Called right after startActivity so that the slide animations replace the default
		// transition.
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 传递参数跳转 Activity
	 */
	public void showItemActivity(Bundle extras, Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		intent.putExtras(extras);
		startActivity(intent);
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 跳转到某个 Activity 并等待返回结果
	 */
	public void showItemActivityForResult(Class<?> cls, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 传递参数跳转到某个 Activity
	 */
	public void showItemActivityForResult(Bundle extras, Class<?> cls, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		intent.putExtras(extras);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 判断 Activity 是否在后台
	 */
	protected boolean isBackground() {
		boolean isBackground = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// The loop stops at the first process whose name equals the package name. The result is
		// false only when that process has IMPORTANCE_FOREGROUND; if none matches, it stays false.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isBackground = false;
				} else {
					isBackground = true;
				}
				break;
			}
		}
		return isBackground;
	}

	@Override
	protected void onResume() {
		// The first check runs at once; case 65537 in BaseHandler then schedules each next one, so
		// polling continues until onPause removes the pending message.
		super.onResume();
		// 判断用户是否登录,有无"在其他设备登录"等等
		if (isToken && ((MyApplication) getApplication()).getUser_2() != null)
			baseHan.sendEmptyMessage(65537);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isToken && ((MyApplication) getApplication()).getUser_2() != null)
			baseHan.removeMessages(65537);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queues are emptied before the fields are nulled, so no delayed token check fires after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		baseHan.removeCallbacksAndMessages(null);
		handler = null;
		baseHan = null;
		/** 清除imageLoader缓存 **/
		imageLoader.clearMemoryCache();
		/** 修复 inputmanager leak **/
		fixInputMethodManagerLeak(this);
		System.gc();
	}

	/**
	 * 公共的handler消息 处理.
	 */
	class BaseHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * handleMessage ignores messages once it is gone.
		 */
		private WeakReference<BaseFragmentActivity> mBaseFragmentActivity;

		public BaseHandler(BaseFragmentActivity activity) {
			mBaseFragmentActivity = new WeakReference<BaseFragmentActivity>(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mBaseFragmentActivity != null && mBaseFragmentActivity.get() != null)
				switch (msg.what) {
					// Sends the stored token to the server through a GetDataRunnable, whose reply
					// comes back as message 65536, then schedules itself again in 30000 ms. When
					// no user is stored, nothing is rescheduled and polling stops.
					case 65537:// 定时判断用户是否登录、有无"在其他设备登录"等等
						if (baseHan != null) {
							Map<String, Object> mapUser = ((MyApplication) getApplication()).getUser_2();
							if (mapUser != null) {
								String url = "CAPool/UpdClienter.aspx?token=" + getParse().isNull(mapUser.get("token"));
								startRunnable(new GetDataRunnable(getApplicationContext(), url, baseHan, 65536,
										-1, -1, false));
								baseHan.sendEmptyMessageDelayed(65537, 30000);
							}
						}
						break;
					case 65536:// 接收到数据
						// The reply is read as a map of sections; an empty or missing "result"
						// list changes nothing, and polling goes on through the message already
						// scheduled.
						Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
						ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(mapXML, "result");
						if (list != null && list.size() > 0) {
							// 根据返回的状态200是回调正确，否则为程序出错
							if (getParse().isNull(list.get(0).get("code")).equals("200")) {
								ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
								if (userinfList != null && userinfList.size() > 0) {
									user = userinfList.get(0);
									Map<String, Object> mapUser = ((MyApplication) getApplication()).getUser_2();
									if (mapUser != null) {
										// The new row takes isDsf from the stored user, parsed to
										// a boolean, before it is saved and pushed to
										// UpdateUserInfo listeners.
										user.put("isDsf", Parse.getInstance().parseBool(mapUser.get("isDsf")));
										//保存数据
										((MyApplication) getApplication()).setUser(user);
										//更新顾客信息状态
										UpdateUserInfo.getInstance().notifyUserInfo(user);
									}
								}
								//回调错误
							} else if (baseHan != null) {
								baseHan.removeMessages(65537);
								Intent lIntent = new Intent("huanBaoJia.user.logout.ok");
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lIntent);
								new GetTokenDialog(mContext).init();
							}
						}
						break;
					default:
						break;
				}
		}

	}

	/**
	 * 在其他设备登录提示dialog.
	 */
	class GetTokenDialog extends AlertDialog.Builder {

		/**
		 * Shows a non-cancelable dialog whose only button clears the stored user, broadcasts
		 * logout, empties the activity list and returns to MainActivity with CLEAR_TOP, finishing
		 * this screen.
		 */
		public GetTokenDialog(Context context) {
			super(context);
		}

		@SuppressLint("NewApi")
		public GetTokenDialog(Context context, int theme) {
			super(context, theme);
		}

		public void init() {
			// Because setCancelable(false) is set, the dialog can only be left through the button,
			// so the logout steps always run.
			this.setTitle(getString(R.string.app_name))
					.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
					// 设置内容
					.setMessage("您的账号在其他设备登录，若不是本人操作请尽快更改密码！")
					// 设置确定按钮
					.setNegativeButton(
							"确  定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MyApplication) getApplication()).setUser(null);
									Intent lIntent = new Intent("huanBaoJia.user.logout.ok");
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lIntent);
									CrashHandler.clearActivityList();
									Intent intent = new Intent();
									intent.setClass(getApplicationContext(), MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
									overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
								}
							})
					// 设置为false
					.setCancelable(false).show();
		}
	}

	/**
	 * 登录验证过期提示dialog.
	 */
	class TokenDialog extends AlertDialog.Builder {

		/**
		 * Follows the same flow as GetTokenDialog; only the message text differs.
		 */
		public TokenDialog(Context context) {
			super(context);
		}

		@SuppressLint("NewApi")
		public TokenDialog(Context context, int theme) {
			super(context, theme);
		}

		public void init() {
			this.setTitle(getString(R.string.app_name))
					.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
					// 设置内容
					.setMessage("您的账号验证已过期，请重新登录！")
					// 设置确定按钮
					.setNegativeButton(
							"确  定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MyApplication) getApplication()).setUser(null);
									Intent lIntent = new Intent("huanBaoJia.user.logout.ok");
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lIntent);
									CrashHandler.clearActivityList();
									Intent intent = new Intent();
									intent.setClass(getApplicationContext(), MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
									overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
								}
							})
					// 设置为false
					.setCancelable(false).show();
		}
	}

	@Override
	public void finish() {
		/**清除Activity列表中已经关闭的Activity**/
		CrashHandler.remove(this);
		super.finish();
	}

	/**
	 * Fragment方法
	 */
	protected void replaceFragment(Fragment fragment) {
		// Uses the window's content frame and does not add the change to the back stack.
		replaceFragment(fragment, false);
	}

	protected void replaceFragment(Fragment fragment, boolean addToBackStack) {
		replaceFragment(fragment, android.R.id.content, addToBackStack);
	}

	/**
	 * 提供替换Fragment管理方法.
	 *
	 * @param fragment       the fragment
	 * @param containerId    资源ID
	 * @param addToBackStack 是否添加回退栈
	 */
	protected void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack) {
		// A committed transaction cannot be reused, so a fresh one is begun on each call.
		ft = getSupportFragmentManager().beginTransaction();
		// A containerId of 0 means nothing is replaced. The one- and two-argument overloads pass
		// the window's content frame, android.R.id.content.
		if (containerId != 0) {
			ft.replace(containerId, fragment);
		}
		if (addToBackStack) {
			// Adds an unnamed entry, so Back undoes this replacement.
			ft.addToBackStack(null);
		}

		// Allows committing after onSaveInstanceState without an exception, but the change can be
		// lost if the state is later restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 修复内存泄露
	 */
	private void fixInputMethodManagerLeak(Context destContext) {
		if (destContext == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		String[] fieldNames = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
		Field f = null;
		Object obj_get = null;
		for (int i = 0; i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];
			try {
				f = imm.getClass().getDeclaredField(fieldName);
				if (!f.isAccessible()) {
					f.setAccessible(true);
				}
				obj_get = f.get(imm);
				if (obj_get != null && obj_get instanceof View) {
					View v_get = (View) obj_get;
					if (v_get.getContext() == destContext) { // 被InputMethodManager持有引用的context是想要目标销毁的
						f.set(imm, null); // 置空，破坏掉path to gc节点
					} else {
						// 不是想要目标销毁的，即为又进了另一层界面了，不要处理，避免影响原逻辑,也就不用继续for循环了
						break;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * 获取 Parse 工具类
	 */
	protected Parse getParse() {
		return Parse.getInstance();
	}

	/**
	 * 线程池方法
	 */
	protected void startRunnable(Runnable runnable) {
		// A null runnable shows a toast and returns; a missing executor is read again from
		// BaseApplication before the runnable is submitted.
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
	 * 判断线程是否存活
	 */
	protected boolean isAlive(Thread thread) {
		return (thread != null && thread.isAlive());
	}

	/**
	 * handler方法
	 */
	protected void sendHandler(int msg, Object obj) {
		if (handler != null) {
			// The handler was created along with the activity, so handlerMessage runs on that
			// thread; this lets worker threads hand results back.
			Message message = handler.obtainMessage();
			message.what = msg;
			message.obj = obj;
			handler.sendMessage(message);
		}
	}

	protected void sendHandler(int msg, Bundle bundle) {
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = msg;
			// The bundle goes into the message data rather than obj, so handlerMessage reads it
			// with msg.getData().
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * 判断用户是否登录
	 */
	protected boolean isLogin() {
		// Logged in when the stored user has isDsf true; otherwise both a token in getUser_2 and
		// userPWD in getUserMap are required. Example: isDsf false with a token but a null userMap
		// gives false.
		boolean isLogin = false;
		Map<String, Object> user = ((MyApplication) getApplication()).getUser_2();
		if (user != null && getParse().parseBool(user.get("isDsf"))) {
			isLogin = true;
		} else {
			Map<String, String> userMap = ((MyApplication) getApplication()).getUserMap();
			isLogin = user != null && user.get("token") != null && userMap != null && userMap.get("userPWD") != null;
		}
		return isLogin;
	}

	/**
	 * 打开系统拨号界面
	 */
	protected boolean startPhone(String phone) {
		// ACTION_DIAL opens the dialer with the number filled in but places no call; a null or
		// empty number starts nothing and returns false.
		boolean isStartPhoneSuce = false;
		if (phone != null && !"".equals(phone)) {
			Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			isStartPhoneSuce = true;
		}
		return isStartPhoneSuce;
	}

	/**
	 * 返回到主界面 MainActivity
	 */
	protected void startHomeActivity() {
		// Clears the activity list, then brings MainActivity up with CLEAR_TOP and finishes this
		// screen, without touching the stored user.
		CrashHandler.clearActivityList();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
	}

	/**
	 * 开启 LoginActivity
	 */
	protected void startLoginActivity(int requestCode) {
		utils.showToast(getApplicationContext(), "请登录...");
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		// The login result comes back through onActivityResult with the given requestCode.
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.bottom_in, R.anim.no_animation);
	}

	/**
	 * 防止内存泄漏.
	 */
	public class MyHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected while messages are queued; messages
		 * that arrive after that are dropped.
		 */
		WeakReference<BaseFragmentActivity> fragmentActivity;

		@SuppressLint("HandlerLeak")
		public MyHandler(BaseFragmentActivity baseFragmentActivity) {
			fragmentActivity = new WeakReference<BaseFragmentActivity>(baseFragmentActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (fragmentActivity != null && fragmentActivity.get() != null) {
				fragmentActivity.get().handlerMessage(msg);
			}
		}
	}

}
