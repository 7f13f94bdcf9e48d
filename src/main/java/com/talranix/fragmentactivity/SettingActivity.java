/*
 * Shows and edits the signed-in user's settings: nickname, masked phone number, avatar, app
 * version and cache size, plus logout, password and about links. Clicks go through one onClick
 * switch. Background work runs through startRunnable and reports back as numbered messages to
 * handlerMessage, which updates the views and the user stored in MyApplication. The avatar change
 * is a chain: the picker dialog leads to the album (request 1) or the camera (request 3), both
 * feed the crop screen (request 2), and its bitmap is saved to imageFile. submitImage then asks
 * for a license (32768), uploads the file (16384) and writes the new path into the profile
 * (16640), while the nickname save and this chain share the progress dialog pd.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.dialog.AddImageDialog;
import com.talranix.guojiajia.R;
import com.talranix.picture.AddImgFragmentActivity01;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.runnable.PostFileRunnable;
import com.talranix.update.UpdateThread;
import com.talranix.utils.FileUtils;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends MyBaseFragmentActivity {

	private View view_status_bar;
	private View view_navigation_bar;// 虚拟按键栏
	/**
	 * Rounded corners of 15dp, with the default user image for loading, empty URI and failure;
	 * used for both the small and the enlarged head views.
	 */
	protected DisplayImageOptions optionsR;

	private LinearLayout ll_return;
	private LinearLayout ll_save;

	private RelativeLayout rl_changepsw;
	private RelativeLayout rl_aboutus;
	private RelativeLayout rl_changehead;
	private RelativeLayout rl_clearcache;
	private TextView tv_cache;

	private ImageView iv_head;
	private EditText et_name;
	private TextView tv_exit;
	private TextView tv_phoneno;

	private RelativeLayout rl_update;
	
	private TextView tv_version;
	
	/**
	 * Directory whose size is measured on every resume and deleted from the clear-cache row; may
	 * be null, which GetCacheSizeRunnable reports as "0 B".
	 */
	private File cacheFile;

	/**
	 * lockID comes from the stored user's "sid" and licenseID from the license reply; the file
	 * post needs both to be non-empty.
	 */
	private String lockID;// id
	private String licenseID;// licenseID
	private ProgressDialog pd;
	/**
	 * Set only after a crop result has been written to disk; submitImage does nothing while it is
	 * null.
	 */
	private String imageFile;// 最后上传的文件路径
	
	// 放大图片
	private RelativeLayout rl_touxiang_fangda;
	private ImageView iv_touxiang_fangda;
	
	/**
	 * Passed to the album picker as "selectedList" and replaced by what it returns; entry 0's
	 * "imagePath" is the image sent to cropping.
	 */
	private ArrayList<Map<String, Object>> photoList;
	/**
	 * Limits the album picker to a single selection.
	 */
	private final int maxImg = 1;
	
	private int width;// 屏幕的宽度

	@Override
	protected void init(Bundle bundle) {
		setContentView(R.layout.activity_setting);

		optionsR = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_default_img)
				.showImageForEmptyUri(R.drawable.user_default_img).showImageOnFail(R.drawable.user_default_img)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(getApplicationContext(), 15.0F)))
				.build();
		
		// Screen width in pixels, used as the width of the bottom picker dialog.
		width = getWindowManager().getDefaultDisplay().getWidth();

		pd = new ProgressDialog(this);

		// Looked up once here and reused by both cache runnables.
		cacheFile = utils.getCache(getApplicationContext(), "cache");
	}

	@Override
	protected void initView() {
		view_status_bar = this.findViewById(R.id.view_status_bar);
		view_navigation_bar = this.findViewById(R.id.view_navigation_bar);

		ll_return = (LinearLayout) this.findViewById(R.id.ll_return);
		ll_save = (LinearLayout) this.findViewById(R.id.ll_save);

		rl_changepsw = (RelativeLayout) this.findViewById(R.id.rl_changepsw);
		rl_aboutus = (RelativeLayout) this.findViewById(R.id.rl_aboutus);
		rl_changehead = (RelativeLayout) this.findViewById(R.id.rl_changehead);
		rl_clearcache = (RelativeLayout) this.findViewById(R.id.rl_clearcache);

		rl_update = (RelativeLayout) this.findViewById(R.id.rl_update);

		tv_cache = (TextView) this.findViewById(R.id.tv_cache);

		iv_head = (ImageView) this.findViewById(R.id.iv_head);
		et_name = (EditText) this.findViewById(R.id.et_name);
		tv_exit = (TextView) this.findViewById(R.id.tv_exit);
		tv_phoneno = (TextView) this.findViewById(R.id.tv_phoneno);

		rl_touxiang_fangda = (RelativeLayout) this.findViewById(R.id.rl_touxiang_fangda);
		iv_touxiang_fangda = (ImageView) this.findViewById(R.id.iv_touxiang_fangda);

		tv_version = (TextView) this.findViewById(R.id.tv_version);
		
		
	}

	@Override
	protected View getStatusBarView() {

		return view_status_bar;
	}

	@Override
	protected View getBottomView() {

		return view_navigation_bar;
	}

	@Override
	protected void setViewData() {
		
		tv_version.setText(utils.getVersionName(getApplicationContext()));
		
		// When no user is logged in, the name, phone and head views keep their layout defaults.
		if (this.isLogin()) {
			Map<String, Object> user = ((MyApplication) getApplication()).getUser_2();
			et_name.setText(this.getParse().isNull(user.get("nickname")));

			String mobile = this.getParse().isNull(user.get("mobile"));

			// Numbers shorter than 11 characters are shown as is; otherwise digits 4 to 7 are
			// masked, so "13812345678" becomes "138****5678".
			if (mobile.length() < 11) {
				tv_phoneno.setText(mobile);
			} else {
				String head = mobile.substring(0, 3);
				String tail = mobile.substring(7, 11);
				tv_phoneno.setText(head + "****" + tail);
			}
			String url = this.getParse().isNull(user.get("headimg"));
			if ("".equals(url)) {
				url = "drawable://" + R.drawable.head_default_img;
			} else {
				url = getString(R.string.ip) + url;
			}
			this.imageLoader.displayImage(url, iv_head, optionsR, mAnimateFirstDisplayListener);

		}

	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		ll_save.setOnClickListener(this);

		rl_changepsw.setOnClickListener(this);
		rl_aboutus.setOnClickListener(this);
		rl_clearcache.setOnClickListener(this);
		rl_changehead.setOnClickListener(this);
		rl_update.setOnClickListener(this);

		tv_exit.setOnClickListener(this);
		iv_head.setOnClickListener(this);

		rl_touxiang_fangda.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		switch(id){
		case R.id.ll_return:
			finish();
			break;
		case R.id.ll_save:
			// pd stays up until handlerMessage handles 16896 or 16905 and reaches its closing
			// dismiss.
			pd.setMessage("正在更新资料...");
			pd.show();
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
			Map<String, String> mapPost = new HashMap<String, String>();
			mapPost.put("field_12", et_name.getText().toString());
			// The nickname goes as field_12 and the stored user's token as a query parameter;
			// handlerMessage treats 16896 as the reply and 16905 as the failure.
			this.startRunnable(new PostDataRunnable("CAPool/UpdClienter.aspx?token=" + this.getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")), mapPost, handler, 16896, 16905));
			break;
		case R.id.rl_changepsw:
			startActivity(new Intent(getApplicationContext(), ChangepswActivity.class));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.rl_aboutus:
			startActivity(new Intent(getApplicationContext(), AboutusActivity.class));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.rl_update:
			// The false flag is passed through unchanged; the thread posts to the same handler.
			startRunnable(new UpdateThread(handler, getApplicationContext(), false));
			break;
		case R.id.rl_changehead://更换头像
			showDialog();
			break;
		case R.id.iv_head:
			// The overlay fades in and reloads the stored headimg, not any image picked but not
			// yet uploaded.
			rl_touxiang_fangda.setVisibility(View.VISIBLE);
			rl_touxiang_fangda.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_alpha_0_1_200));
			String url = this.getParse().isNull(((MyApplication) getApplication()).getUser_2().get("headimg"));
			if ("".equals(url)) {
				url = "drawable://" + R.drawable.head_default_img;
			} else {
				url = getString(R.string.ip) + url;
			}
			this.imageLoader.displayImage(url, iv_touxiang_fangda, optionsR, mAnimateFirstDisplayListener);

			break;
		case R.id.rl_clearcache:

			// The prompt quotes whatever size text the cache row currently shows.
			new AlertDialog.Builder(mContext).setTitle("提示").setMessage("是否清除 " + tv_cache.getText().toString() + " 缓存？").setPositiveButton("清除", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The row stays disabled until a 17152 message re-enables it, so a second
					// clear cannot start while one runs.
					rl_clearcache.setClickable(false);
					startRunnable(new CleanCacheRunnable(cacheFile));
				}
			}).setNegativeButton("取消", null).show();

			break;
		case R.id.tv_exit:
			new AlertDialog.Builder(mContext).setTitle("提示").setMessage("确定要退出当前账号？").setPositiveButton("退出", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((MyApplication) getApplication()).setUser(null);
					// The stored user is cleared before the local broadcast, so receivers see no
					// user; only then does the home screen open.
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("huanBaoJia.user.logout.ok"));
					startHomeActivity();
				}
			}).setNegativeButton("取消", null).show();

			break;

		case R.id.rl_touxiang_fangda:
			// The fade-out starts and the overlay is hidden at once in the same step.
			rl_touxiang_fangda.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_alpha_1_0_200));
			rl_touxiang_fangda.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {

		return true;
	}

	@Override
	protected boolean isToken() {

		return true;
	}

	@Override
	public void finish() {
		super.finish();
		// Reverses the right_in/left_out pair used when settings screens are opened.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	private void showDialog() {
		// Bottom sheet as wide as the screen, with match-parent height, anchored to the bottom and
		// animated by dialogWindowAnim.
		AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog, width, LayoutParams.MATCH_PARENT);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setOnDialogClickListener(new MyOnDialogClickListener());
		dialog.show();
	}

	/**
	 * 设置弹出框的按钮监听器
	 */
	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {

		@Override
		public void dialogClick(Dialog dialog, View v) {
			// Both source buttons empty photoList first, so a previous pick can never be reused;
			// the camera path then adds the new photo at index 0.
			switch (v.getId()) {
			case R.id.tv_in_the_to_xiangji:
				dialog.dismiss();
				if (photoList == null) {
					photoList = new ArrayList<Map<String, Object>>();
				} else {
					photoList.clear();
				}
				startXiangJi();
				break;
			case R.id.tv_in_the_to_xiangce:
				dialog.dismiss();
				if (photoList == null) {
					photoList = new ArrayList<Map<String, Object>>();
				} else {
					photoList.clear();
				}
				Intent in = new Intent(getApplicationContext(), AddImgFragmentActivity01.class);
				in.putExtra("selectedList", photoList);
				in.putExtra("maxImg", maxImg);
				// Request 1 is read back in onActivityResult, which starts cropping on the first
				// returned entry.
				startActivityForResult(in, 1);
				overridePendingTransition(R.anim.up_in, R.anim.down_out);
				break;
			case R.id.tv_cancel:
				dialog.dismiss();
				break;
			}
		}

	}
	
	

	/**
	 * 裁剪图片方法实现
	 * */

	public void startPhotoZoom(Uri uri, Uri outUri) {
		// System crop action producing a 320x320 JPEG at a 1:1 ratio.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		// With return-data set, the cropped bitmap comes back in the "data" extra, which is what
		// request 2 reads; the output URI is passed as well.
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", false);
		intent.putExtra("output", outUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		// Request 2 saves the returned bitmap and starts the upload.
		startActivityForResult(intent, 2);
	}

	/**
	 * 相机
	 */
	private void startXiangJi() {
		// Capture needs mounted external storage; otherwise only a toast is shown and no request
		// is started.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			MyApplication.fileUri = null;
			// fileUri is a static field, so the capture target outlives this activity instance
			// while the process lives.
			MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TALRANIX");
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}
			// Each capture gets a new name from the current milliseconds, e.g.
			// TALRANIX/<millis>.jpeg, so earlier shots are not overwritten.
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath() + "/" + System.currentTimeMillis() + ".jpeg");
			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));
			// Request 3 decodes this file and sends it to cropping.
			startActivityForResult(in, 3);
		} else {
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}

	private void showSubmitImgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		// Not cancelable, so the user must either retry or cancel.
		builder.setCancelable(false);
		// Retry reruns submitImage with the same imageFile, restarting from the license request.
		builder.setNegativeButton("重  试", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				submitImage();
			}
		});
		builder.setPositiveButton("取  消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancel points the enlarged view back at the stored headimg, since the upload did
				// not change the profile.
				String url = getParse().isNull(((MyApplication) getApplication()).getUser_2().get("headimg"));
				if ("".equals(url)) {
					url = "drawable://" + R.drawable.head_default_img;
				} else {
					url = getString(R.string.ip) + url;
				}
				imageLoader.displayImage(url, iv_touxiang_fangda, optionsR, mAnimateFirstDisplayListener);
			}
		});
		builder.show();
	}

	/**
	 * 提交图片
	 */
	private void submitImage() {
		// A null imageFile, e.g. after a failed save, leaves the screen unchanged with no dialog.
		if (imageFile != null) {
			// Any dialog still showing is dismissed before the message changes and it is shown
			// again.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			pd.setMessage("正在提交头像，请稍后...");
			pd.setCancelable(false);
			pd.show();

			// Shows the local file at once, before the server has accepted it.
			imageLoader.displayImage("file://" + imageFile, iv_head, optionsR);

			// License request keyed by device id; 32768 is the reply and 39320 signals errors,
			// both handled in handlerMessage.
			this.startRunnable(new GetDataRunnable(getApplicationContext(), "AFU2012/PostFilesTS.aspx?DeviceToken=" + utils.getDeviceId(getApplicationContext()) + "&AppName=52", handler, 32768, 39320, 39320, false));

		}
	}

	/**
	 * 方法数据回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {// 相册返回
			if (resultCode == RESULT_OK && data.getExtras() != null) {
				// The picker returns its own list, which replaces photoList.
				photoList = (ArrayList<Map<String, Object>>) data.getSerializableExtra("selectedList");
				if (photoList != null && photoList.size() > 0) {
					
					// Every dot in the path gets the MD5 of the current time inserted before it,
					// so "/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/a<md5>.jpg" and the crop
					// output does not overwrite the source.
					String outFile = this.getParse().isNull(photoList.get(0).get("imagePath")).replace(".", this.utils.MD5(String.valueOf(System.currentTimeMillis())) + ".");

					startPhotoZoom(Uri.fromFile(new File(this.getParse().isNull(photoList.get(0).get("imagePath")))),Uri.fromFile(new File(outFile)));
				}
			}

		} else if (requestCode == 2) {// 裁剪图片回调
			if (resultCode == RESULT_OK) {// 设置头像

				File file;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// Uses the external cache when storage is mounted, otherwise the internal
					// cache; both sit under images_data.
					file = new File(this.getExternalCacheDir().getPath() + "/images_data");
				} else {
					file = new File(this.getCacheDir().getPath() + "/images_data");
				}

				if (!file.exists()) {
					file.mkdirs();
				}

				// An MD5 of the current milliseconds gives each saved crop a distinct name.
				File imageOut = new File(file.getPath() + "/" + MyUtils.getInstance().MD5(String.valueOf(System.currentTimeMillis())) + ".jpeg");

				Bundle bundle = data.getExtras();
				Bitmap bitmap = null;
				if (bundle != null) {
					// Reads the bitmap returned because startPhotoZoom set return-data.
					bitmap = (Bitmap) bundle.getParcelable("data");
				}

				if (bitmap != null) {
					try {
						FileOutputStream fos = new FileOutputStream(imageOut.getPath());
						// imageFile is set only if the file was written.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						imageFile = imageOut.getPath();
						bitmap.recycle();
					} catch (IOException e) {
						utils.showToast(getApplicationContext(), "保存图片失败");
						imageFile = null;
					}

					// Called even after a failed save; imageFile is then null and submitImage
					// returns without uploading.
					submitImage();
				}

			}

		} else if (requestCode == 3) {// 相机返回
			if (MyApplication.fileUri != null) {
				BitmapFactory.Options op = new BitmapFactory.Options();

				// Decodes at 1/16 of each side, 1/256 of the pixels; the bitmap serves only as a
				// check that the file is a readable image.
				op.inSampleSize = 16;

				Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri.getPath(), op);
				if (bm != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("isCheck", true);
					map.put("imagePath", MyApplication.fileUri);
					// photoList is only set when a source is chosen in the dialog; it is null when the
					// activity was recreated while the camera ran.
					if (photoList == null) {
						photoList = new ArrayList<Map<String, Object>>();
					}
					// Inserted at index 0 so the get(0) calls below use the photo just taken.
					photoList.add(0, map);
					
					if (photoList != null && photoList.size() > 0) {
						
						String outFile = this.getParse().isNull(photoList.get(0).get("imagePath")).replace(".", this.utils.MD5(String.valueOf(System.currentTimeMillis())) + ".");

						startPhotoZoom(Uri.fromFile(new File(this.getParse().isNull(photoList.get(0).get("imagePath")))),Uri.fromFile(new File(outFile)));
					}
				}
			}
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		// Final size from GetCacheSizeRunnable or from the delete; this is the only case that
		// re-enables the clear row.
		case 17152:
			rl_clearcache.setClickable(true);
			tv_cache.setText(this.getParse().isNull(msg.obj));
			return;

		case 17153:
			// Size text update that leaves the clear row disabled.
			tv_cache.setText(this.getParse().isNull(msg.obj));
			return;
		case 32768: // 开始上传后的拿钥匙回调
			// License reply: success needs code "200" plus non-empty license text and user sid.
			Map<String, Map<String, Object>> licenseXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> licenseResult = Resolve.getInstance().getList(licenseXML, "result");
			if (licenseResult != null && licenseResult.size() > 0) {
				String code = this.getParse().isNull(licenseResult.get(0).get("code"));
				if ("200".equals(code)) {
					lockID = this.getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid"));
					licenseID = this.getParse().isNull(licenseResult.get(0).get("text"));

					if (lockID != null && lockID.length() > 0 && licenseID != null && licenseID.length() > 0) {
						// 上传
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("AppLockID", lockID);
						mapPost.put("LicenseID", licenseID);

						ArrayList<String> fileList = new ArrayList<String>();
						fileList.add(imageFile);

						// Uploads imageFile with the lock and license ids; 16384 is the reply and
						// 39320 the error. The return skips the dismiss so pd stays up.
						this.startRunnable(new PostFileRunnable("AFU2012/PostFilesTS.aspx?" + "LicenseID=" + licenseID, mapPost, fileList, 16384, 39320, -1, "jpeg", handler));
						return;
					} else {
						showSubmitImgDialog("上传头像失败，是否重试？");
					}
				} else {
					showSubmitImgDialog(this.getParse().isNull(licenseResult.get(0).get("msg")));
				}

			} else {
				showSubmitImgDialog("上传头像失败，是否重试？");
			}
			break;
		case 39320: // 上传头像出错
			// Any error in the license or upload step offers a retry of the whole chain.
			showSubmitImgDialog("上传头像失败，是否重试？");
			break;
		case 16384: // 第二次上传之后的回调
			Map<String, Map<String, Object>> uploadXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> uploadResult = Resolve.getInstance().getList(uploadXML, "result");
			if (uploadResult != null && uploadResult.size() > 0) {
				String code = this.getParse().isNull(uploadResult.get(0).get("code"));
				if ("200".equals(code)) {

					// The first item's SFilePath is the server path, which is then saved into the
					// profile as field_3.
					ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(uploadXML, "item");
					if (list != null && list.size() > 0) {
						String url = this.getParse().isNull(list.get(0).get("SFilePath"));
						if (url != null && url.length() > 0) {
							Map<String, String> mapPost = new HashMap<String, String>();
							mapPost.put("field_3", url);
							// Reply arrives as 16640; the return keeps pd showing for this last
							// step.
							startRunnable(new PostDataRunnable("CAPool/UpdClienter.aspx?token=" + this.getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")), mapPost, handler, 16640, 39320));
							return;
						}
					}
				} else {
					showSubmitImgDialog(this.getParse().isNull(uploadResult.get(0).get("msg")));
					break;
				}
			}
			// 没有拿到文件路径时按头像资料更新的结果继续处理
		case 16640: // 更新头像资料的回调
			Map<String, Map<String, Object>> headXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> headResult = Resolve.getInstance().getList(headXML, "result");
			if (headResult != null && headResult.size() > 0) {
				// The stored user is replaced with the returned userinf, so later reads of headimg
				// see the new avatar.
				if ("200".equals(headResult.get(0).get("code"))) {
					ArrayList<Map<String, Object>> headUserinf = Resolve.getInstance().getList(headXML, "userinf");
					if (headUserinf != null && headUserinf.size() > 0) {
						Map<String, Object> user = headUserinf.get(0);
						((MyApplication) getApplication()).setUser(user);
						utils.showToast(getApplicationContext(), "头像修改成功！");
						String url = this.getParse().isNull(user.get("headimg"));
						if ("".equals(url)) {
							url = "drawable://" + R.drawable.head_default_img;
						} else {
							url = getString(R.string.ip) + url;
						}
						// Only the enlarged view is reloaded; iv_head already shows the local file
						// from submitImage.
						imageLoader.displayImage(url, iv_touxiang_fangda, optionsR, mAnimateFirstDisplayListener);
						break;
					}
				} else {
					showSubmitImgDialog(this.getParse().isNull(headResult.get(0).get("msg")));
					break;
				}
			}
			// 未处理时按修改昵称的结果继续处理
		case 16896:
			Map<String, Map<String, Object>> xml = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> result = Resolve.getInstance().getList(xml, "result");
			if (result != null&&result.size()>0) {
				Object code = result.get(0).get("code");
				// Compares the raw code object, so only the string "200" counts as success.
				if ("200".equals(code)) {
					ArrayList<Map<String, Object>> userinf = Resolve.getInstance().getList(xml, "userinf");
					if (userinf != null&&userinf.size()>0) {
						utils.showToast(getApplicationContext(), "修改昵称成功~");
						((MyApplication) getApplication()).setUser(userinf.get(0));
					}
				} else {
					utils.showToast(getApplicationContext(), this.getParse().isNull(result.get(0).get("msg")));
				}
			}
			break;

		case 16905:
			// Failure reply for the nickname post started from the save button.
			utils.showToast(getApplicationContext(), "修改昵称失败");
			break;
		}

		// Runs after every handled case that ends in break, but not after the cache-size messages
		// nor the two early returns that chain into the next request, so the progress dialog stays
		// up across the multi-step avatar upload.
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * Deletes the cache directory on a background thread started from the clear confirmation.
	 */
	class CleanCacheRunnable implements Runnable {
		private FileUtils mFileUtils = FileUtils.getInstance();
		private File cacheFile;

		public CleanCacheRunnable(File cacheFile) {
			this.cacheFile = cacheFile;
		}

		/**
		 * Passes the current size text and the handler to deleteFile along with the codes 17153
		 * and 17152, whose handling updates the size text and re-enables the row.
		 */
		@Override
		public void run() {
			// 清除缓存文件
			mFileUtils.deleteFile(this.cacheFile, true, tv_cache.getText().toString(), handler, 17153, 17152);
		}
	}

	/**
	 * Measures the cache directory off the UI thread and posts the result as 17152, which
	 * re-enables the clear row.
	 */
	class GetCacheSizeRunnable implements Runnable {
		private FileUtils mFileUtils = FileUtils.getInstance();
		private File cacheFile;

		public GetCacheSizeRunnable(File cacheFile) {
			this.cacheFile = cacheFile;
		}

		@Override
		public void run() {
			String size;
			if (this.cacheFile == null) {
				size = "0 B";
			} else {
				size = mFileUtils.getFileSize(this.cacheFile);
			}
			// Sent through the activity's handler, so the view update runs in handlerMessage.
			sendHandler(17152, size);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The row is disabled until the fresh size arrives, and the size is measured again each
		// time the screen returns to the foreground.
		rl_clearcache.setClickable(false);
		this.startRunnable(new GetCacheSizeRunnable(cacheFile));
	}

}
