/*
 * Comment-posting screen: the user writes text, may attach one image from the camera or the picker
 * activity, and publishes. Without an image, one POST sends the message. With an image, three
 * calls run in a chain through handlerMessage: request an AppLockID and license id, upload the
 * file with them, then post the message carrying that lock id. The chosen image path lives in the
 * tag of iV_add, which onActivityResult writes and onClick and handlerMessage read. One
 * ProgressDialog is shared across the chain and is dismissed at the end of handlerMessage unless a
 * step returns early.
 */
package com.talranix.fragmentactivity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.dialog.AddImageDialog;
import com.talranix.guojiajia.R;
import com.talranix.picture.AddImgFragmentActivity01;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.runnable.PostFileRunnable;
import com.talranix.utils.Resolve;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 立即评论
 * 
 *
 */
public class ImmediatediscussActivity extends MyBaseFragmentActivity {
	/**
	 * Screen width in pixels from init, used as the width of the image-source dialog.
	 */
	private int width;
	private LinearLayout ll_return;
	private LinearLayout ll_publish;
	private ImageView iV_add;
	private EditText et_content;
	private View view_navigation_bar;
	private View view_status_bar;
	/**
	 * User info parsed from MyApplication in init; publishing is refused while it is null or
	 * empty.
	 */
	private Map<String, Object> user;
	private ProgressDialog pd;
	private final int maxImg = 1;
	private String lockId;// 锁的id
	private String licenseId;// 文件上传的id
	private String imagePath;// 图片上传的路径
	/**
	 * The "id" intent extra, sent as the appid field of every message post.
	 */
	private String ID;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.ll_publish:
			// Publishing needs non-empty comment text and a non-empty user map. If either is
			// missing, the tap does nothing beyond the toast from isInputValid.
			if (isInputValid() && user != null && user.size() > 0) {
				// 如果没有图片
				if (getParse().isNull(iV_add.getTag()).equals("")) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("userid", getParse().isNull(user.get("sid")));
					map.put("dtoken", utils.getDeviceId(getApplicationContext()));
					map.put("appid", ID);
					map.put("message", getParse().isNull(et_content.getText()));
					// With no image, lockid and contact go out as empty strings.
					map.put("lockid", "");
					map.put("contact", "");
					// 32770 and 39319 come back to handlerMessage as the result and
					// network-failure cases.
					startRunnable(new PostDataRunnable("CAPool/PostCGMessage.aspx", map, handler, 32770, 39319));
				} else {// 上传图片
					// The dialog is dismissed first so its message and cancel flag can be set
					// again before showing.
					if (pd.isShowing()) {
						pd.dismiss();
					}
					pd.setMessage("提交图片中...");
					pd.setCancelable(false);
					pd.show();
					String purl = "AFU2012/PostFilesTS.aspx?DeviceToken=" + utils.getDeviceId(getApplicationContext()) + "&AppName=clienter";
					// Only 0x4000 has a case in handlerMessage; 0x9999 and 0x9998 reach the
					// default branch, which just dismisses the progress dialog.
					startRunnable(new GetDataRunnable(getApplicationContext(), purl, handler, 0x4000, 0x9999, 0x9998, false));
				}
			}
			break;
		case R.id.iV_add:
			animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					iV_add.clearAnimation();
					// 4 and 5 are the camera and picker request codes that onActivityResult
					// matches; null means no preselected photos.
					showDialog(4, 5, null);
				}
			});
			iV_add.startAnimation(animation);
			break;

		default:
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
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 0x4000:
			// The response arrives as a map that Resolve.getList reads by element name, here
			// "result".
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(resultList.get(0).get("code"))) {
					lockId = getParse().isNull(resultList.get(0).get("AppLockID"));
					licenseId = getParse().isNull(resultList.get(0).get("text"));
					// Both ids must be non-empty to start the upload; otherwise a toast shows and
					// the dialog is dismissed at the end.
					if (!lockId.equals("") && !licenseId.equals("")) {
						ArrayList<String> imgPathList = new ArrayList<String>();
						imgPathList.add(getParse().isNull(iV_add.getTag()));
						Map<String, String> map = new HashMap<String, String>();
						map.put("AppLockID", lockId);
						map.put("LicenseID", licenseId);
						// Upload responses return as 0x4001 and 0x4003. The tag holds a single
						// path, so one file is sent.
						startRunnable(new PostFileRunnable("AFU2012/PostFilesTS.aspx?LicenseID=" + licenseId, map, imgPathList, 0x4001, 0x4003, -1, "image/jpeg", handler));
						// 上传进行中，保留进度框
						return;
					} else {
						utils.showToast(getApplicationContext(), "图片上传失败");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;
		case 0x4001:
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(mapXML, "item");
					if (itemList != null && itemList.size() > 0) {
						// The server path is only checked for being non-empty; the message post
						// that follows sends lockId, not this path.
						imagePath = getParse().isNull(itemList.get(0).get("SFilePath"));
						// If no item or path comes back, nothing is posted and no toast is shown;
						// the dialog is simply dismissed.
						if (!imagePath.equals("")) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("userid", getParse().isNull(user.get("sid")));
							map.put("dtoken", utils.getDeviceId(getApplicationContext()));
							map.put("appid", ID);
							map.put("lockid", lockId);
							map.put("message", getParse().isNull(et_content.getText()));
							map.put("contact", "");
							startRunnable(new PostDataRunnable("CAPool/PostCGMessage.aspx", map, handler, 32770, 39319));
						}
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "上传图片失败!");
			}
			break;
		case 0x4003:
			utils.showToast(getApplicationContext(), "图片上传失败");
			break;
		case 32770:
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				// On success the activity closes and returns, so the trailing dismiss does not
				// run.
				if ("200".equals(resultList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "商品评论成功");
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
					return;
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(), "网络连接异常");
			break;
		default:
			break;
		}
		// Common exit for every case that breaks rather than returns, including unknown codes.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_immediatediscuss);
		width = getWindowManager().getDefaultDisplay().getWidth();
		pd = new ProgressDialog(this);
		user = getParse().parseMap(((MyApplication)getApplication()).getUser_2());
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		ll_publish = (LinearLayout) findViewById(R.id.ll_publish);
		iV_add = (ImageView) findViewById(R.id.iV_add);
		et_content = (EditText) findViewById(R.id.et_content);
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
		// If the extra is absent, ID stays null and goes into the appid field as-is.
		ID = getIntent().getStringExtra("id");
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
		ll_publish.setOnClickListener(this);
		iV_add.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	/**
	 * 选择图片来源的dialog
	 */
	private void showDialog(int requestCodeXiangJi, int requestCodeXiangCe, ArrayList<Map<String, Object>> photoList) {
		// Full screen width and full height.
		AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog, width, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setOnDialogClickListener(new MyOnDialogClickListener(requestCodeXiangJi, requestCodeXiangCe, photoList));
		dialog.show();
	}

	/**
	 * Routes the dialog's camera, picker and cancel buttons, holding the request codes to use for
	 * each.
	 */
	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {
		private int requestCodeXiangJi;
		private int requestCodeXiangCe;
		private ArrayList<Map<String, Object>> photoList;

		public MyOnDialogClickListener(int requestCodeXiangJi, int requestCodeXiangCe, ArrayList<Map<String, Object>> photoList) {
			this.requestCodeXiangJi = requestCodeXiangJi;
			this.requestCodeXiangCe = requestCodeXiangCe;
			this.photoList = photoList;
		}

		@Override
		public void dialogClick(Dialog dialog, View v) {
			switch (v.getId()) {
			case R.id.tv_in_the_to_xiangji:
				dialog.dismiss();
				startXiangJi(requestCodeXiangJi);
				break;
			case R.id.tv_in_the_to_xiangce:
				dialog.dismiss();
				Intent in = new Intent(getApplicationContext(), AddImgFragmentActivity01.class);
				// The picker also receives maxImg, which is 1, as the selection limit.
				in.putExtra("selectedList", photoList);
				in.putExtra("maxImg", maxImg);
				startActivityForResult(in, requestCodeXiangCe);
				overridePendingTransition(R.anim.up_in, R.anim.down_out);
				break;
			case R.id.tv_cancel:
				dialog.dismiss();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 相机
	 */
	private void startXiangJi(int requestCode) {
		// Without mounted external storage, no capture starts and only a toast is shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			MyApplication.fileUri = null;
			MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TALRANIX_images");
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}
			// A timestamp name gives each capture its own file, for example 1700000000000.jpeg
			// inside TALRANIX_images.
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath() + "/" + System.currentTimeMillis() + ".jpeg");
			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));
			startActivityForResult(in, requestCode);
		} else {
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {// 相机
			if (MyApplication.fileUri != null) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// A sample size of 16 decodes about 1/16 of each side, for example 4000x3000 to
				// roughly 250x187. The bitmap is only used to test that the file decodes; a null
				// result leaves the previous image in place.
				op.inSampleSize = 16;
				Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri.getPath(), op);
				if (bm == null) {
					return;
				}
				if (iV_add != null) {
					iV_add.setTag(MyApplication.fileUri);
					imageLoader.displayImage("file://" + getParse().isNull(iV_add.getTag()), iV_add, options);
				}
			}
		}
		if (requestCode == 5 && resultCode == Activity.RESULT_OK) {// 相册
			// A RESULT_OK from the picker is expected to carry data with "selectedList"; only the
			// first entry's imagePath is used.
			ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data.getSerializableExtra("selectedList");
			if(photoList != null && photoList.size() > 0){
				if(iV_add != null){
					iV_add.setTag(getParse().isNull(photoList.get(0).get("imagePath")));
					imageLoader.displayImage("file://" + getParse().isNull(iV_add.getTag()), iV_add, options);
				}
			}
		}
	}
	
	protected boolean isInputValid() {
		boolean flag = false;
		// Only emptiness is tested, so text made only of spaces still counts as valid.
		if (et_content.getText() == null || et_content.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入评论内容");
		} else {
			flag = true;
		}
		return flag;
	}
}
