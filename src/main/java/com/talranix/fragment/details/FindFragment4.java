/*
 * Hosts two child fragments in fl_content_view behind a pair of tab buttons: tV_hbj shows
 * FindFragment41 and tV_wikipedia shows FindFragment40, and each click swaps the buttons' text
 * colours and backgrounds to mark the active tab. Both fragments are created once in init; the
 * first is added in setViewData and the second only on its first selection, after which switching
 * hides one and shows the other.
 */
package com.talranix.fragment.details;

import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.talranix.base.BaseFragment;
import com.talranix.guojiajia.R;

public class FindFragment4 extends BaseFragment {
	private TextView tV_hbj, tV_wikipedia; // 按钮
	private FindFragment41 findFragment41;

	private FindFragment40 findFragment40;
	private Fragment oldFragment;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tV_hbj:
				addOrShowFragment(getChildFragmentManager().beginTransaction(), findFragment41);
				tV_hbj.setTextColor(getResources().getColor(R.color.clear));
				tV_hbj.setBackgroundResource(R.drawable.fline_lineoutr);
				tV_wikipedia.setBackgroundResource(R.drawable.f_green);
				tV_wikipedia.setTextColor(getResources().getColor(R.color.green1));
				break;
			case R.id.tV_wikipedia:
				addOrShowFragment(getChildFragmentManager().beginTransaction(), findFragment40);
				tV_hbj.setTextColor(getResources().getColor(R.color.green1));
				tV_hbj.setBackgroundResource(R.drawable.fline_lineoutr1);
				tV_wikipedia.setTextColor(getResources().getColor(R.color.clear));
				tV_wikipedia.setBackgroundResource(R.drawable.f_green1);
				break;
		}
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_find);
		findFragment41 = new FindFragment41();
		findFragment40 = new FindFragment40();
	}

	@Override
	protected void initView(View rootview) {
		// 头部
		tV_hbj = (TextView) rootview.findViewById(R.id.tV_hbj);
		tV_wikipedia = (TextView) rootview.findViewById(R.id.tV_wikipedia);
	}

	@Override
	protected void setViewData() {
		// Recording the first fragment here lets the first tab switch hide it.
		oldFragment = findFragment41;
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.add(R.id.fl_content_view, findFragment41).commit();
	}

	@Override
	protected void initEvent() {
		tV_hbj.setOnClickListener(this);
		tV_wikipedia.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void handlerMessage(Message msg) {

	}

	/**
	 * Does nothing when the chosen fragment is already showing; otherwise the current one is
	 * hidden, not removed, so both stay attached across switches.
	 */
	private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment) {
		if (oldFragment != null && oldFragment != fragment) {
			if (!fragment.isAdded()) { // 先判断是否被add过
				transaction.hide(oldFragment).add(R.id.fl_content_view, fragment).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				transaction.hide(oldFragment).show(fragment).commit(); // 隐藏当前的fragment，显示下一个
			}
			oldFragment = fragment;
		}
	}

}
