/*
 * Builds the account page: a header with the user's avatar shown twice (round and blurred), the
 * nickname and the balance, plus a grid of entries that open other screens. All entries except the
 * service line and the comment entry first check isLogin() and fall back to startLoginActivity(0).
 * The header and the blurred image share vivHeight: setViewData computes it and the scroll
 * listener shrinks the blurred image against it. User data comes from the application's stored
 * user map, both when the view is filled and through an UpdateUserInfo callback registered under
 * the key "My", which onDestroy removes. imgUrl is shared by both paths so an unchanged avatar URL
 * is not loaded again.
 */
package com.talranix.fragment.details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.contants.UpdateUserInfo;
import com.talranix.fragmentactivity.AddressActivity;
import com.talranix.fragmentactivity.CommentoutActivity;
import com.talranix.fragmentactivity.CouponsActivity;
import com.talranix.fragmentactivity.DrawMoneyFragmentActivity;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.MyCollectionActivity;
import com.talranix.fragmentactivity.RechargeActivity;
import com.talranix.fragmentactivity.RecoveryOrderFragmentActivity;
import com.talranix.fragmentactivity.SettingActivity;
import com.talranix.fragmentactivity.ShakeActivity;
import com.talranix.fragmentactivity.ShopActivity;
import com.talranix.fragmentactivity.ShoppingOrderFragmentActivity;
import com.talranix.fragmentactivity.TransferActivity;
import com.talranix.fragmentactivity.UploadActivity;
import com.talranix.guojiajia.R;
import com.talranix.widget.MyScrollView;
import com.talranix.widget.VagueImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Map;

public class OrchardFragment2 extends BaseFragment {
	private MyScrollView msv_content;
	private FrameLayout fl_parent;

	private ImageView iv_settings, iv_head;

	private VagueImageView viv_img_head;
	
	/**
	 * Full height of the header frame as set in setViewData; the scroll listener uses it as the
	 * blurred image's height when scrollY is 0.
	 */
	private int vivHeight;
	
	private TextView tv_nick, tv_price;

	private LinearLayout ll_collection;

	private RelativeLayout rl_account, rl_recharge, rl_coupon, rl_transfer, rl_shake,
			rl_recycling_orders, rl_shopping_orders, rl_exchange_orders,
			rl_myaddress, rl_integral_mall,
			rl_commentout, rl_upload;

	/**
	 * Every launch here uses the right_in/left_out transition; the login check decides between the
	 * target screen and startLoginActivity(0).
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_settings:
			if (!isLogin()) {
				startLoginActivity(0);
			} else {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}

			break;
		case R.id.ll_collection:
			if (!isLogin()) {
				startLoginActivity(0);
			} else {
				Intent intent = new Intent(getContext(),
						MyCollectionActivity.class);
				// Request code 1 lets onActivityResult switch MainActivity to fragment 2 when this
				// screen returns result code 2.
				startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
			break;
		case R.id.rl_account:
			if (isLogin()) {
				startActivity(new Intent(getContext(),
						DrawMoneyFragmentActivity.class));
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			} else {
				startLoginActivity(0);
			}
			break;
		case R.id.rl_recharge:
			if (isLogin()) {
				Intent intent = new Intent(getActivity(),
						RechargeActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			} else {
				startLoginActivity(0);
			}
			break;
		case R.id.rl_coupon:
			if (isLogin()) {
				Intent intent = new Intent(getActivity(),
						CouponsActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			} else {
				startLoginActivity(0);
			}
			break;
		case R.id.rl_transfer:
		case R.id.rl_shake:
			if (isLogin()) {
				// Transfer and shake share one login check; the ternary picks the target activity
				// from the clicked id.
				startActivity(new Intent(getContext(), v.getId() == R.id.rl_transfer ? TransferActivity.class : ShakeActivity.class));
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				startLoginActivity(0);
			}
			break;
		case R.id.rl_recycling_orders:
			if (isLogin()) {
				startActivity(new Intent(getContext(),
						RecoveryOrderFragmentActivity.class));
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			} else {
				startLoginActivity(0);
			}
			break;
		case R.id.rl_shopping_orders:
			if (!isLogin()) {
				startLoginActivity(0);
			} else {
				Intent intent = new Intent(getActivity(),
						ShoppingOrderFragmentActivity.class);
				// Shopping and exchange orders open the same activity, told apart only by the
				// spendingType extra: 0 here, 2 for exchange orders.
				intent.putExtra("spendingType", 0);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
			break;
		case R.id.rl_exchange_orders:
			if (!isLogin()) {
				startLoginActivity(0);
			} else {
				Intent intent = new Intent(getActivity(),
						ShoppingOrderFragmentActivity.class);
				intent.putExtra("spendingType", 2);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
			break;
		case R.id.rl_myaddress:
			if (!isLogin()) {
				startLoginActivity(0);
			} else {
				Intent intent = new Intent(getActivity(), AddressActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
			break;
		case R.id.rl_integral_mall:
			if (!isLogin()) {
				startLoginActivity(0);
			} else {
				startActivity(new Intent(getContext(),ShopActivity.class));
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
			break;
		case R.id.rl_upload:
			if (!isLogin()) {
				startLoginActivity(0);
			} else {
				startActivity(new Intent(getContext(), UploadActivity.class));
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
			break;
		case R.id.ll_server:
			// The service entry needs no login and only opens the call dialog.
			dialog();
			break;
		case R.id.rl_commentout:
			// The comment entry is opened without a login check, unlike the other screens.
			Intent intent = new Intent(getActivity(), CommentoutActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			break;
		}
	}

	// 头像大图参数
	private DisplayImageOptions mOptions;
	//圆角头像参数
	private DisplayImageOptions optionsR;
	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_orchard);
		optionsR = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_default_img) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.user_default_img) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.user_default_img) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(utils.dp2px(getActivity(), 20)))
				.build(); // 构建完成
		// The blurred header image uses the application's shared avatar options rather than the
		// rounded ones.
		mOptions = ((MyApplication) getActivity().getApplication())
				.getUserHeadOptions();
		isFirst = true;
	}

	@Override
	protected void initView(View rootview) {
		msv_content = (MyScrollView) rootview.findViewById(R.id.msv_content);
		rootview.findViewById(R.id.ll_server).setOnClickListener(this);
		iv_settings = (ImageView) rootview.findViewById(R.id.iv_settings);
		fl_parent = (FrameLayout) rootview.findViewById(R.id.fl_parent);
		iv_head = (ImageView) rootview.findViewById(R.id.iv_head);
		viv_img_head = (VagueImageView) rootview
				.findViewById(R.id.viv_img_head);
		tv_nick = (TextView) rootview.findViewById(R.id.tv_nick);
		tv_price = (TextView) rootview.findViewById(R.id.tv_price);

		ll_collection = (LinearLayout) rootview
				.findViewById(R.id.ll_collection);

		rl_account = (RelativeLayout) rootview.findViewById(R.id.rl_account);

		rl_recharge = (RelativeLayout) rootview.findViewById(R.id.rl_recharge);

		rl_coupon = (RelativeLayout) rootview.findViewById(R.id.rl_coupon);
		rl_transfer = (RelativeLayout) rootview.findViewById(R.id.rl_transfer);
		rl_shake = (RelativeLayout) rootview.findViewById(R.id.rl_shake);

		rl_recycling_orders = (RelativeLayout) rootview
				.findViewById(R.id.rl_recycling_orders);

		rl_shopping_orders = (RelativeLayout) rootview
				.findViewById(R.id.rl_shopping_orders);

		rl_exchange_orders = (RelativeLayout) rootview
				.findViewById(R.id.rl_exchange_orders);

		rl_myaddress = (RelativeLayout) rootview
				.findViewById(R.id.rl_myaddress);

		rl_integral_mall = (RelativeLayout) rootview
				.findViewById(R.id.rl_integral_mall);

		rl_commentout = (RelativeLayout) rootview
				.findViewById(R.id.rl_commentout);
		rl_upload = (RelativeLayout) rootview.findViewById(R.id.rl_upload);

	}

	private String imgUrl;
	
	@Override
	protected void setViewData() {
		ViewGroup.LayoutParams lp = fl_parent.getLayoutParams();
		// Header height is three fifths of the screen width plus 50dp, with integer division
		// first: a width of 1080 gives 1080/5 = 216, times 3 = 648, plus dp2px(50); a width of
		// 1081 also gives 648 because the remainder is dropped.
		lp.height = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth()
				/ 5 * 3 + utils.dp2px(getContext(), 50);
		fl_parent.setLayoutParams(lp);
		// Kept so the scroll listener can shrink the blurred image from this height.
		vivHeight = lp.height;
		
		viv_img_head.setBlurRadius(3f);

		// When no one is logged in, nothing below runs and the views keep whatever they showed
		// before.
		if (isLogin()) {
			Map<String, Object> user = ((MyApplication) getActivity()
					.getApplication()).getUser_2();
			
			String url = getParse().isNull(user.get("headimg"));
			if("".equals(url)){
				url = "drawable://" + R.drawable.head_default_img;
			}else{
				url = getString(R.string.ip)+url;
			}
			// Both image views are reloaded only when the resolved URL differs from the last one
			// shown, so repeated calls with the same avatar do not load it again.
			if(!url.equals(imgUrl)){
				imageLoader.displayImage(url, iv_head, optionsR, mAnimateFirstDisplayListener);
				imageLoader.displayImage(url, viv_img_head, mOptions, mAnimateFirstDisplayListener);
				imgUrl = url;
			}
			
			tv_nick.setText(getParse().isNull(user.get("nickname")));

			// The balance is shown with two decimals, e.g. 12.5 becomes "12.50"; String.format
			// uses the default locale, so the decimal separator follows the device setting.
			tv_price.setText(String.format("%.2f", getParse().parseDouble(
					user.get("balance"))));
		}
	}

	@Override
	protected void initEvent() {
		iv_settings.setOnClickListener(this);
		ll_collection.setOnClickListener(this);
		rl_account.setOnClickListener(this);
		rl_recharge.setOnClickListener(this);
		rl_coupon.setOnClickListener(this);
		rl_transfer.setOnClickListener(this);
		rl_shake.setOnClickListener(this);
		rl_recycling_orders.setOnClickListener(this);
		rl_shopping_orders.setOnClickListener(this);
		rl_exchange_orders.setOnClickListener(this);
		rl_myaddress.setOnClickListener(this);
		rl_integral_mall.setOnClickListener(this);
		rl_commentout.setOnClickListener(this);
		rl_upload.setOnClickListener(this);

		// 随滚动收缩虚化背景图的高度
		msv_content
				.setOnScrollChangeListener1(new MyScrollView.OnScrollChangeListener1() {

					@Override
					public void onScrollChange(View v, int scrollX,
							int scrollY, int oldScrollX, int oldScrollY) {
						// The blurred image shrinks by the scroll offset: with vivHeight 700,
						// scrollY 100 gives 600, and any scrollY above 700 gives 0, so the height
						// never goes negative.
						ViewGroup.LayoutParams lp = viv_img_head
								.getLayoutParams();
						if (scrollY > vivHeight) {
							lp.height = 0;
						} else {
							lp.height = vivHeight - scrollY;
						}
						viv_img_head.setLayoutParams(lp);
					}
				});
		
		// Registered under the key "My"; onDestroy removes this key so the callback stops reaching
		// this fragment once it is destroyed.
		UpdateUserInfo.getInstance().addOnUpdateUserInfo("My",
				new UpdateUserInfo.OnUpdateUserInfo() {
					@Override
					public void notifyUserInfo(Map<String, Object> userInfo) {
						// Avatar and nickname are read from the application's stored user, while
						// the balance below comes from the map passed to the callback.
						Map<String, Object> user = ((MyApplication) getActivity()
								.getApplication()).getUser_2();
						
						String url = getParse().isNull(user.get("headimg"));
						if("".equals(url)){
							url = "drawable://" + R.drawable.head_default_img;
						}else{
							url = getString(R.string.ip)+url;
						}
						// Same URL comparison as in setViewData, sharing imgUrl so neither path
						// reloads an avatar the other already showed.
						if(!url.equals(imgUrl)){
							imageLoader.displayImage(url, iv_head, optionsR, mAnimateFirstDisplayListener);
							imageLoader.displayImage(url, viv_img_head, mOptions, mAnimateFirstDisplayListener);
							imgUrl = url;
						}
						
						tv_nick.setText(getParse().isNull(user.get("nickname")));

						tv_price.setText(String.format("%.2f", getParse().parseDouble(
								userInfo.get("balance"))));
					}
				});
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		}
	}

	@Override
	public void onDestroy() {
		// Removes the "My" listener before the fragment's own teardown.
		UpdateUserInfo.getInstance().remove("My");
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 from the screen opened with request code 1 switches the host to fragment
		// 2; the cast requires the host activity to be MainActivity.
		if (requestCode == 1
				&& resultCode == 2) {
			((MainActivity) getActivity()).startFragment(2);
		}
	};

	/**
	 * Inflates dialog_call1, shows it through AlertDialog.Builder.show(), and hands the returned
	 * dialog to one listener shared by the cancel and call buttons.
	 */
	protected void dialog() {
		View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_call1, null);
		TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
		TextView tv_call = (TextView) layout.findViewById(R.id.tv_call);

		final DialogInterface dialog = new AlertDialog.Builder(getActivity())
				.setView(layout).show();

		DialogOnClickListener mDialogOnClickListener = new DialogOnClickListener(
				dialog);
		tv_cancel.setOnClickListener(mDialogOnClickListener);
		tv_call.setOnClickListener(mDialogOnClickListener);
	}

	/**
	 * Both buttons dismiss the dialog; the call button then also tries to dial the server_phone
	 * number.
	 */
	class DialogOnClickListener implements View.OnClickListener {
		private DialogInterface dialog;

		public DialogOnClickListener(DialogInterface dialog) {
			super();
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_cancel:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case R.id.tv_call:
				if (dialog != null) {
					dialog.dismiss();
				}
				// startPhone returning false means no call was started, and a toast is shown
				// instead.
				if (!startPhone(getString(R.string.server_phone))) {
					utils.showToast(getContext(), "该号码有误");
				}
				break;
			}
		}
	}
}
