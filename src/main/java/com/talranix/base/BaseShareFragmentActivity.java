/*
 * Builds share content for WeChat and QQ on top of the activity base. getLogo and getImagePath
 * produce a local image file: a shrunk copy of a cached image, the launcher icon, or a screenshot.
 * showShareDialog takes such a file and opens a bottom dialog whose buttons pass it to
 * sendWXPathImage, while sendQQShare hands its URLs straight to the QQ SDK. The WeChat API object
 * is stored in the api field by showShareDialog before any dialog click reads it. mTencent is
 * created on the first QQ share so onActivityResult can forward results to it afterwards.
 */
package com.talranix.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talranix.guojiajia.R;
import com.talranix.utils.MyUtils;
import com.talranix.wx.util.Util;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 分享
 * 
 */
public abstract class BaseShareFragmentActivity extends MyBaseFragmentActivity {

	/**
	 * 获取图标,没有则用应用图标作为图标图片
	 * 
	 * @param imageUri
	 */
	protected File getLogo(String imageUri) {
		// Falls back through three sources: a 150x150-bounded copy of the disk-cached image for
		// imageUri, then an existing cached "logo" file, then the launcher icon written into that
		// cache file; null is returned only when all of them fail.
		File logoFile = null;
		if (imageUri != null) {
			File imageFile = imageLoader.getDiscCache().get(imageUri);
			if (imageFile != null) {
				// 压缩图片
				BitmapFactory.Options op = utils.reduceBitmap(150, 150, imageFile.getPath());
				if (op != null) {
					Bitmap bm = BitmapFactory.decodeFile(imageFile.getPath(), op);
					if (bm != null) {
						String bmFilePath = utils.saveBitmap(getApplicationContext(), bm);
						if (bmFilePath != null) {
							logoFile = new File(bmFilePath);
							bm.recycle();
						}
					}
				}
			}
		}

		// Reached when imageUri is null, is not in the disk cache, or any decode or save step
		// above produced null.
		if (logoFile == null) {
			logoFile = utils.getCache(getApplicationContext(), "logo", "logo", true);
			// Decoding the cache file only checks that it holds a valid image; the bitmap is
			// dropped at once and the file itself is returned.
			Bitmap logoBitmap = BitmapFactory.decodeFile(logoFile.getPath());
			if (logoBitmap != null) {
				logoBitmap.recycle(); // 用完了就回收
				logoBitmap = null;
			} else {
				// The cache file is empty or unreadable, so the launcher icon is re-encoded as
				// JPEG quality 90 into it, which lets later calls take the cheaper branch above.
				logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				if (logoBitmap != null) {
					try {
						FileOutputStream fos = new FileOutputStream(logoFile);
						logoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.flush();
						fos.close();
						logoBitmap.recycle(); // 用完了就回收
						logoBitmap = null;
					} catch (FileNotFoundException e) {
						// Write failures null the result, so callers get the same "no image"
						// signal as when the icon cannot be decoded.
						logoFile = null;
					} catch (IOException e) {
						logoFile = null;
					}
				} else {
					logoFile = null;
				}
			}
		}
		return logoFile;
	}

	/**
	 * 获取当前截屏的图片
	 */
	protected File getImagePath() {
		// 获取屏幕的宽和高
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		// 位图
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// 获取屏幕
		View decorview = this.getWindow().getDecorView();
		// 设置可以获取截图
		decorview.setDrawingCacheEnabled(true);
		// The decor view's drawing cache holds a bitmap of the whole window as it is currently
		// drawn.
		Bitmap screenshot = decorview.getDrawingCache();

		File f = null;
		// 判断SD卡是否存在
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			f = new File(getExternalCacheDir().getPath() + "/image");
		} else {
			f = new File(getCacheDir().getPath() + "/image");
		}
		if (!f.exists()) {
			f.mkdirs();
		}
		File file = null;
		FileOutputStream fos = null;
		try {
			// 获得系统当前时间名称,防止重复
			String filepath = f.getPath() + "/" + MyUtils.getInstance().MD5(String.valueOf(System.currentTimeMillis())) + ".jpeg";
			file = new File(filepath);
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			// 获取成功写入
			if (fos != null) {
				screenshot.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
			}
			// Recycling the bitmap and destroying the drawing cache release the screenshot memory
			// once it has been written.
			if (screenshot != null && decorview != null) {
				screenshot.recycle();// 回收位图
				decorview.destroyDrawingCache();
			}
		} catch (Exception e) {
			// Any exception in writing returns null after closing the stream if it was opened.
			Log.e("保存截图异常", "保存截图异常");
			file = null;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
		}

		return file;
	}

	private Tencent mTencent;
	private IWXAPI api;

	/**
	 * Rejects a null or missing file with a toast; otherwise shows a bottom-anchored dialog with
	 * friends, moments and cancel entries, each given its own listener carrying the same share
	 * data.
	 */
	protected void showShareDialog(File file, String title, String content, String URI, IUiListener listener) {
		if (file == null) {
			Toast.makeText(getApplicationContext(), "获取图片失败！", Toast.LENGTH_SHORT).show();
		} else if (!file.exists()) {
			Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG).show();
		} else {
			// 实例化IWXAPI
			api = getIWXAPI();

			final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
			View view = this.getLayoutInflater().inflate(R.layout.dialog_share, null);

			((RelativeLayout) view.findViewById(R.id.rl_friends_dialog)).setOnClickListener(new ShareDialogOnclick(dialog, file, title, content, URI, listener));
			((RelativeLayout) view.findViewById(R.id.rl_moments_dialog)).setOnClickListener(new ShareDialogOnclick(dialog, file, title, content, URI, listener));
			((Button) view.findViewById(R.id.bt_cancel_dialog)).setOnClickListener(new ShareDialogOnclick(dialog, file, title, content, URI, listener));
			dialog.setContentView(view);
			dialog.setCancelable(true);
			// 设置窗口弹出动画
			dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			// 设置窗口位置
			dialog.getWindow().setGravity(Gravity.BOTTOM);

			dialog.show();
			// The layout params are adjusted after show() and stretched to the display width so
			// the dialog spans the screen.
			if (dialog.isShowing()) {
				WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
				wlp.width = getWindowManager().getDefaultDisplay().getWidth();
				dialog.getWindow().setAttributes(wlp);
			}
		}
	}

	/**
	 * One instance per button; onClick dispatches on the clicked view's id, so the same class
	 * serves all three buttons.
	 */
	class ShareDialogOnclick implements View.OnClickListener {

		private Dialog dialog;
		private File file;
		private String URI;
		private String title;
		private String content;
		private IUiListener listener;

		public ShareDialogOnclick() {
		}

		public ShareDialogOnclick(Dialog dialog, File file, String title, String content, String URI, IUiListener listener) {
			this.dialog = dialog;
			this.file = file;
			this.title = title;
			this.content = content;
			// A null or empty link falls back to the down_address string resource, so "" becomes
			// that resource's value.
			this.URI = (URI == null || URI.length() == 0 ? getString(R.string.down_address) : URI);
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_friends_dialog:// 微信好友
				// The press animation plays first, and the share and dismissal are posted 200 ms
				// later on handler; nothing happens if handler is null.
				v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_set_10_8));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							sendWXPathImage(file, title, content, URI, api, false);
							if (dialog != null)
								dialog.dismiss();
						}
					}, 200);
				}

				break;
			case R.id.rl_moments_dialog:// 微信朋友圈
				v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_set_10_8));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							// Moments shares send an empty description, while friend shares pass
							// the content.
							sendWXPathImage(file, title, "", URI, api, true);
							if (dialog != null)
								dialog.dismiss();
						}
					}, 200);
				}

				break;
			case R.id.bt_cancel_dialog:// 取消
				if (dialog != null)
					dialog.dismiss();
				break;
			}
		}
	}

	/**
	 * 注册到微信平台
	 */
	protected IWXAPI getIWXAPI() {
		// The API object is created with signature checking on and registered under the same app
		// id before it is returned.
		String appId = "YOUR_WX_APP_ID";
		IWXAPI api = WXAPIFactory.createWXAPI(BaseShareFragmentActivity.this, appId, true);
		api.registerApp(appId);
		return api;
	}

	/**
	 * 分享网页（带缩略图）到微信
	 *
	 * @param file
	 * @param title
	 * @param description
	 */
	protected void sendWXPathImage(File file, String title, String description, String URI, IWXAPI api, boolean isSendMoments) {
		// Checks run in order: WeChat installed, then isWXAppSupportAPI for moments only, then the
		// file exists; each failure shows a toast and sends nothing.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(getApplicationContext(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
		} else if (isSendMoments && !api.isWXAppSupportAPI()) {
			Toast.makeText(getApplicationContext(), "此版本不支持", Toast.LENGTH_SHORT).show();
		} else {
			if (!file.exists()) {
				Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG).show();
			} else {
				WXWebpageObject webObj = new WXWebpageObject();
				webObj.webpageUrl = URI;
				WXMediaMessage msg = new WXMediaMessage(webObj);
				msg.title = (title == null ? "" : title);
				msg.description = (description == null ? "" : description);

				// The image is decoded at full size and scaled to a fixed 150x150 thumbnail
				// without keeping its aspect ratio, then the source bitmap is recycled.
				Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				// The timeline scene posts to moments; the session scene sends to a single chat.
				req.scene = isSendMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;// 是否分享朋友圈
				api.sendReq(req);
			}
		}
	}

	private String buildTransaction(final String type) {
		// The type is prefixed to the current milliseconds, e.g. "img" at 1000 ms gives "img1000";
		// a null type yields just the digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/************************* 分享到QQ ************************/
	/**
	 * QQ分享
	 * 
	 * @param title
	 * @param content
	 * @param openURL
	 * @param imgURL
	 * @param listener
	 */
	protected void sendQQShare(String title, String content, String openURL, String imgURL, IUiListener listener) {
		// Created once and kept so onActivityResult can forward later results to the same
		// instance.
		if (mTencent == null) {
			// 第一个参数为申请的应用ID;第二个为Context
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		final Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, openURL);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgURL);
		// The extra flag hides the QZone item in the QQ share panel.
		params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
		mTencent.shareToQQ(this, params, listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the QQ SDK only after a QQ share has created mTencent; otherwise only the
		// superclass handles them.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

}
