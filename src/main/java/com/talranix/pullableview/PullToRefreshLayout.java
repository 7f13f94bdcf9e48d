package com.talranix.pullableview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.guojiajia.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pull-to-refresh container. Its children are, in this order, the head (layout refresh_head), the
 * content (a Pullable view) and the foot (layout load_more). Pulled down beyond the head's height
 * and let go it refreshes; pulled up beyond the foot's height it loads more. Only one of the two
 * runs at a time, and each is ended by refreshFinish / loadmoreFinish with 0 (success) or 1
 * (failure): the result stays in view for a second, then the head or foot rolls back.
 */
public class PullToRefreshLayout extends RelativeLayout
{
	/** 初始状态 */
	private static final int INIT = 0;
	/** 释放刷新 */
	private static final int RELEASE_TO_REFRESH = 1;
	/** 正在刷新 */
	private static final int REFRESHING = 2;
	/** 释放加载 */
	private static final int RELEASE_TO_LOAD = 3;
	/** 正在加载 */
	private static final int LOADING = 4;
	/** 操作完毕 */
	private static final int DONE = 5;

	/** 刷新（加载）成功 */
	private static final int SUCCEED = 0;
	/** 刷新（加载）失败 */
	private static final int FAIL = 1;

	/** How long a result is shown before the head or foot rolls back, in ms. */
	private static final int RESULT_TIME = 1000;
	/** Period of one roll-back step, in ms. */
	private static final int STEP_TIME = 5;

	/** 当前状态 */
	private int state = INIT;
	private OnRefreshListener mListener;
	private OnPullDownListener mOnPullDownListener;
	/** Last value told to mOnPullDownListener. */
	private boolean isPullDown;

	/** 上一个事件点Y坐标 */
	private float lastY;
	/** 下拉的距离；pullDownY和pullUpY不会同时不为0 */
	private float pullDownY = 0;
	/** 上拉的距离（负值） */
	private float pullUpY = 0;
	/** 释放刷新的距离, the height of the head's visible part */
	private float refreshDist = 200;
	/** 释放加载的距离, the height of the foot's visible part */
	private float loadmoreDist = 200;
	/** 手指滑动距离与下拉头的滑动距离比，拉得越远越难拉 */
	private float ratio = 2;
	/** A refresh or load has started and its finish call has not come yet. */
	private boolean isRunning;
	/** A finger moves the head or foot while refreshing or loading. */
	private boolean isTouch = false;
	/** 过滤多点触碰 */
	private int mEvents;
	/** 控制pull的方向：可上拉又可下拉时，往上推过头后转为上拉 */
	private boolean canPullDown = true;
	private boolean canPullUp = true;

	/** 箭头转180°动画 */
	private RotateAnimation rotateAnimation;
	/** 均匀旋转动画 */
	private RotateAnimation refreshingAnimation;

	/** 下拉头 */
	private View refreshView;
	private View pullView;
	private View refreshingView;
	private View refreshStateImageView;
	private TextView refreshStateTextView;
	private TextView lastUpdateTextView;

	/** 上拉头 */
	private View loadmoreView;
	private View pullUpView;
	private View loadingView;
	private View loadStateImageView;
	private TextView loadStateTextView;

	/** 实现了Pullable接口的View */
	private View pullableView;

	/**
	 * All posts run on the main thread, the same thread as touch handling and layout.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** One roll-back step; it posts itself again until the head and foot are back or parked. */
	private final Runnable rollback = new Runnable()
	{
		@Override
		public void run()
		{
			rollbackStep();
		}
	};

	/**
	 * Refresh and load each have their own done-runnable, so one can be cancelled without touching
	 * the other.
	 */
	private final Runnable refreshDone = new Runnable()
	{
		@Override
		public void run()
		{
			changeState(DONE);
			hide();
		}
	};

	private final Runnable loadDone = new Runnable()
	{
		@Override
		public void run()
		{
			changeState(DONE);
			hide();
		}
	};

	public PullToRefreshLayout(Context context)
	{
		super(context);
		initAnimation(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAnimation(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initAnimation(context);
	}

	private void initAnimation(Context context)
	{
		rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.reverse_anim);
		refreshingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
		LinearInterpolator lir = new LinearInterpolator();
		rotateAnimation.setInterpolator(lir);
		refreshingAnimation.setInterpolator(lir);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The child order is fixed. Child 1 is cast to Pullable on every move, so it must
		// implement that interface.
		refreshView = getChildAt(0);
		pullableView = getChildAt(1);
		loadmoreView = getChildAt(2);

		pullView = refreshView.findViewById(R.id.pull_icon);
		refreshingView = refreshView.findViewById(R.id.refreshing_icon);
		refreshStateImageView = refreshView.findViewById(R.id.state_iv);
		refreshStateTextView = (TextView) refreshView.findViewById(R.id.state_tv);
		lastUpdateTextView = (TextView) refreshView.findViewById(R.id.tv_ecent_update);

		pullUpView = loadmoreView.findViewById(R.id.pullup_icon);
		loadingView = loadmoreView.findViewById(R.id.loading_icon);
		loadStateImageView = loadmoreView.findViewById(R.id.loadstate_iv);
		loadStateTextView = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		mListener = listener;
	}

	public void setOnPullDownListener(OnPullDownListener listener)
	{
		mOnPullDownListener = listener;
	}

	/**
	 * Ends a refresh and shows its result: 0 success, 1 failure.
	 */
	public void refreshFinish(int refreshResult)
	{
		// This is cleared before the result shows, so autoRefresh can start again during the
		// one-second result.
		isRunning = false;
		refreshingView.clearAnimation();
		refreshingView.setVisibility(View.GONE);
		switch (refreshResult)
		{
		case SUCCEED:
			refreshStateImageView.setVisibility(View.VISIBLE);
			refreshStateImageView.setBackgroundResource(R.drawable.refresh_succeed);
			refreshStateTextView.setText(R.string.refresh_succeed);
			lastUpdateTextView.setText("最近更新：" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE).format(new Date()));
			lastUpdateTextView.setVisibility(View.VISIBLE);
			break;
		case FAIL:
		default:
			refreshStateImageView.setVisibility(View.VISIBLE);
			refreshStateImageView.setBackgroundResource(R.drawable.refresh_failed);
			refreshStateTextView.setText(R.string.refresh_fail);
			break;
		}
		// Cancelling first means a repeated finish call restarts the one-second wait instead of
		// queueing a second one.
		handler.removeCallbacks(refreshDone);
		// If the head is already back in, there is nothing to hold, so it resets at once.
		if (pullDownY > 0)
		{
			// 刷新结果停留1秒
			handler.postDelayed(refreshDone, RESULT_TIME);
		} else
		{
			changeState(DONE);
			hide();
		}
	}

	/**
	 * Ends a load-more and shows its result: 0 success, 1 failure.
	 */
	public void loadmoreFinish(int loadResult)
	{
		isRunning = false;
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		switch (loadResult)
		{
		case SUCCEED:
			loadStateImageView.setVisibility(View.VISIBLE);
			loadStateImageView.setBackgroundResource(R.drawable.load_succeed);
			loadStateTextView.setText(R.string.load_succeed);
			break;
		case FAIL:
		default:
			loadStateImageView.setVisibility(View.VISIBLE);
			loadStateImageView.setBackgroundResource(R.drawable.load_failed);
			loadStateTextView.setText(R.string.load_fail);
			break;
		}
		handler.removeCallbacks(loadDone);
		if (pullUpY < 0)
		{
			// 加载结果停留1秒
			handler.postDelayed(loadDone, RESULT_TIME);
		} else
		{
			changeState(DONE);
			hide();
		}
	}

	/**
	 * Shows the head as refreshing and calls onRefresh, as if the user had pulled. Does nothing
	 * while a refresh or load still waits for its finish call.
	 */
	public void autoRefresh()
	{
		if (isRunning)
			return;
		// Pending roll-backs or done-runnables would otherwise pull the head back in or reset the
		// state over the new refresh.
		handler.removeCallbacks(rollback);
		handler.removeCallbacks(refreshDone);
		handler.removeCallbacks(loadDone);
		pullUpY = 0;
		pullDownY = refreshDist;
		requestLayout();
		checkPullDown();
		changeState(REFRESHING);
		if (mListener != null)
			mListener.onRefresh(this);
	}

	private void changeState(int to)
	{
		state = to;
		switch (state)
		{
		case INIT:
			// 下拉布局初始状态
			refreshStateImageView.setVisibility(View.GONE);
			refreshStateTextView.setText(R.string.pull_to_refresh);
			pullView.clearAnimation();
			pullView.setVisibility(View.VISIBLE);
			// 上拉布局初始状态
			loadStateImageView.setVisibility(View.GONE);
			loadStateTextView.setText(R.string.pullup_to_load);
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.VISIBLE);
			break;
		case RELEASE_TO_REFRESH:
			refreshStateTextView.setText(R.string.release_to_refresh);
			pullView.startAnimation(rotateAnimation);
			break;
		case REFRESHING:
			// This is set only on entering REFRESHING or LOADING, and cleared only by
			// refreshFinish or loadmoreFinish.
			isRunning = true;
			pullView.clearAnimation();
			pullView.setVisibility(View.INVISIBLE);
			refreshStateImageView.setVisibility(View.GONE);
			refreshingView.setVisibility(View.VISIBLE);
			refreshingView.startAnimation(refreshingAnimation);
			refreshStateTextView.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateTextView.setText(R.string.release_to_load);
			pullUpView.startAnimation(rotateAnimation);
			break;
		case LOADING:
			isRunning = true;
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.INVISIBLE);
			loadStateImageView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.startAnimation(refreshingAnimation);
			loadStateTextView.setText(R.string.loading);
			break;
		case DONE:
			// 刷新或加载完毕，结果留在视图中直到回到初始状态
			break;
		}
	}

	/** Starts rolling the head or foot back (or to its parked place while running). */
	private void hide()
	{
		handler.removeCallbacks(rollback);
		handler.post(rollback);
	}

	private void rollbackStep()
	{
		// Taking at least 1 avoids dividing by zero before the first measure.
		int height = Math.max(getMeasuredHeight(), 1);
		// 回弹速度随拉出的距离增大而增大
		float moveSpeed = (float) (8 + 5 * Math.tan(Math.PI / 2 * Math.min(0.9f, (pullDownY + Math.abs(pullUpY)) / height)));
		if (!isTouch)
		{
			// 正在刷新（加载）时，头（尾）停在刷新（加载）距离上，显示"正在刷新..."
			if (state == REFRESHING && pullDownY <= refreshDist)
			{
				pullDownY = refreshDist;
				requestLayout();
				checkPullDown();
				return;
			} else if (state == LOADING && -pullUpY <= loadmoreDist)
			{
				pullUpY = -loadmoreDist;
				requestLayout();
				return;
			}
		}
		// Only one of the two is ever non-zero, so only one of them moves.
		if (pullDownY > 0)
			pullDownY -= moveSpeed;
		else if (pullUpY < 0)
			pullUpY += moveSpeed;
		// The last step overshoots past 0, so the value is clamped back to 0.
		if (pullDownY < 0)
		{
			// 已完成回弹；隐藏下拉头时可能还在刷新，只有不在刷新（加载）时才回到初始状态
			pullDownY = 0;
			pullView.clearAnimation();
			if (state != REFRESHING && state != LOADING)
				changeState(INIT);
		}
		if (pullUpY > 0)
		{
			pullUpY = 0;
			pullUpView.clearAnimation();
			if (state != REFRESHING && state != LOADING)
				changeState(INIT);
		}
		requestLayout();
		checkPullDown();
		// Reposting stops once both are 0. A parked head returns above without reposting.
		if (pullDownY + Math.abs(pullUpY) != 0)
			handler.postDelayed(rollback, STEP_TIME);
	}

	/** Tells the pull-down listener when the head comes out and when it is back in. */
	private void checkPullDown()
	{
		boolean pulledDown = pullDownY > 0;
		// Only the changes between out and in are reported, not every step.
		if (pulledDown != isPullDown)
		{
			isPullDown = pulledDown;
			if (mOnPullDownListener != null)
				mOnPullDownListener.isPullDown(pulledDown);
		}
	}

	private void releasePull()
	{
		canPullDown = true;
		canPullUp = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			// Stopping the roll-back makes the head follow the finger from where it currently is.
			handler.removeCallbacks(rollback);
			mEvents = 0;
			releasePull();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// 过滤多点触碰
			mEvents = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mEvents == 0)
			{
				// Once pulled out, the head keeps following the finger even if the content can no
				// longer pull down.
				if (pullDownY > 0 || (((Pullable) pullableView).canPullDown() && canPullDown && state != LOADING))
				{
					// 可以下拉，正在加载时不能下拉；实际滑动距离缩小，造成用力拉的感觉
					pullDownY = pullDownY + (ev.getY() - lastY) / ratio;
					// Pushing back past 0 hands the same gesture over to pull-up.
					if (pullDownY < 0)
					{
						pullDownY = 0;
						canPullDown = false;
						canPullUp = true;
					}
					if (pullDownY > getMeasuredHeight())
						pullDownY = getMeasuredHeight();
					if (state == REFRESHING)
						isTouch = true;
				} else if (pullUpY < 0 || (((Pullable) pullableView).canPullUp() && canPullUp && state != REFRESHING))
				{
					// 可以上拉，正在刷新时不能上拉
					pullUpY = pullUpY + (ev.getY() - lastY) / ratio;
					if (pullUpY > 0)
					{
						pullUpY = 0;
						canPullDown = true;
						canPullUp = false;
					}
					if (pullUpY < -getMeasuredHeight())
						pullUpY = -getMeasuredHeight();
					if (state == LOADING)
						isTouch = true;
				} else
					releasePull();
			} else
				mEvents = 0;
			lastY = ev.getY();
			// 根据拉出的距离改变比例
			ratio = (float) (2 + 2 * Math.tan(Math.PI / 2 * Math.min(0.9f, (pullDownY + Math.abs(pullUpY)) / Math.max(getMeasuredHeight(), 1))));
			if (pullDownY > 0 || pullUpY < 0)
				requestLayout();
			checkPullDown();
			if (pullDownY > 0)
			{
				// A new pull during DONE goes back to INIT first, so passing refreshDist can arm a
				// new refresh.
				if (pullDownY <= refreshDist && (state == RELEASE_TO_REFRESH || state == DONE))
					changeState(INIT);
				if (pullDownY >= refreshDist && state == INIT)
					changeState(RELEASE_TO_REFRESH);
			} else if (pullUpY < 0)
			{
				if (-pullUpY <= loadmoreDist && (state == RELEASE_TO_LOAD || state == DONE))
					changeState(INIT);
				if (-pullUpY >= loadmoreDist && state == INIT)
					changeState(RELEASE_TO_LOAD);
			}
			// The cancel is sent to the children through super below, so a pull of more than 8px
			// never ends in a click.
			if ((pullDownY + Math.abs(pullUpY)) > 8)
			{
				// 防止拉动过程中误触发长按事件和点击事件
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 正在刷新时往下拉（正在加载时往上拉）超过距离，松手后头（尾）停回原位
			if (pullDownY > refreshDist || -pullUpY > loadmoreDist)
				isTouch = false;
			if (state == RELEASE_TO_REFRESH)
			{
				changeState(REFRESHING);
				if (mListener != null)
					mListener.onRefresh(this);
			} else if (state == RELEASE_TO_LOAD)
			{
				changeState(LOADING);
				if (mListener != null)
					mListener.onLoadMore(this);
			}
			// This runs on every release. With nothing pulled out, one step runs and then stops.
			hide();
			break;
		default:
			break;
		}
		super.dispatchTouchEvent(ev);
		// Returning true keeps the whole gesture with this layout, whatever the children do.
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The head and foot roots fill the layout; what is pulled into view is their first child.
		int headHeight = ((ViewGroup) refreshView).getChildAt(0).getMeasuredHeight();
		if (headHeight > 0)
			refreshDist = headHeight;
		int footHeight = ((ViewGroup) loadmoreView).getChildAt(0).getMeasuredHeight();
		if (footHeight > 0)
			loadmoreDist = footHeight;
		// (pullDownY + pullUpY) is the offset of all three, since one of them is always 0.
		int offset = (int) (pullDownY + pullUpY);
		// The head's bottom edge sits at the offset. For example, pullDownY = 150 shows 150px of
		// head above content that starts at 150.
		refreshView.layout(0, offset - refreshView.getMeasuredHeight(), refreshView.getMeasuredWidth(), offset);
		pullableView.layout(0, offset, pullableView.getMeasuredWidth(), offset + pullableView.getMeasuredHeight());
		loadmoreView.layout(0, offset + pullableView.getMeasuredHeight(), loadmoreView.getMeasuredWidth(),
				offset + pullableView.getMeasuredHeight() + loadmoreView.getMeasuredHeight());
	}

	/**
	 * 刷新加载回调接口
	 */
	public interface OnRefreshListener
	{
		/** 刷新操作 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/** 加载操作 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/**
	 * Told true when the head is pulled out and false when it is back in.
	 */
	public interface OnPullDownListener
	{
		void isPullDown(boolean isPullDown);
	}
}
