/*
 * Records two login-state flags from subclass hooks before the base onCreate runs. It also offers
 * background compression of image paths, reporting the outcome through sendHandler with a
 * caller-chosen success or failure code.
 */
package com.talranix.base;

import android.os.Bundle;
import android.os.Handler;

import com.talranix.utils.MyUtils;

import java.util.ArrayList;

public abstract class MyBaseFragmentActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both flags are set before super.onCreate, so they already hold the subclass answers
		// while the parent's onCreate runs.
		isUserMapNull=isUserMapNull();
		isToken=isToken();
		super.onCreate(savedInstanceState);
	}
	/**
	 * 用户信息为空，userMap是否为空
	 * @return
	 */
	protected abstract boolean isUserMapNull();
	/**
	 * 令牌token是否不为空
	 * @return
	 */
	protected abstract boolean isToken();
	/**
	 * 开启图片压缩类
	 * @param handler
	 * @param reduceOk 压缩成功
	 * @param reduceFail 压缩失败
	 */
	protected void startReduceImgRunnable(Handler handler,int reduceOk,int reduceFail,String... imgPaths) {
		startRunnable(new ReduceImgRunnable(handler,reduceOk,reduceFail,imgPaths));
	}

	class ReduceImgRunnable implements Runnable {
		Handler handler;
		int reduceOk,reduceFail;
		String[] imgPaths;
		public ReduceImgRunnable(Handler handler,int reduceOk,int reduceFail,String... imgPaths) {
			this.handler=handler;
			this.reduceOk=reduceOk;
			this.reduceFail=reduceFail;
			this.imgPaths=imgPaths;
		}
		@Override
		public void run() {
			if (imgPaths!=null) {
				ArrayList<String> imgList=new ArrayList<String>();
				// Each path is shrunk to fit 640x960; the first failure sends reduceFail with null
				// and drops the rest, so reduceOk always carries one output path per input, in
				// input order.
				for (int i = 0; i < imgPaths.length; i++) {
					String path=MyUtils.getInstance().reduceBitmap(getApplicationContext(), 640, 960,imgPaths[i]);
					if (path==null) {
						sendHandler(reduceFail, null);
						return;
					}
					imgList.add(path);
				}
				sendHandler(reduceOk, imgList);
			}else {
				// A null path array counts as failure, while an empty array reaches reduceOk with
				// an empty list.
				sendHandler(reduceFail, null);
			}
		}
	}
}
