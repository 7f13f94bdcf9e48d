/*
 * Lays out adapter items in a row that scrolls sideways, making only the items that overlap the
 * visible window. Touch gestures and the Scroller only change the target scroll x (mNextX) and
 * request a layout; onLayout then runs fill() to add and drop children, clamps mNextX to the range
 * 0..mMaxX, places the children with positionItems() and stores the result in mCurrentX. Children
 * always sit in adapter order from mLeftIndex to mRightIndex, with mFirstLeft giving the content x
 * of the first one. Removed children go into mRecycled, and make() hands them back to the adapter
 * as convert views. While a fling runs, each layout posts mFlingStep, which asks for the next
 * layout.
 */
package com.talranix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.talranix.guojiajia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of adapter views that scrolls sideways. Only the visible items are made; the others are
 * given back as convert views. A tap on an item goes to getOnItemClickListener(), so a null
 * listener turns taps off. android:divider / app:dividerWidth put a divider between items.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	private ListAdapter mAdapter;
	/** Adapter position of the first and last child. */
	private int mLeftIndex = 0;
	/**
	 * With mLeftIndex at 0, the value -1 marks an empty row, so the first fill() makes position 0
	 * first.
	 */
	private int mRightIndex = -1;
	/** Content x of the first child's left edge. */
	private int mFirstLeft = 0;
	/** Scroll x now, and the one the next layout moves to. */
	private int mCurrentX = 0;
	private int mNextX = 0;
	/** Largest scroll x, known once the last item has been laid out. */
	private int mMaxX = Integer.MAX_VALUE;
	/**
	 * Set by the observer's onChanged, so that the next onLayout rebuilds every child.
	 */
	private boolean mDataChanged = false;

	private Drawable mDivider;
	/**
	 * Gap in pixels between neighbouring children. Layout uses it even when mDivider is null;
	 * dispatchDraw paints only when both are set.
	 */
	private int mDividerWidth = 0;

	/**
	 * Views taken out of the row, reused last in, first out by make(). reset() empties it.
	 */
	private final List<View> mRecycled = new ArrayList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	/**
	 * Shared by dispatchDraw and the tap hit test, so neither of them allocates a Rect.
	 */
	private final Rect mRect = new Rect();

	private final DataSetObserver mDataObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			// Keeps the scroll position; the items are made again.
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated()
		{
			// Unlike onChanged, this drops the scroll position and the recycled views as well.
			reset();
			invalidate();
			requestLayout();
		}
	};

	/**
	 * Each run asks for one more layout, and that layout reads the scroller's next x; onLayout
	 * posts this again until the fling ends.
	 */
	private final Runnable mFlingStep = new Runnable()
	{
		@Override
		public void run()
		{
			requestLayout();
		}
	};

	public HorizontalListView(Context context)
	{
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureListener());
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
			Drawable d = a.getDrawable(R.styleable.HorizontalListView_android_divider);
			if (d != null)
			{
				mDivider = d;
				// getIntrinsicWidth() is -1 for a drawable without a size, such as a colour, so
				// that case gives a width of 0.
				mDividerWidth = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 0;
			}
			// An explicit dividerWidth wins over the drawable's width, which serves only as the
			// default: a 2 px drawable with dividerWidth set to 8 px gives gaps of 8 px.
			mDividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth, mDividerWidth);
			a.recycle();
		}
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// The old adapter is unregistered first, so its later changes no longer reach this view.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataObserver);
		// A new adapter starts at scroll 0 with an empty pool, since views made by the old adapter
		// are not handed to the new one.
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
	}

	private void reset()
	{
		removeAllViewsInLayout();
		mRecycled.clear();
		mLeftIndex = 0;
		mRightIndex = -1;
		mFirstLeft = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		mDataChanged = false;
		// Stops a running fling so it does not move the fresh content.
		mScroller.forceFinished(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;
		if (mDataChanged)
		{
			// Made again from the first item, then scrolled back to where the row was.
			int oldX = mCurrentX;
			// Recycling the old children lets the rebuilt items reuse their views as convert
			// views.
			while (getChildCount() > 0)
				recycle(0);
			mLeftIndex = 0;
			mRightIndex = -1;
			mFirstLeft = 0;
			mCurrentX = 0;
			// fill() then builds from item 0 out to oldX and drops what lies to its left. With 100
			// px items, no divider and a 300 px view at oldX 450, items 0..7 are made (right edge
			// 800 ≥ 750), then 0..3 are dropped (mFirstLeft 400).
			mNextX = oldX;
			mMaxX = Integer.MAX_VALUE;
			mDataChanged = false;
		}
		if (mScroller.computeScrollOffset())
			mNextX = mScroller.getCurrX();
		// Filling first lets mMaxX become known as soon as the last item arrives, and the clamp
		// below needs it.
		fill();
		// Out of range: the fling stops and fill() runs again at the clamped x, so the children
		// match the x that is placed.
		if (mNextX < 0)
		{
			mNextX = 0;
			mScroller.forceFinished(true);
			fill();
		} else if (mNextX > mMaxX)
		{
			mNextX = mMaxX;
			mScroller.forceFinished(true);
			fill();
		}
		positionItems();
		mCurrentX = mNextX;
		// Posted instead of requesting a layout from inside this one.
		if (!mScroller.isFinished())
			post(mFlingStep);
	}

	/** Adds the items that come into view at mNextX and drops those that left it. */
	private void fill()
	{
		int count = mAdapter.getCount();
		int width = getWidth();
		// 右边补上
		int rightEdge = contentRight();
		// Items are appended while the content ends left of the window's right edge.
		while (rightEdge < mNextX + width && mRightIndex + 1 < count)
		{
			mRightIndex++;
			View child = make(mRightIndex, -1);
			// The divider goes before every child except the first. With a 10 px divider and 100
			// px items, the edge goes from 100 to 210.
			rightEdge += (getChildCount() > 1 ? mDividerWidth : 0) + child.getMeasuredWidth();
		}
		// Once the last item is present, mMaxX is the content end minus the view width, and at
		// least 0, so a short list cannot scroll. Items totalling 540 px in a 300 px view give
		// 240.
		if (mRightIndex == count - 1)
			mMaxX = Math.max(0, rightEdge - width);
		// 左边补上
		while (mFirstLeft > mNextX && mLeftIndex > 0)
		{
			mLeftIndex--;
			View child = make(mLeftIndex, 0);
			mFirstLeft -= child.getMeasuredWidth() + mDividerWidth;
		}
		// 移除左边看不见的
		while (getChildCount() > 1 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mNextX)
		{
			mFirstLeft += getChildAt(0).getMeasuredWidth() + mDividerWidth;
			recycle(0);
			mLeftIndex++;
		}
		// 移除右边看不见的
		while (getChildCount() > 1 && contentRight() - getChildAt(getChildCount() - 1).getMeasuredWidth() >= mNextX + width)
		{
			recycle(getChildCount() - 1);
			mRightIndex--;
		}
	}

	/** Content x of the last child's right edge (mFirstLeft when there is no child). */
	private int contentRight()
	{
		int x = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++)
			x += (i > 0 ? mDividerWidth : 0) + getChildAt(i).getMeasuredWidth();
		return x;
	}

	private View make(int position, int index)
	{
		// The most recently recycled view is reused.
		View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View child = mAdapter.getView(position, convert, this);
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Adding the view without a layout request avoids a second layout pass.
		addViewInLayout(child, index, params, true);
		int heightSpec = MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		// A fixed positive width is measured exactly. WRAP_CONTENT and MATCH_PARENT are negative,
		// so the child is measured unspecified and picks its own width.
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
		return child;
	}

	private void recycle(int index)
	{
		mRecycled.add(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	private void positionItems()
	{
		// Screen x is content x minus scroll plus left padding: mFirstLeft 400 at mNextX 450 puts
		// the first child at -50.
		int x = mFirstLeft - mNextX + getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + mDividerWidth;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Dividers are drawn over the gap to the right of each child except the last.
		super.dispatchDraw(canvas);
		if (mDivider == null || mDividerWidth <= 0)
			return;
		for (int i = 0; i < getChildCount() - 1; i++)
		{
			View child = getChildAt(i);
			mRect.set(child.getRight(), child.getTop(), child.getRight() + mDividerWidth, child.getBottom());
			mDivider.setBounds(mRect);
			mDivider.draw(canvas);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The detector sees every event, even those a child consumes, so a drag that starts on an
		// item still scrolls the row.
		boolean handled = mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Down is taken so the rest of the gesture comes here too.
		return true;
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// A touch stops a fling.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Keeps a parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// distanceX is the old x minus the new x, so dragging left raises the scroll x.
			// onLayout does the clamping.
			mNextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Velocity is negated because a swipe to the left must raise the scroll x. Until the
			// end is known, the bound is half of Integer.MAX_VALUE.
			mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX == Integer.MAX_VALUE ? Integer.MAX_VALUE / 2 : mMaxX, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				child.getHitRect(mRect);
				if (mRect.contains((int) e.getX(), (int) e.getY()))
				{
					OnItemClickListener listener = getOnItemClickListener();
					if (listener != null)
					{
						// Children are in adapter order, so the child index plus mLeftIndex gives
						// the position.
						int position = mLeftIndex + i;
						playSoundEffect(SoundEffectConstants.CLICK);
						listener.onItemClick(HorizontalListView.this, child, position, mAdapter.getItemId(position));
					}
					// A tap on an item is consumed even when there is no listener.
					return true;
				}
			}
			return false;
		}
	}
}
