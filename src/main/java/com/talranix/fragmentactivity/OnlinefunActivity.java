/*
 * Lets a logged-in user post a text message, optionally with one photo taken by the camera or
 * picked from a gallery screen. Publishing first checks the text and the login. With no photo
 * chosen it posts the message at once. Otherwise it chains three requests: fetch upload
 * credentials, upload the file with them, then post the message carrying the returned lock id.
 * Each request runs as a runnable that reports back through handler; handlerMessage either starts
 * the next step and returns with the progress dialog still shown, or shows a toast and dismisses
 * it. The chosen photo is remembered as the tag of iV_add.
 */
package com.talranix.fragmentactivity;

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
import android.view.ViewGroup.LayoutParams;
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

public class OnlinefunActivity extends MyBaseFragmentActivity {
	
	/**
	 * Screen width in pixels, read once in init and used as the width of the add-image dialog.
	 */
	private int width;
	
	/**
	 * One progress dialog shared by every upload and post step; onClick shows it, and
	 * handlerMessage dismisses it at its end unless a case returns early to keep it up for the
	 * next request.
	 */
	private ProgressDialog pd;
	
	private View view_status_bar;
	private View view_navigation_bar;
	
	private LinearLayout ll_return;
	private LinearLayout ll_publish;
	
	/**
	 * Its tag holds the chosen photo, either a File from the camera or a path String from the
	 * gallery; an empty tag means a text-only post.
	 */
	private ImageView iV_add;
	
	private EditText et_content;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		case R.id.ll_publish:
			if(isInputValid()){
				if(isLogin()){
					// An empty string from isNull means no photo was chosen, so the message goes
					// straight to PostCGMessage with an empty lockid.
					if(getParse().isNull(iV_add.getTag()).equals("")){
						Map<String, String> map = new HashMap<String, String>();
						map.put("userid", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
						map.put("dtoken", utils.getDeviceId(getApplicationContext()));
						map.put("message", getParse().isNull(et_content.getText()));
						map.put("lockid", "");
						map.put("contact", "");
						pd.setMessage("提交吐槽中...");
						pd.setCancelable(false);
						pd.show();
						// Replies arrive in handlerMessage under the what codes passed here: 32770
						// for the result and 39319 for failure.
						startRunnable(new PostDataRunnable("CAPool/PostCGMessage.aspx", map, handler, 32770, 39319));
					}else{
						pd.setMessage("提交图片中...");
						pd.setCancelable(false);
						pd.show();
						// With a photo, this first request only asks for upload credentials; case
						// 16384 in handlerMessage continues with the file upload itself.
						startRunnable(new GetDataRunnable(getApplicationContext(), "AFU2012/PostFilesTS.aspx?DeviceToken=" + utils.getDeviceId(getApplicationContext()) + "&AppName=clienter", handler, 16384, 39321, 39320, false));
					}
				}else{
					// When not logged in, nothing is sent and the login screen opens instead.
					startLoginActivity(0);
				}
			}
			break;
		case R.id.iV_add:
			// 4 and 5 are the request codes that onActivityResult matches for the camera and
			// gallery results.
			showDialog(4, 5, null);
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
		// Each network step reports here. Cases that start the next request return early, so only
		// a final outcome or an error reaches the shared dismiss at the bottom.
		switch (msg.what) {
		case 16384:// 获取图片上传凭证
			Map<String, Map<String, Object>> licenseXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> licenseResult = Resolve.getInstance().getList(licenseXML, "result");
			if (licenseResult != null && licenseResult.size() > 0) {
				// The code is compared as the string "200"; any other code shows the server's msg
				// text.
				if ("200".equals(licenseResult.get(0).get("code"))) {
					// lockId and licenseId are kept in fields because the message post in case
					// 16385 needs lockId again.
					lockId = getParse().isNull(licenseResult.get(0).get("AppLockID"));
					licenseId = getParse().isNull(licenseResult.get(0).get("text"));
					if(!lockId.equals("") && !licenseId.equals("")){
						ArrayList<String> imgPathList = new ArrayList<String>();
						imgPathList.add(getParse().isNull(iV_add.getTag()));
						Map<String, String> map = new HashMap<String, String>();
						map.put("AppLockID", lockId);
						map.put("LicenseID", licenseId);
						// The file list holds only the single tagged path, sent as image/jpeg;
						// this runnable reports 16385 on success and 16387 on failure.
						startRunnable(new PostFileRunnable("AFU2012/PostFilesTS.aspx?LicenseID=" + licenseId, map, imgPathList, 16385, 16387, -1, "image/jpeg", handler));
						// 上传进行中，保持进度框显示
						return;
					}else{
						utils.showToast(getApplicationContext(), "图片上传失败");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(licenseResult.get(0).get("msg")));
				}
			}
			break;
		case 16385:// 图片上传成功
			ArrayList<Map<String, Object>> uploadResult = null;
			ArrayList<Map<String, Object>> uploadItems = null;
			Map<String, Map<String, Object>> uploadXML = (Map<String, Map<String, Object>>) msg.obj;
			uploadResult = Resolve.getInstance().getList(uploadXML, "result");
			if (uploadResult.size() > 0) {
				if ("200".equals(getParse().isNull(uploadResult.get(0).get("code")))) {
					uploadItems = Resolve.getInstance().getList(uploadXML, "item");
					if (uploadItems != null && uploadItems.size() > 0) {
						// SFilePath of the first returned item goes into imagePath. An empty value
						// falls through to break, dismissing the dialog with neither a post nor a
						// toast.
						imagePath = getParse().isNull(uploadItems.get(0).get("SFilePath"));
						if (!imagePath.equals("")) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("userid", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
							// lockId is sent both as appid and as lockid, tying the message to the
							// uploaded image.
							map.put("appid",   lockId);
							map.put("dtoken", utils.getDeviceId(getApplicationContext()));
							map.put("lockid",  lockId);
							map.put("message", et_content.getText().toString());
							map.put("contact", "");
							pd.setMessage("提交吐槽中...");
							startRunnable(new PostDataRunnable("CAPool/PostCGMessage.aspx", map, handler, 32770, 39319));	
							// 提交进行中，保持进度框显示
							return;
						}
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(uploadResult.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "上传图片失败!");
			}
			break;
		case 16387:// 图片上传失败
			utils.showToast(getApplicationContext(), "图片上传失败");
			break;
		case 32770:// 发送信息结果
			ArrayList<Map<String, Object>> messageResult = null;
			Map<String, Map<String, Object>> messageXML = (Map<String, Map<String, Object>>) msg.obj;
			messageResult = Resolve.getInstance().getList(messageXML, "result");
			if (messageResult.size() > 0) {
				if ("200".equals(messageResult.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "您的吐槽能量已发送");
					this.finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(messageResult.get(0).get("msg")));
				}
				break;
			}
			// 结果为空时按发送失败处理
		case 39319:// 发送信息失败
			utils.showToast(getApplicationContext(), "吐槽失败！");
			break;
		case 39320:// 发送信息异常
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 39321:// 网络异常
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		default:
			break;
		}
		
		// Reached by every case that did not return, including unknown codes, so the dialog does
		// not stay up after a final result or error.
		if(pd.isShowing()){
			pd.dismiss();
		}
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_onlinefun);
		width = getWindowManager().getDefaultDisplay().getWidth();
		pd = new ProgressDialog(this);
	}
	
	@Override
	protected void initView() {
		view_status_bar     = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		
		ll_return  = (LinearLayout) findViewById(R.id.ll_return);
		ll_publish = (LinearLayout) findViewById(R.id.ll_publish);
		
		iV_add     = (ImageView) findViewById(R.id.iV_add);
		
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
	 * Overridden so every exit, including the return button and a successful post, plays the same
	 * left-in/right-out slide.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Builds a bottom-anchored, screen-wide image source sheet. The two request codes go to the
	 * listener so that onActivityResult can tell camera and gallery results apart; list preselects
	 * gallery entries and is null from onClick.
	 */
	private void showDialog(int requestCodeXiangJi, int requestCodeXiangCe, ArrayList<Map<String, Object>> list){
		AddImageDialog myDialog = new AddImageDialog(this, R.style.Theme_dialog, width, LayoutParams.MATCH_PARENT);
		myDialog.setCancelable(true);
		myDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		myDialog.setOnDialogClickListener(new MyOnDialogClickListener(requestCodeXiangJi, requestCodeXiangCe, list));
		myDialog.show();
	}
	
	//*********************************************************************************上传图片**********************************************************************************************
	private String lockId;
	private String licenseId;
	private String imagePath;

	/**
	 * Runs only when external storage is mounted. The target file is stored in the shared
	 * MyApplication.fileUri so that onActivityResult can find the photo after the camera app
	 * returns.
	 */
	private void startXiangJi(int requestCode) {
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {// 判断是否插入SD卡
			// 保存完整图片
			MyApplication.fileUri = null;
			MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TALRANIX_images");
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}
			// The file is named after the current time in milliseconds, giving a new name for each
			// capture.
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath() + "/" + System.currentTimeMillis() + ".jpeg");

			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full-size image to that file rather than
			// returning a small thumbnail in the result Intent.
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));
			startActivityForResult(in, requestCode);
		} else {
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 4 && resultCode == RESULT_OK) {
			if(MyApplication.fileUri != null){
				//缩略图
				BitmapFactory.Options op = new BitmapFactory.Options();
				// inSampleSize 16 decodes at 1/16 of each side (for example, 4000x3200 becomes
				// 250x200), which cheaply checks that the file holds a readable image; the bitmap
				// itself is not used afterwards.
				op.inSampleSize = 16;
			
				Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri.getPath(), op);
				// A null bitmap means the file is missing or unreadable, so the tag is left as it
				// was.
				if (bm == null) {
					return;
				} else {
					if (iV_add != null) {
						iV_add.setTag(MyApplication.fileUri);
						imageLoader.displayImage("file://"+ getParse().isNull(iV_add.getTag()), iV_add, options);
					}
				}
			}
		}
		
		if (requestCode == 5 && resultCode == RESULT_OK) {
			// The gallery screen returns its selection under selectedList; only the first entry's
			// imagePath is used, matching maxImg of 1.
			ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data.getSerializableExtra("selectedList");
			if(photoList != null && photoList.size()>0){
				if (iV_add != null) {
					iV_add.setTag(getParse().isNull(photoList.get(0).get("imagePath")));
					imageLoader.displayImage("file://"+ getParse().isNull(iV_add.getTag()), iV_add, options);
				}
			}
		}
	}
	
	/**
	 * Handles the sheet's camera, gallery and cancel buttons, dismissing the sheet before acting.
	 */
	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener{
		private ArrayList<Map<String, Object>> photoList;
		private int requestCodeXiangJi;
        private int requestCodeXiangCe;
		
		public MyOnDialogClickListener(int requestCodeXiangJi, int requestCodeXiangCe, ArrayList<Map<String, Object>> list) {
			this.requestCodeXiangJi = requestCodeXiangJi;
			this.requestCodeXiangCe = requestCodeXiangCe;
			photoList = list;
		}

		@Override
		public void dialogClick(Dialog dialog, View v) {
			switch (v.getId()) {
			case R.id.tv_in_the_to_xiangji:// 相机
				dialog.dismiss();
				startXiangJi(requestCodeXiangJi);
				break;
			case R.id.tv_in_the_to_xiangce:// 相册
				dialog.dismiss();
				Intent in = new Intent(getApplicationContext(), AddImgFragmentActivity01.class);
				// The gallery screen receives the current selection and the limit maxImg, and its
				// reply arrives under requestCodeXiangCe.
				in.putExtra("selectedList", photoList);
				in.putExtra("maxImg", maxImg);
				startActivityForResult(in, requestCodeXiangCe);
				overridePendingTransition(R.anim.up_in, R.anim.down_out);
				break;
			case R.id.tv_cancel:// 取消
				dialog.dismiss();
				break;
			}
		}
	}
	
	private final int maxImg = 1;
	
	/**
	 * Rejects an empty text box with a toast; text made only of spaces passes, since only the
	 * length is checked.
	 */
	protected boolean isInputValid(){
		if(et_content.getText() == null || et_content.getText().length() == 0){
			utils.showToast(getApplicationContext(), "请输入吐槽内容");
			return false;
		}
		return true;
	}
}
