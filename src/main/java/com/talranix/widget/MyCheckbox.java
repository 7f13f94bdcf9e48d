/*
 * A checkbox made from an image and a label. A touch listener shows a pressed preview of the
 * opposite state while the finger stays within one view width and height of where it went down,
 * and toggles the state on release. setCheck sets the state from code. Both paths report through
 * notifyChecked to the single OnIsCheckend listener. A pre-draw listener records the measured size
 * as that tolerance, keeps the icon width equal to the height, and scales the label from that
 * height.
 */
package com.talranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.guojiajia.R;
import com.talranix.utils.MyUtils;

public class MyCheckbox extends LinearLayout
{

	/** 选中或不选中 */
	private RelativeLayout rl_check;
	/**
	 * Shows one of four drawables: normal checked, normal unchecked, or the pressed preview of
	 * each.
	 */
	private ImageView iv_check;
	/** 内容 */
	private TextView tv_check;

	/** 控件的宽高 */
	private int h, w;

	/** 是否选中 */
	private boolean isCheck;

	/**
	 * At most one listener; setOnIsCheckend replaces it, and null turns notifications off.
	 */
	private OnIsCheckend onIsCheckend;

	public MyCheckbox(Context context)
	{
		super(context);
		init(context);
	}

	public MyCheckbox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public MyCheckbox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{

		View v = LayoutInflater.from(context).inflate(R.layout.my_check, null);
		rl_check = (RelativeLayout) v.findViewById(R.id.rl_check);
		iv_check = (ImageView) v.findViewById(R.id.iv_check);
		tv_check = (TextView) v.findViewById(R.id.tv_check);

		this.addView(v);
		this.setOnTouchListener(new MyOnTouchListener());

		// Runs before every draw, not just the first one. Returning true lets drawing go on.
		this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				h = MyCheckbox.this.getMeasuredHeight();
				w = MyCheckbox.this.getMeasuredWidth();

				ViewGroup.LayoutParams layoutparams = iv_check.getLayoutParams();
				layoutparams.width = h;
				iv_check.setLayoutParams(layoutparams);

				// setTextSize(float) takes sp. The size is 0.6 times the value MyUtils.px2dp
				// returns for the height.
				tv_check.setTextSize(0.6F * MyUtils.getInstance().px2dp(getContext(), h));
				return true;
			}
		});
	}

	/**
	 * 选中
	 * 
	 * @param b
	 */
	public void setCheck(boolean b)
	{
		// The listener is told even when the value does not change.
		isCheck = b;
		if (isCheck)
		{
			iv_check.setImageResource(R.drawable.check_img_true);
			tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
		} else
		{
			iv_check.setImageResource(R.drawable.check_img_false);
			tv_check.setTextColor(0xffc0bfbd);
		}
		notifyChecked();
	}

	/**
	 * 文字
	 * 
	 * @param ch
	 */
	public void setText(CharSequence ch)
	{
		// Null is stored as an empty string, so getText never returns null for text set here.
		if (ch == null)
			ch = "";
		tv_check.setText(ch);
	}

	/**
	 * 获取文字
	 * 
	 * @return
	 */
	public CharSequence getText()
	{
		return tv_check.getText() == null ? "" : tv_check.getText();
	}

	/**
	 * 设置文字是否显示
	 * 
	 * @param v
	 */
	public void setTextVisibility(int v)
	{
		tv_check.setVisibility(v);
	}

	/** 是否被选中了 */
	public void notifyChecked()
	{
		if (onIsCheckend != null)
			onIsCheckend.isCheckend(isCheck);
	}

	class MyOnTouchListener implements OnTouchListener
	{
		// 开始点
		private float oldX, oldY;
		// 结束点
		private float newX, newY;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{

			/** 手指按下 */
			case MotionEvent.ACTION_DOWN:
				// The press shows the preview of the opposite state. Returning true claims the
				// gesture, so the move and up events arrive here.
				if (isCheck)
				{
					iv_check.setImageResource(R.drawable.check_img_false1);
					tv_check.setTextColor(0xffc0bfbd);
				} else
				{
					iv_check.setImageResource(R.drawable.check_img_true1);
					tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
				}

				// The down point is the fixed center of the tap tolerance for the whole gesture.
				oldX = event.getX();
				oldY = event.getY();
				return true;

			/** 手指放开 */
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:

				newX = event.getX();
				newY = event.getY();

				// Release counts as a tap only if the finger moved less than the view's width and
				// height from the press point; w and h are zero until the first predraw. A cancel
				// (a scrolling parent took the gesture) is never a tap.
				if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(newX - oldX) < w && Math.abs(newY - oldY) < h)
				{
					if (isCheck)
					{
						isCheck = false;
						iv_check.setImageResource(R.drawable.check_img_false);
						tv_check.setTextColor(0xffc0bfbd);
					} else
					{
						isCheck = true;
						iv_check.setImageResource(R.drawable.check_img_true);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
					}
					notifyChecked();
				}
				/** 跳出范围 */
				else
				{
					if (isCheck)
					{
						iv_check.setImageResource(R.drawable.check_img_true);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
					} else
					{
						iv_check.setImageResource(R.drawable.check_img_false);
						tv_check.setTextColor(0xffc0bfbd);
					}

					// Listener is told the unchanged state even when the press was cancelled by
					// moving out or by the parent.
					notifyChecked();
				}

				return true;

			case MotionEvent.ACTION_MOVE:

				newX = event.getX();
				newY = event.getY();

				// For example, with w = 200 and h = 60, a 70 px vertical drag restores the normal
				// image, and moving back within range shows the preview again.
				if (Math.abs(newX - oldX) < w && Math.abs(newY - oldY) < h)
				{
					if (isCheck)
					{
						iv_check.setImageResource(R.drawable.check_img_false1);
						tv_check.setTextColor(0xffc0bfbd);
					} else
					{
						iv_check.setImageResource(R.drawable.check_img_true1);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
					}
				}
				/** 跳出范围 */
				else
				{
					if (isCheck)
					{
						iv_check.setImageResource(R.drawable.check_img_true);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
					} else
					{
						iv_check.setImageResource(R.drawable.check_img_false);
						tv_check.setTextColor(0xffc0bfbd);
					}
				}

				return true;

			default:
				// Any other action code, including pointer actions that carry index bits, is not
				// consumed.
				return false;
			}
		}
	}

	/**
	 * 是否选中了的接口
	 */
	public static interface OnIsCheckend
	{
		/**
		 * Receives the check state after setCheck and after every finished or cancelled press.
		 */
		void isCheckend(boolean b);
	}

	public void setOnIsCheckend(OnIsCheckend listener)
	{
		onIsCheckend = listener;
	}
}
