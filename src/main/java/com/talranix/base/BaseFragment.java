package com.talranix.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talranix.application.MyApplication;
import com.talranix.fragmentactivity.LoginActivity;
import com.talranix.guojiajia.R;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Fragment 基类，BaseFragmentActivity 的 Fragment 版
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	protected MyUtils utils;
	/**
	 * This is set to null in onDestroy, and both sendHandler methods check for that.
	 */
	protected MyHandler handler = new MyHandler(this);
	protected ImageLoader imageLoader = ImageLoader.getInstance();//ImageLoader
	protected DisplayImageOptions options;//共用options
	protected ImageLoadingListener mAnimateFirstDisplayListener = new MyBaseAdapter.AnimateFirstDisplayListener();//图片首次显示监听
	protected Bundle savedInstanceState;
	/**
	 * This is checked on each onCreateView and cleared at the first getData. Data is therefore
	 * fetched once, even when the kept view is returned again.
	 */
	protected boolean isFirst = false;//为true时，首次创建界面后调用一次getData
	/**
	 * setLayoutRes must set this inside init. init runs in onCreate, before onCreateView inflates
	 * the layout; left at 0, it names no layout.
	 */
	private int layoutRes;//布局id，在init中设置
	private View rootView;

	/**
	 * 子类初始化方法，须调用setLayoutRes
	 */
	protected abstract void init();

	/**
	 * 子类 Ui 初始化
	 */
	protected abstract void initView(View rootview);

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is kept for subclasses, since the abstract init takes no Bundle.
		this.savedInstanceState = savedInstanceState;
		utils = MyUtils.getInstance();
		// BaseApplication fills the shared options in its onCreate, before any fragment exists.
		options = BaseApplication.options;
		// init runs once per fragment; what it registers is released in onDestroy.
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and kept until onDestroy, so a fragment whose view is dropped and
		// asked for again (pager, hide/show) keeps its views and data.
		if (rootView == null) {
			rootView = inflater.inflate(layoutRes, container, false);
			initView(rootView);
			setViewData();
			initEvent();
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		if (isFirst) {
			isFirst = false;
			getData();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending messages are dropped before the handler is cleared, so handlerMessage does not
		// run after destroy.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	/**
	 * 设置布局id
	 */
	protected void setLayoutRes(int layoutId) {
		layoutRes = layoutId;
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
		// A null runnable is reported as a failed request instead of being handed to the pool.
		if (runnable == null) {
			MyUtils.getInstance().showToast(getActivity().getApplicationContext(), "请求失败...");
			return;
		}
		// This uses the pool created in BaseApplication.onCreate.
		BaseApplication.executorService.execute(runnable);
	}

	/**
	 * handler方法
	 */
	protected void sendHandler(int msg, Object obj) {
		// After onDestroy the handler is null, so a worker that finishes late sends nothing.
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = msg;
			message.obj = obj;
			handler.sendMessage(message);
		}
	}

	/**
	 * Same as above, but the payload goes into the message's data Bundle and is read with
	 * getData().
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
	 * 判断用户是否登录
	 */
	protected boolean isLogin() {
		boolean isLogin = false;
		// A null user counts as not logged in.
		Map<String, Object> user = ((MyApplication) getActivity().getApplication()).getUser_2();
		// Same rule as BaseFragmentActivity: a third-party login (isDsf) counts by itself,
		// otherwise a token and a saved userPWD are both needed.
		if (user != null && getParse().parseBool(user.get("isDsf"))) {
			isLogin = true;
		} else {
			Map<String, String> userMap = ((MyApplication) getActivity().getApplication()).getUserMap();
			isLogin = user != null && user.get("token") != null && userMap != null && userMap.get("userPWD") != null;
		}
		return isLogin;
	}

	/**
	 * 打开系统拨号界面
	 */
	protected boolean startPhone(String phone) {
		boolean isStartPhoneSuce = false;
		// A null or empty number opens nothing and returns false.
		if (phone != null && !"".equals(phone)) {
			// DIAL only fills the number into the dialer and places no call, so the CALL_PHONE
			// permission is not needed.
			Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			isStartPhoneSuce = true;
		}
		return isStartPhoneSuce;
	}

	/**
	 * 开启 LoginActivity
	 */
	protected void startLoginActivity(int requestCode) {
		utils.showToast(getActivity().getApplicationContext(), "请登录...");
		Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
		// Started from the fragment, so the requestCode comes back in this fragment's
		// onActivityResult.
		startActivityForResult(intent, requestCode);
		getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.no_animation);
	}

	/**
	 * 防止内存泄漏.
	 */
	public class MyHandler extends Handler {
		WeakReference<BaseFragment> fragment;

		@SuppressLint("HandlerLeak")
		public MyHandler(BaseFragment baseFragment) {
			fragment = new WeakReference<BaseFragment>(baseFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The weak reference may already be cleared; such messages are ignored.
			if (fragment != null && fragment.get() != null) {
				fragment.get().handlerMessage(msg);
			}
		}
	}
}
