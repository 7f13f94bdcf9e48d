/*
 * Hosts five bottom tabs (R1 to R5) that switch one content area, fl_content_view, between five
 * fragment instances created once in init. setViewData puts mainFragment0 in place first, and may
 * then jump to the cart tab when the launching intent carries id 1. Each tab click goes through
 * onClick, which calls addOrShowFragment to hide the current fragment and add or show the chosen
 * one. It then repaints every tab icon and label so only the chosen tab is green. startFragment
 * lets other code pick a tab by index through the same onClick path, and the back key is routed to
 * TwoQuit instead of closing the activity.
 */
package com.talranix.fragmentactivity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.fragment.details.CartFragment3;
import com.talranix.fragment.details.FindFragment4;
import com.talranix.fragment.details.MainFragment0;
import com.talranix.fragment.details.OrchardFragment2;
import com.talranix.fragment.details.SortFragment1;
import com.talranix.guojiajia.R;
import com.talranix.utils.TwoQuit;

public class MainActivity extends MyBaseFragmentActivity implements View.OnTouchListener {
	private RelativeLayout R1;
	private ImageView	iv_orchard;
	private TextView	textView1;
	private RelativeLayout R2;
	private ImageView	iv_sort;
	private TextView	textView2;
	private RelativeLayout R3;
	private ImageView	iv_myorchard;
	private TextView	textView3;
	private RelativeLayout R4;
	private ImageView	iv_cart;
	private TextView	textView4;
	private RelativeLayout R5;
	private ImageView	iv_find;
	private TextView	textView5;

	private View		view_status_bar;
	private View		view_navigation_bar;

	private MainFragment0 mainFragment0;
	private SortFragment1 sortFragment1;
	private OrchardFragment2 orchardFragment2;
	private CartFragment3 cartFragment3;
	private FindFragment4 findFragment4;
	private TwoQuit twoQuit;

	/**
	 * Fragment currently visible in fl_content_view; addOrShowFragment hides it before showing
	 * another, then replaces it. It is set to mainFragment0 in setViewData and is not null after
	 * that.
	 */
	private Fragment oldFragment;

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		// Each tab fragment is built once here and reused. Switching tabs hides and shows these
		// same instances rather than creating new ones, so their state survives tab changes.
		mainFragment0 = new MainFragment0();
		sortFragment1 = new SortFragment1();
		orchardFragment2 = new OrchardFragment2();
		cartFragment3 = new CartFragment3();
		findFragment4 = new FindFragment4();

	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);

		R1 = (RelativeLayout) findViewById(R.id.R1);
		R2 = (RelativeLayout) findViewById(R.id.R2);
		R3 = (RelativeLayout) findViewById(R.id.R3);
		R4 = (RelativeLayout) findViewById(R.id.R4);
		R5 = (RelativeLayout) findViewById(R.id.R5);
		iv_orchard = (ImageView) findViewById(R.id.iv_orchard);
		textView1 = (TextView) findViewById(R.id.textView1);
		iv_sort = (ImageView) findViewById(R.id.iv_sort);
		textView2 = (TextView) findViewById(R.id.textView2);
		iv_myorchard = (ImageView) findViewById(R.id.iv_myorchard);
		textView3 = (TextView) findViewById(R.id.textView3);
		iv_cart = (ImageView) findViewById(R.id.iv_cart);
		textView4 = (TextView) findViewById(R.id.textView4);
		iv_find = (ImageView) findViewById(R.id.iv_find);
		textView5 = (TextView) findViewById(R.id.textView5);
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
		// Needs init and initView to have run already, since it uses the fragments and tab views
		// they assign. oldFragment is set before the commit so a later addOrShowFragment knows
		// what to hide.
		oldFragment = mainFragment0;
		getSupportFragmentManager().beginTransaction().add(R.id.fl_content_view, mainFragment0).commit();

		// A missing extra yields 0, which keeps the home tab and the layout's default styling.
		// Value 1 opens the cart tab. Value 11 restyles the tabs for home, where addOrShowFragment
		// changes nothing because oldFragment is already mainFragment0.
		int id = getIntent().getIntExtra("id", 0);
		if (id == 1) {
			// The add of mainFragment0 above and this transaction are both queued commits applied
			// in order, so the cart fragment is added and mainFragment0 ends up hidden.
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), cartFragment3);
			iv_orchard.setImageResource(R.drawable.main11_img);
			textView1.setTextColor(getResources().getColor(R.color.gray1));
			iv_sort.setImageResource(R.drawable.main2_img);
			textView2.setTextColor(getResources().getColor(R.color.gray1));
			iv_cart.setImageResource(R.drawable.main44_img);
			textView3.setTextColor(getResources().getColor(R.color.green1));
			iv_myorchard.setImageResource(R.drawable.main3_img);
			textView4.setTextColor(getResources().getColor(R.color.gray1));
			iv_find.setImageResource(R.drawable.main5_img);
			textView5.setTextColor(getResources().getColor(R.color.gray1));
		}else if(id == 11){
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), mainFragment0);
			iv_orchard.setImageResource(R.drawable.main1_img);
			textView1.setTextColor(getResources().getColor(R.color.green1));
			iv_sort.setImageResource(R.drawable.main2_img);
			textView2.setTextColor(getResources().getColor(R.color.gray1));
			iv_cart.setImageResource(R.drawable.main4_img);
			textView3.setTextColor(getResources().getColor(R.color.gray1));
			iv_myorchard.setImageResource(R.drawable.main3_img);
			textView4.setTextColor(getResources().getColor(R.color.gray1));
			iv_find.setImageResource(R.drawable.main5_img);
			textView5.setTextColor(getResources().getColor(R.color.gray1));
		}
	}

	@Override
	protected void initEvent() {
		R1.setOnClickListener(this);
		R2.setOnClickListener(this);
		R3.setOnClickListener(this);
		R4.setOnClickListener(this);
		R5.setOnClickListener(this);

	}

	@Override
	protected void getData() {

	}

	@Override
	public void onClick(View v) {
		// Every branch sets all five icons and labels, not just the new and old tab, so the bar is
		// correct whichever tab was selected before. The selected tab gets green1 text and its
		// highlighted drawable. The first tab uses main1_img when selected and main11_img
		// otherwise, while the others use the doubled name for their selected state.
		switch (v.getId()) {
		case R.id.R1:
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), mainFragment0);
			iv_orchard.setImageResource(R.drawable.main1_img);
			textView1.setTextColor(getResources().getColor(R.color.green1));
			iv_sort.setImageResource(R.drawable.main2_img);
			textView2.setTextColor(getResources().getColor(R.color.gray1));
			iv_cart.setImageResource(R.drawable.main4_img);
			textView3.setTextColor(getResources().getColor(R.color.gray1));
			iv_myorchard.setImageResource(R.drawable.main3_img);
			textView4.setTextColor(getResources().getColor(R.color.gray1));
			iv_find.setImageResource(R.drawable.main5_img);
			textView5.setTextColor(getResources().getColor(R.color.gray1));
			break;
		case R.id.R2:
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), sortFragment1);
			iv_orchard.setImageResource(R.drawable.main11_img);
			textView1.setTextColor(getResources().getColor(R.color.gray1));
			iv_sort.setImageResource(R.drawable.main22_img);
			textView2.setTextColor(getResources().getColor(R.color.green1));
			iv_cart.setImageResource(R.drawable.main4_img);
			textView3.setTextColor(getResources().getColor(R.color.gray1));
			iv_myorchard.setImageResource(R.drawable.main3_img);
			textView4.setTextColor(getResources().getColor(R.color.gray1));
			iv_find.setImageResource(R.drawable.main5_img);
			textView5.setTextColor(getResources().getColor(R.color.gray1));
			break;
		case R.id.R3:
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), cartFragment3);
			iv_orchard.setImageResource(R.drawable.main11_img);
			textView1.setTextColor(getResources().getColor(R.color.gray1));
			iv_sort.setImageResource(R.drawable.main2_img);
			textView2.setTextColor(getResources().getColor(R.color.gray1));
			iv_cart.setImageResource(R.drawable.main44_img);
			textView3.setTextColor(getResources().getColor(R.color.green1));
			iv_myorchard.setImageResource(R.drawable.main3_img);
			textView4.setTextColor(getResources().getColor(R.color.gray1));
			iv_find.setImageResource(R.drawable.main5_img);
			textView5.setTextColor(getResources().getColor(R.color.gray1));
			break;
		case R.id.R4:
			// This tab requires login. When isLogin fails, startLoginActivity(0) is called and
			// neither the fragment nor the tab styling changes.
			if(isLogin()){
				addOrShowFragment(getSupportFragmentManager().beginTransaction(), orchardFragment2);
				iv_orchard.setImageResource(R.drawable.main11_img);
				textView1.setTextColor(getResources().getColor(R.color.gray1));
				iv_sort.setImageResource(R.drawable.main2_img);
				textView2.setTextColor(getResources().getColor(R.color.gray1));
				iv_cart.setImageResource(R.drawable.main4_img);
				textView3.setTextColor(getResources().getColor(R.color.gray1));
				iv_myorchard.setImageResource(R.drawable.main33_img);
				textView4.setTextColor(getResources().getColor(R.color.green1));
				iv_find.setImageResource(R.drawable.main5_img);
				textView5.setTextColor(getResources().getColor(R.color.gray1));
			}else{
				startLoginActivity(0);
			}
			
			break;
		case R.id.R5:
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), findFragment4);
			iv_orchard.setImageResource(R.drawable.main11_img);
			textView1.setTextColor(getResources().getColor(R.color.gray1));
			iv_sort.setImageResource(R.drawable.main2_img);
			textView2.setTextColor(getResources().getColor(R.color.gray1));
			iv_cart.setImageResource(R.drawable.main4_img);
			textView3.setTextColor(getResources().getColor(R.color.gray1));
			iv_myorchard.setImageResource(R.drawable.main3_img);
			textView4.setTextColor(getResources().getColor(R.color.gray1));
			iv_find.setImageResource(R.drawable.main55_img);
			textView5.setTextColor(getResources().getColor(R.color.green1));
			break;
		}
	}

	/**
	 * Swaps the visible fragment inside one transaction. A fragment is added to fl_content_view
	 * the first time it is chosen and only shown afterwards, so its views are kept. Example: from
	 * home, tapping R2 hides mainFragment0 and adds sortFragment1; tapping R1 next hides
	 * sortFragment1 and shows mainFragment0. When fragment is already oldFragment, the passed
	 * transaction is left uncommitted and nothing changes.
	 */
	private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment) {
		if (oldFragment != null && oldFragment != fragment) {
			if (!fragment.isAdded()) { // 先判断是否被add过
				transaction.hide(oldFragment).add(R.id.fl_content_view, fragment).commit();
			} else {
				transaction.hide(oldFragment).show(fragment).commit();
			} // 隐藏当前的fragment，显示下一个
			// Updated only after a real switch, so repeated taps on the same tab do nothing.
			oldFragment = fragment;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch is not consumed and the view's normal handling still runs.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches the default handling, so it does not close this activity
		// directly; each press goes to TwoQuit.finish instead. TwoQuit is created on the first
		// press and the same instance is reused afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (twoQuit == null) {
				twoQuit = new TwoQuit();
			}
			twoQuit.finish(getApplicationContext());
			return true;
		}
		// All other keys keep their default behaviour.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 启动不同的fragment
	 * @param index 底部标签的序号
	 */
	public void startFragment(int index) {
		// Index 0 to 4 maps to R1 to R5 and reuses onClick, so the login check for index 3 still
		// applies. Any other index does nothing.
		switch (index) {
		case 0:
			onClick(R1);
			break;
		case 1:
			onClick(R2);
			break;
		case 2:
			onClick(R3);
			break;
		case 3:
			onClick(R4);
			break;
		case 4:
			onClick(R5);
			break;
		}
	}

}
