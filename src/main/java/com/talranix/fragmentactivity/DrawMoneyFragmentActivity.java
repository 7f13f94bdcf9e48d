/*
 * Withdrawal screen that pages between three DrawMoneyFragment instances for bank card, Alipay and
 * WeChat. init builds the fragments once into fragmentList, which MyPagerAdapter then serves by
 * position. The three tab labels in onClick jump the pager to the matching index. An indicator
 * view one third of the screen wide is handed to the pager in setViewData.
 */
package com.talranix.fragmentactivity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.fragment.DrawMoneyFragment;
import com.talranix.guojiajia.R;
import com.talranix.widget.IndexViewPager;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户提现
 * 
 */
public class DrawMoneyFragmentActivity extends MyBaseFragmentActivity {
	private View view_status_bar, view_navigation_bar;
	private MyTitleBar mtb_title;
	private TextView tv_bank_card, tv_alipay, tv_wechat;
	private IndexViewPager ivp_content;
	private View view_index;
	/**
	 * The pager adapter reads this list, so it must be filled before the adapter is attached;
	 * positions 0 to 2 must keep the order of the tab indices used in onClick.
	 */
	private List<Fragment> fragmentList = new ArrayList<>();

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

	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_draw_money);
		for (int i = 0; i < 3; i++) {
			DrawMoneyFragment f = new DrawMoneyFragment();
			Bundle bundle = new Bundle();
			// Each fragment gets its position as "type", so types 0, 1 and 2 line up with the bank
			// card, Alipay and WeChat tabs.
			bundle.putInt("type", i);
			f.setArguments(bundle);
			fragmentList.add(f);
		}
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		tv_bank_card = (TextView) findViewById(R.id.tv_bank_card);
		tv_alipay = (TextView) findViewById(R.id.tv_alipay);
		tv_wechat = (TextView) findViewById(R.id.tv_wechat);
		view_index = findViewById(R.id.view_index);
		ivp_content = (IndexViewPager) findViewById(R.id.ivp_content);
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
		mtb_title.setText("账户提现");
		mtb_title.setBackgroundColor(Color.WHITE);
		mtb_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_color));
		mtb_title.setLeftImage(R.drawable.bt_back2);
		ViewGroup.LayoutParams lp = view_index.getLayoutParams();
		// One third of the screen per tab, e.g. a 1080 px wide display gives a 360 px indicator.
		lp.width = getWindowManager().getDefaultDisplay().getWidth() / 3;
		view_index.setLayoutParams(lp);
		ivp_content.setIndex(view_index);
		// Uses the support fragment manager because the pages are support-library fragments.
		ivp_content.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
	}

	@Override
	protected void initEvent() {
		// The title bar's left image closes the screen, in place of the ll_return row the other
		// screens use.
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_bank_card.setOnClickListener(this);
		tv_alipay.setOnClickListener(this);
		tv_wechat.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_bank_card:
			ivp_content.setCurrentItem(0);
			break;
		case R.id.tv_alipay:
			ivp_content.setCurrentItem(1);
			break;
		case R.id.tv_wechat:
			ivp_content.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the pre-built instance, so fragmentList is the only source of page
			// fragments.
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

	}
}
