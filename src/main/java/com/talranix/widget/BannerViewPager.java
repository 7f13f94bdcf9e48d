package com.talranix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager的滑动冲突问题
 */
public class BannerViewPager extends ViewPager
{

	public BannerViewPager(Context context)
	{
		this(context, null);
	}

	public BannerViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Taken once from the system; both MOVE tests compare raw finger travel against this slop
		// so the direction is not fixed on jitter.
		touchSpacing = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private final int MODE_UNDECIDED = 0;
	private final int MODE_HORIZONTAL = 1;
	private final int MODE_VERTICAL = 2;
	private int mode = MODE_UNDECIDED;

	// 开始点
	private float downX, downY;
	// 触屏间距
	private int touchSpacing;
	/** 是否触屏 */
	private boolean isTouch;

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		/**
		 * getRawX：表示到整个屏幕的坐标 <br />
		 * getX：表示到相对于父布局的坐标
		 */
		/** 判断滑动的值 */
		switch (ev.getAction())
		{

		/** 手指按下 */
		case MotionEvent.ACTION_DOWN:

			/** 设置按下的坐标 */
			downX = ev.getX();
			downY = ev.getY();

			/** 重置模式 */
			mode = MODE_UNDECIDED;
			isTouch = true;
			// Blocks the parent from stealing the gesture until a direction is known; if this is
			// left out, an outer scroller can take the first moves.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;

		/** 手指放开 */
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			isTouch = false;
			break;

		case MotionEvent.ACTION_MOVE:
			// The direction is fixed once per gesture: after a direction mode is chosen, later moves
			// only hold or release the parent until the next ACTION_DOWN resets mode.
			if (mode == MODE_UNDECIDED)
			{
				/** 左右 */
				if (Math.abs(ev.getX() - downX) >= touchSpacing)
				{
					// Horizontal wins only when vertical travel stays within the slop, so diagonal
					// drags leave mode at MODE_UNDECIDED and the parent stays blocked.
					if (Math.abs(ev.getY() - downY) <= touchSpacing)
					{
						mode = MODE_HORIZONTAL;
					}
				}
				/** 上下 */
				else if (Math.abs(ev.getY() - downY) > touchSpacing)
				{
					if (Math.abs(ev.getX() - downX) < touchSpacing)
					{
						mode = MODE_VERTICAL;
					}
				}
			}
			else if (mode == MODE_HORIZONTAL)
			{
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			else if (mode == MODE_VERTICAL)
			{
				// A vertical drag hands the gesture back so a parent list can scroll.
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;

		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 是否触屏
	 * 
	 * @return
	 */
	public boolean isTouch()
	{
		return isTouch;
	}

	public void setTouch(boolean isTouch)
	{
		this.isTouch = isTouch;
	}
}
