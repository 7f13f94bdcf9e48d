/*
 * Sets up process-wide services when the app starts: a cached thread pool, the request domain
 * taken from the subclass, the Universal Image Loader singleton and three image display option
 * sets. onCreate runs these in a fixed order and calls the subclass init last, so init can already
 * use the pool, the domain and the loader. The pool, the domain and two of the option sets are
 * static, so screens and adapters read them without an application reference; the head-image
 * options are reached through the application instance.
 */
package com.talranix.base;

import android.app.Application;
import android.graphics.Bitmap;

import com.talranix.guojiajia.R;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.talranix.utils.MyUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application 基类
 * 线程池、请求域名、ImageLoader 及共用的图片 options
 */
public abstract class BaseApplication extends Application {
	public static ExecutorService executorService;//公共线程池
	public static DisplayImageOptions options;//共用options
	public static DisplayImageOptions pagerOptions;//滚动页面options
	private static String domain;//请求域名，相对地址以它为前缀
	private DisplayImageOptions userHeadOptions;//个人头像大图options

	/**
	 * 子类返回请求域名，以 "/" 结尾
	 */
	protected abstract String initDomain();

	/**
	 * 子类初始化方法，在线程池、域名和 ImageLoader 就绪后调用
	 */
	protected abstract void init();

	@Override
	public void onCreate() {
		super.onCreate();
		// The pool and the shared options are static, so they are ready before any activity's
		// onCreate reads them.
		if (executorService == null || executorService.isShutdown()) {
			// A pool that was shut down is replaced, since execute on it would be rejected.
			executorService = Executors.newCachedThreadPool();
		}
		domain = initDomain();
		initImageLoader();
		init();
	}

	/**
	 * 请求域名，如 "http://127.0.0.1:18383/"
	 */
	public static String getDomain() {
		return domain;
	}

	/**
	 * 个人头像大图options
	 */
	public DisplayImageOptions getUserHeadOptions() {
		return userHeadOptions;
	}

	/**
	 * 初始化 ImageLoader 和共用 options
	 */
	private void initImageLoader() {
		// Priority NORM_PRIORITY - 2 is 5 - 2 = 3, below normal threads; LIFO loads the most
		// recently requested image first, and only one size per image URI is kept in the memory
		// cache.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO);
		// If the cache directory cannot be opened the error is only printed and the loader is
		// built without this disk cache; 50 * 1024 * 1024 is a limit of 52,428,800 bytes.
		try {
			// 磁盘缓存即设置页测量和清除的 cache 目录
			config.diskCache(new LruDiskCache(MyUtils.getInstance().getCache(getApplicationContext(), "cache"),
					new Md5FileNameGenerator(), 50 * 1024 * 1024));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageLoader.getInstance().init(config.build());

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.waitnet) // 下载期间显示的图片
				.showImageForEmptyUri(R.drawable.sorry) // 图片地址为空时显示的图片
				.showImageOnFail(R.drawable.errorimg) // 加载或解码出错时显示的图片
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Unlike options, pager images clear the view before loading and are scaled to the exact
		// view size.
		pagerOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.waitnet)
				.showImageForEmptyUri(R.drawable.sorry)
				.showImageOnFail(R.drawable.errorimg)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// The same default head picture stands in while loading, for an empty address and on
		// failure.
		userHeadOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default_img)
				.showImageForEmptyUri(R.drawable.head_default_img)
				.showImageOnFail(R.drawable.head_default_img)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
}
