/*
 * Lets a logged-in user attach one photo from the camera or gallery, pick a pickup address and
 * time, type a note, and submit a pickup order. Submitting runs three network steps in a chain
 * through handler message codes: a license request (16384), a file upload using the IDs it returns
 * (16385), then an order post carrying the server's image path (32770). Codes 39319 and 16387
 * report network or upload failure. The progress dialog opened at submit stays up while a step
 * starts the next one and returns early. Other branches fall through to the shared dismissal at
 * the end of handlerMessage.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.dialog.AddImageDialog;
import com.talranix.guojiajia.R;
import com.talranix.picture.AddImgFragmentActivity01;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.runnable.PostFileRunnable;
import com.talranix.time.JudgeDate;
import com.talranix.time.ScreenInfo;
import com.talranix.time.WheelMain;
import com.talranix.utils.Resolve;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class UploadActivity extends MyBaseFragmentActivity {
	private ProgressDialog pd;
	private int width;
	/**
	 * Passed to the gallery picker as its selection limit; only the first returned photo is used
	 * anyway.
	 */
	private final int maxImg = 1;// 允许最大上传图片的张数
	
	private View view_status_bar, view_navigation_bar;
	private LinearLayout ll_return, ll_chooseaddress, ll_time;
	private TextView tv_upload, tv_address, tV_time;
	private ImageView iV_add;
	private EditText et_content;

	/**
	 * Filled in init from the application's stored user; its "sid" is sent as ClienterSid, and an
	 * empty map blocks submission.
	 */
	private Map<String, Object> user;
	private WheelMain wheelMain;
	/**
	 * Uses the same pattern that JudgeDate checks in the time picker, so the displayed time text
	 * can be parsed back into a Calendar.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set from the upload reply's first item SFilePath, then sent as "img" in the order post.
	 */
	private String imagePath; // 图片地址，由服务器返回
	/**
	 * Set by the license reply and reused twice: both go to the file upload, and lockId also goes
	 * into the order post.
	 */
	private String lockId, licenseId;

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 16384:
			Map<String, Map<String, Object>> licenseXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> licenseResult = Resolve.getInstance().getList(licenseXML, "result");
			if (licenseResult != null && licenseResult.size() > 0) {
				Object code = licenseResult.get(0).get("code");
				if ("200".equals(code)) {
					lockId = getParse().isNull(licenseResult.get(0).get("AppLockID"));
					licenseId = getParse().isNull(licenseResult.get(0).get("text"));
					// The upload only starts when both IDs are non-empty; otherwise a failure
					// toast is shown and the dialog is dismissed.
					if (!lockId.equals("") && !licenseId.equals("")) { 
						ArrayList<String> imgPathList = new ArrayList<String>();
						// The tag holds the photo chosen in onActivityResult, a gallery path or
						// the camera File, turned into text for the upload list.
						imgPathList.add(getParse().isNull(iV_add.getTag()));
						Map<String, String> map = new HashMap<String, String>();
						map.put("AppLockID", lockId);
						map.put("LicenseID", licenseId);
						// Success arrives as 16385 and upload failure as 16387, and the same
						// handler receives both.
						startRunnable(new PostFileRunnable("AFU2012/PostFilesTS.aspx?"
								+ "LicenseID="+licenseId, // 联网地址
								map, 
								imgPathList, 
								16385, 
								16387, 
								-1, "image/jpeg", handler));
						// 上传仍在进行，进度框保持显示
						return;
					} else {
						utils.showToast(getApplicationContext(), "图片上传失败");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(licenseResult.get(0).get("msg")));
				}
			}
			break;
		case 16385:
			Map<String, Map<String, Object>> uploadXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> uploadResult = Resolve.getInstance()
					.getList(uploadXML, "result");
			if (uploadResult != null && uploadResult.size() > 0) {
				String code = getParse().isNull(uploadResult.get(0).get("code"));
				if ("200".equals(code)) {
					ArrayList<Map<String, Object>> array = Resolve.getInstance()
							.getList(uploadXML, "item");
					if (array != null && array.size() > 0) {
						// Only the first returned item is read; an empty path or missing item
						// leaves the chain, and the dialog closes without a toast.
						imagePath = getParse().isNull(array.get(0).get("SFilePath"));
						if (!imagePath.equals("")) {
							Map<String, String> map = new HashMap<String, String>();
							// The order fields are read from the views at the moment the upload
							// finishes, not when the user pressed submit.
							map.put("ClienterSid", getParse().isNull(user.get("sid")));
							map.put("img", imagePath);
							map.put("time", getParse().isNull(tV_time.getText().toString()));
							map.put("address", getParse().isNull(tv_address.getText().toString()));
							map.put("content", getParse().isNull(et_content.getText()));
							map.put("lockid", lockId);
							// Success comes back as 32770; failure shares 39319 with the license
							// request.
							startRunnable(new PostDataRunnable("AMAPI/ExChangeInt.aspx",
									map, 
									handler, 
									32770, 
									39319));
							// 订单仍在提交，进度框保持显示
							return;
						} 
					}
				}else {
					utils.showToast(getApplicationContext(), getParse().isNull(uploadResult.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "上传图片失败!");
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(), "网络连接异常");
			break;
		case 32770:
			Map<String, Map<String, Object>> orderXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> orderResult = Resolve.getInstance()
					.getList(orderXML, "result");
			if (orderResult != null && orderResult.size() > 0) {
				Object code = orderResult.get(0).get("code");
				if ("200".equals(code)) {
					utils.showToast(getApplicationContext(), "预约订单提交成功，请耐心等候收货员上门取货。");
					// Returns without reaching the dismissal because the activity is closing.
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
					return;
				}  else {
					utils.showToast(getApplicationContext(), getParse().isNull(orderResult.get(0).get("msg")));
				}
			}
			break;
		case 16387:
			utils.showToast(getApplicationContext(), "图片上传失败");
			break;
		default:
			break;
		}
		// Reached by every branch that did not return, so any error or unexpected reply ends the
		// wait state.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * 初始化自定义配置
	 */
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_upload);
		// Screen width, later used as the width of the photo-source dialog.
		width = getWindowManager().getDefaultDisplay().getWidth();
		pd = new ProgressDialog(this);
		user = getParse().parseMap(((MyApplication) getApplication()).getUser_2());
	}

	/**
	 * 初始化控件
	 */
	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		
		tv_upload = (TextView) findViewById(R.id.tv_upload);
		iV_add = (ImageView) findViewById(R.id.iV_add);
		tV_time = (TextView) findViewById(R.id.tV_time);
		ll_time = (LinearLayout) findViewById(R.id.ll_time);
		tv_address = (TextView) findViewById(R.id.tv_address);
		et_content = (EditText) findViewById(R.id.et_content);
		ll_chooseaddress = (LinearLayout) findViewById(R.id.ll_chooseaddress);
	}

	@Override
	protected View getStatusBarView() {
		return view_status_bar;
	}
	
	@Override
	protected View getBottomView() {
		return view_navigation_bar;
	}

	/**
	 * 给控件初始化数据
	 */
	@Override
	protected void setViewData() {

	}

	/**
	 * 设置监听
	 */
	@Override
	protected void initEvent() {
		// All five views share this activity's onClick, which switches on the view ID.
		ll_return.setOnClickListener(this);
		tv_upload.setOnClickListener(this);
		iV_add.setOnClickListener(this);
		ll_time.setOnClickListener(this);
		ll_chooseaddress.setOnClickListener(this);
	}

	/**
	 * 加载数据
	 */
	@Override
	protected void getData() {

	}

	/**
	 * 设置点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.iV_add:
			// 增加缩放动画查看图片
			animation = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.my_scale_10_8);
			// The photo-source dialog opens only after the scale animation ends, not on the tap
			// itself.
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
					// 相机请求码 4，相册请求码 5
					showDialog(4, 5, null);
				}
			});
			iV_add.startAnimation(animation);
			break;
		case R.id.ll_chooseaddress: // 选择上门取货地址
			Intent intent = new Intent(getApplicationContext(),
					AddressActivity.class);
			intent.putExtra("isSelected", true);
			// Request code 1 is matched in onActivityResult, which shows the returned address.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.ll_time: // 选择预期上门时间
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View timepickerview = inflater.inflate(R.layout.timepicker, null);
			ScreenInfo screenInfo = new ScreenInfo(this);
			// Replaced on each tap so the confirm button below reads the picker shown in this
			// dialog.
			wheelMain = new WheelMain(timepickerview, true);
			wheelMain.screenheight = screenInfo.getHeight();
			String time = tV_time.getText() != null ? tV_time.getText()
					.toString() : "";
			Calendar calendar = Calendar.getInstance();
			// Presets the wheels from the current time text when it parses; otherwise they start
			// at the current moment, and a parse error also leaves the current moment.
			if (JudgeDate.isDate(time, "yyyy-MM-dd HH:mm:ss")) {
				try {
					calendar.setTime(dateFormat.parse(time));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based and is passed to the picker unchanged.
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			wheelMain.initDateTimePicker(year, month, day, hour, min);
			new AlertDialog.Builder(mContext)
					.setView(timepickerview)
					.setTitle("选择时间")
					.setPositiveButton("确定",

							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The chosen time becomes the label text, which isInputValid
									// requires to be non-empty.
									tV_time.setText(wheelMain.getTime());
								}

							}).setNegativeButton("取消", null).show();
			break;
		case R.id.tv_upload:
			// Input is validated before the login check, so a logged-out user first sees any
			// missing-field message.
			if (isInputValid()) {
				if (user == null || user.size()<= 0) {
					utils.showToast(getApplicationContext(), "亲，登录之后才能预约哦");
					return;
				}
				// The dialog is made non-cancelable, so it can only close through handlerMessage.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				pd.setMessage("提交图片中...");
				pd.setCancelable(false);
				pd.show();
				// Starts the chain: success is 16384, network failure 39319 and other failure
				// 16387.
				startRunnable(new GetDataRunnable(getApplicationContext(), 
						"AFU2012/PostFilesTS.aspx?"
						+ "DeviceToken="+ utils.getDeviceId(getApplicationContext())
						+ "&AppName=clienter", 
						handler, 
						16384, 39319,
						16387, false));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 自定义对话框
	 */
	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {
		private int requestCodeXiangJi, requestCodeXiangCe;
		private ArrayList<Map<String, Object>> photoList;

		public MyOnDialogClickListener(int requestCodeXiangJi,
				int requestCodeXiangCe, ArrayList<Map<String, Object>> photoList) {
			super();
			this.requestCodeXiangJi = requestCodeXiangJi;
			this.requestCodeXiangCe = requestCodeXiangCe;
			this.photoList = photoList;
		}

		@Override
		public void dialogClick(Dialog dialog, View v) {
			switch (v.getId()) {
			case R.id.tv_cancel:
				dialog.dismiss();
				break;
			case R.id.tv_in_the_to_xiangji:
				dialog.dismiss();
				startXiangJi(requestCodeXiangJi);
				break;
			case R.id.tv_in_the_to_xiangce:
				dialog.dismiss();
				Intent intent = new Intent(getApplicationContext(),
						AddImgFragmentActivity01.class);
				// The list is null from the current caller, so the picker starts with nothing
				// preselected.
				intent.putExtra("selectedList", photoList);
				intent.putExtra("maxImg", maxImg);
				startActivityForResult(intent, requestCodeXiangCe);
				overridePendingTransition(R.anim.up_in, R.anim.down_out);
				break;
			}
		}
	};

	/**
	 * 自定义dialog
	 */

	private void showDialog(int requestCodeXiangJi, int requestCodeXiangCe,
			ArrayList<Map<String, Object>> photoList) {
		// Full screen width and bottom gravity make the dialog a sheet along the bottom edge.
		AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog,
				width, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.getWindow().setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
		dialog.setOnDialogClickListener(new MyOnDialogClickListener(
				requestCodeXiangJi, requestCodeXiangCe, photoList));
		dialog.show();
	}

	/**
	 * 启动相机
	 */
	private void startXiangJi(int requestCode_XiangJi) {
		// The camera is only launched when external storage is mounted; otherwise the device is
		// reported as unsupported.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// The path lives in a static field on MyApplication so onActivityResult case 4 can
			// find the captured file.
			MyApplication.fileUri = null;
			MyApplication.fileUri = new File(Environment
					.getExternalStorageDirectory().getPath()
					+ "/TALRANIX_images"); // SD卡上的图片目录
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}
			// A millisecond-timestamp name gives each capture a new file. For example,
			// 1700000000000.jpeg sits in TALRANIX_images.
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath()
					+ "/" + System.currentTimeMillis() + ".jpeg");
			Intent intent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(MyApplication.fileUri)); // 创建文件，文件名路径
			// The camera writes the full image to the given file; case 4 then reads that file
			// rather than the intent data.
			startActivityForResult(intent, requestCode_XiangJi);
		} else {
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}

	/**
	 * 处理地址选择、拍照和相册选图的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Guards against results arriving before initView has bound the views.
		if (tv_address == null) {
			return;
		}
		switch (requestCode) {
		case 1: {
			if (resultCode == RESULT_OK) {
				// The whole address map is kept as a tag, but isInputValid checks only the label
				// text.
				Map<String, Object> map = (Map<String, Object>) data.getSerializableExtra("item");
				if (map != null) {
					tv_address.setText(getParse().isNull(map.get("address")));
					tv_address.setTag(map); // 打上标签
				}
			} 
			break;
		}
		case 5: {
			if (resultCode == RESULT_OK) {
				ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data
						.getSerializableExtra("selectedList");
				if (photoList != null && photoList.size() > 0 && iV_add != null) {
					// Only the first selected photo is kept, matching maxImg.
					iV_add.setTag(getParse().isNull(photoList.get(0).get("imagePath")));
					imageLoader.displayImage("file://" + getParse().isNull(iV_add.getTag()), iV_add,
							options);
				}
			}
			break;
		}
		case 4: {
			if (resultCode == RESULT_OK && MyApplication.fileUri != null) {
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				// Decodes at one sixteenth of each side, so a 4000 by 3000 photo becomes about 250
				// pixels wide. The small decode only confirms the file is readable before the tag
				// is set.
				decodeOptions.inSampleSize = 16;
				// 抽出小图片
				Bitmap bitmap = BitmapFactory.decodeFile(
						MyApplication.fileUri.getPath(), decodeOptions);
				if (bitmap != null && iV_add != null) {
					// Stores the File itself, so a camera photo replaces any earlier gallery path.
					iV_add.setTag(MyApplication.fileUri);
					imageLoader.displayImage(
							"file://" + getParse().isNull(iV_add.getTag()), iV_add,
							options);
				}
			}
			break;
		}

		default:
			break;
		}

	}

	/**
	 * 是否可以上传信息
	 */
	protected boolean isInputValid() {
		// Checks run in this order: content, photo, address, time. The first failure shows its own
		// toast and stops.
		if (et_content.getText() == null || et_content.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入内容");
			return false;
		}
		if (getParse().isNull(iV_add.getTag()).equals("")) {
			utils.showToast(getApplicationContext(), "请添加照片");
			return false;
		}
		// The address counts as unset while the label still shows the placeholder text.
		if (tv_address.getText().equals("请选择上门地址")) {
			utils.showToast(getApplicationContext(), "请选择上门地址");
			return false;
		}
		if (tV_time.getText() == null || tV_time.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请选择预约上门的时间");
			return false;
		}
		return true;
	}

}
