/*
 * Inflates layout my_title into this bar and keeps its left image and title views, so each setter
 * changes those child views directly. Both constructors run init, so the setters work for a bar
 * made from code or from XML.
 */
package com.talranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.guojiajia.R;

/**
 * Title bar: a back image on the left and the title in the middle (layout my_title).
 */
public class MyTitleBar extends LinearLayout
{
	/** 左边图片 */
	private ImageView iv_left;
	/** 标题 */
	private TextView tv_title;

	public MyTitleBar(Context context)
	{
		super(context);
		init(context);
	}

	public MyTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		// Inflated without a parent, then added with MATCH_PARENT params so it fills the whole
		// bar.
		View v = LayoutInflater.from(context).inflate(R.layout.my_title, null);
		iv_left = (ImageView) v.findViewById(R.id.iv_left);
		tv_title = (TextView) v.findViewById(R.id.tv_title);
		this.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 标题文字
	 */
	public void setText(CharSequence text)
	{
		tv_title.setText(text);
	}

	/**
	 * 标题颜色
	 */
	public void setTextColor(int color)
	{
		tv_title.setTextColor(color);
	}

	/**
	 * 左边图片
	 */
	public void setLeftImage(int resId)
	{
		iv_left.setImageResource(resId);
	}

	/**
	 * 左边图片点击
	 */
	public void setLeftImageOnClickListener(View.OnClickListener l)
	{
		iv_left.setOnClickListener(l);
	}
}
