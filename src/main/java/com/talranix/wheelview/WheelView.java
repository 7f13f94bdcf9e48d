package com.talranix.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.talranix.guojiajia.R;
import com.talranix.wheelview.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel that picks one item of its adapter: the current item sits in the middle band (drawable
 * wheel_val) with its neighbours above and below. It is turned by dragging or flinging and
 * always comes to rest on an item; cyclic wheels go round, the others stop at the ends.
 */
public class WheelView extends View
{
	/** 默认可见条目数 */
	private static final int DEF_VISIBLE_ITEMS = 5;
	/** Time a wheel takes to come to rest on an item, in ms. */
	private static final int JUSTIFY_DURATION = 400;
	/** Period of one scrolling step, in ms. */
	private static final int STEP_TIME = 10;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	private int itemHeight = 0;
	private boolean isCyclic = false;
	/** How far the wheel is turned off the current item, in pixels; positive moves items down. */
	private int scrollingOffset;
	private boolean isScrollingPerformed;
	private boolean isJustifying;

	/** Holds the drawn item views; it is never attached to a window. */
	private LinearLayout itemsLayout;
	/** Index (may be out of range) of the first view in itemsLayout. */
	private int firstItem;
	private final List<View> recycledItems = new ArrayList<View>();
	private final List<View> recycledEmptyItems = new ArrayList<View>();
	/** For each view in itemsLayout: true when it is an empty item (beyond an end). */
	private final List<Boolean> emptyFlags = new ArrayList<Boolean>();
	/** 中间条目背景, 上下渐隐 */
	private Drawable centerDrawable;
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private int lastScrollY;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Runs every STEP_TIME ms on the main thread while the scroller moves. delta is last minus
	 * current because a fling starts with -velocityY. The two sign flips cancel, so a downward
	 * fling moves the items down, as a downward drag does.
	 */
	private final Runnable scrollStep = new Runnable()
	{
		@Override
		public void run()
		{
			scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = lastScrollY - currY;
			lastScrollY = currY;
			if (delta != 0)
				doScroll(delta);
			// Comes to rest before the scroller ends its run, when it is near enough.
			if (Math.abs(currY - scroller.getFinalY()) < 1)
			{
				scroller.forceFinished(true);
			}
			// Two phases: when a fling ends, justify starts the settling run; when that run ends,
			// the wheel is at rest.
			if (!scroller.isFinished())
			{
				handler.postDelayed(this, STEP_TIME);
			} else if (!isJustifying)
			{
				justify();
			} else
			{
				isJustifying = false;
				isScrollingPerformed = false;
				invalidate();
			}
		}
	};

	private final DataSetObserver dataObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			invalidateWheel();
		}

		@Override
		public void onInvalidated()
		{
			invalidateWheel();
		}
	};

	public WheelView(Context context)
	{
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Must return true, or GestureDetector stops following the gesture and onFling
				// never comes.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// Dragging is handled in onTouchEvent itself.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// The scroller starts at 0, so the last position restarts from 0, not from the
				// touch y it held while dragging.
				lastScrollY = 0;
				// The bounds are unlimited; doScroll keeps the ends of a non-cyclic wheel.
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				startScrolling();
				return true;
			}
		});
		// After a long press GestureDetector delivers no fling, so a slow hold followed by a flick
		// would not scroll.
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context, new Interpolator()
		{
			@Override
			public float getInterpolation(float t)
			{
				// 减速
				return 1 - (1 - t) * (1 - t);
			}
		});
		centerDrawable = ContextCompat.getDrawable(context, R.drawable.wheel_val);
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xEEF4F4F4, 0x00F4F4F4 });
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xEEF4F4F4, 0x00F4F4F4 });
		// Only when the layout set no background of its own.
		if (getBackground() == null)
			setBackgroundResource(R.drawable.wheel_bg);
	}

	public void setViewAdapter(WheelViewAdapter adapter)
	{
		if (viewAdapter != null)
			viewAdapter.unregisterDataSetObserver(dataObserver);
		viewAdapter = adapter;
		if (viewAdapter != null)
			viewAdapter.registerDataSetObserver(dataObserver);
		// The recycled views came from the old adapter. Dropping itemsLayout together with
		// emptyFlags keeps the two in step.
		recycledItems.clear();
		recycledEmptyItems.clear();
		emptyFlags.clear();
		itemsLayout = null;
		invalidateWheel();
	}

	public void setVisibleItems(int count)
	{
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean isCyclic)
	{
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Sets the current item (clamped to the adapter, or wrapped round on a cyclic wheel) and tells
	 * the changing listeners when it changes.
	 */
	public void setCurrentItem(int index)
	{
		// Ignored, and no listener is called, when there is nothing to pick.
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0)
			return;
		int itemCount = viewAdapter.getItemsCount();
		if (index < 0 || index >= itemCount)
		{
			if (isCyclic)
			{
				// For example, with 12 items -1 gives 11 and 25 gives 1.
				while (index < 0)
					index += itemCount;
				index %= itemCount;
			} else
			{
				index = Math.max(0, Math.min(index, itemCount - 1));
			}
		}
		if (index != currentItem)
		{
			int old = currentItem;
			currentItem = index;
			// Zeroed here; doScroll saves the offset before calling and sets it again afterwards.
			scrollingOffset = 0;
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, currentItem);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener)
	{
		changingListeners.add(listener);
	}

	/** Items are made again on the next draw, e.g. after the adapter's data changed. */
	private void invalidateWheel()
	{
		if (itemsLayout != null)
		{
			while (itemsLayout.getChildCount() > 0)
				recycle(0);
		}
		// Clamped after the data shrank, without telling the listeners.
		if (viewAdapter != null && currentItem >= viewAdapter.getItemsCount())
			currentItem = Math.max(0, viewAdapter.getItemsCount() - 1);
		requestLayout();
		invalidate();
	}

	/**
	 * Measures the current item's view and caches the height until the next onMeasure. Never 0, so
	 * the divisions by it are defined; before an item can be measured it is 1.
	 */
	private int getItemHeight()
	{
		if (itemHeight == 0)
		{
			buildItems(currentItem, currentItem, getWidth() > 0 ? getWidth() : 0);
			if (itemsLayout != null && itemsLayout.getChildCount() > 0)
				itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
		}
		return itemHeight > 0 ? itemHeight : 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Reset so that a changed adapter or text size is measured again.
		itemHeight = 0;
		int height = getItemHeight() * visibleItems;
		int width = widthSize;
		// Without an exact width, the wheel takes the width of the current item's view.
		if (widthMode != MeasureSpec.EXACTLY && itemsLayout != null && itemsLayout.getChildCount() > 0)
		{
			int maxWidth = itemsLayout.getChildAt(0).getMeasuredWidth();
			width = widthMode == MeasureSpec.AT_MOST ? Math.min(maxWidth, widthSize) : maxWidth;
		}
		if (heightMode == MeasureSpec.EXACTLY)
			height = heightSize;
		else if (heightMode == MeasureSpec.AT_MOST)
			height = Math.min(height, heightSize);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0)
			return;
		int h = getItemHeight();
		// For example, with height 250 and items 50 high, half is 3 and extra is 1 at offset 0.
		// Items current-4 to current+4 are built: 9 views for 5 visible rows.
		int extra = Math.abs(scrollingOffset) / h + 1;
		int half = getHeight() / h / 2 + 1;
		buildItems(currentItem - half - extra, currentItem + half + extra, getWidth());
		canvas.save();
		// Puts the current item's centre at the view's centre, moved by the offset. With the
		// numbers above: 125 - 25 - 4 * 50 = -100.
		float top = getHeight() / 2f - h / 2f - (currentItem - firstItem) * h + scrollingOffset;
		canvas.translate(0, top);
		itemsLayout.draw(canvas);
		canvas.restore();

		int center = getHeight() / 2;
		centerDrawable.setBounds(0, center - h / 2, getWidth(), center + h / 2);
		centerDrawable.draw(canvas);
		// The shades cover everything above and below the one-item band.
		int shadow = Math.max(0, center - h / 2);
		topShadow.setBounds(0, 0, getWidth(), shadow);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, getHeight() - shadow, getWidth(), getHeight());
		bottomShadow.draw(canvas);
	}

	/** Fills itemsLayout with the views of items first..last and lays them out to the width. */
	private void buildItems(int first, int last, int width)
	{
		if (viewAdapter == null)
			return;
		if (itemsLayout == null)
		{
			itemsLayout = new LinearLayout(getContext());
			itemsLayout.setOrientation(LinearLayout.VERTICAL);
		}
		// Every view is rebuilt on each call; the caches keep the adapter from creating new ones.
		while (itemsLayout.getChildCount() > 0)
			recycle(0);
		firstItem = first;
		int itemCount = viewAdapter.getItemsCount();
		for (int i = first; i <= last; i++)
		{
			View view;
			int index = i;
			if (isCyclic && itemCount > 0)
			{
				while (index < 0)
					index += itemCount;
				index %= itemCount;
			}
			// Out of range only on a non-cyclic wheel. Empty items fill past the ends, so the
			// first and last items can sit in the middle band.
			if (index >= 0 && index < itemCount)
			{
				view = viewAdapter.getItem(index, take(recycledItems), itemsLayout);
			} else
			{
				view = viewAdapter.getEmptyItem(take(recycledEmptyItems), itemsLayout);
			}
			if (view != null)
			{
				itemsLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Kept per child, in the same order, so recycle returns each view to the cache it
				// came from.
				emptyFlags.add(!(index >= 0 && index < itemCount));
			}
		}
		// A width of 0, before the view has a size, lets the items take their natural width.
		itemsLayout.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
	}

	private View take(List<View> cache)
	{
		return cache.isEmpty() ? null : cache.remove(cache.size() - 1);
	}

	private void recycle(int index)
	{
		View view = itemsLayout.getChildAt(index);
		itemsLayout.removeViewAt(index);
		// remove(int) picks the index overload and returns the flag of that child.
		if (emptyFlags.remove(index))
			recycledEmptyItems.add(view);
		else
			recycledItems.add(view);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed even when the wheel is disabled or has no adapter.
		if (!isEnabled() || viewAdapter == null)
			return true;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			// A touch stops a running fling or settling run at once.
			handler.removeCallbacks(scrollStep);
			scroller.forceFinished(true);
			isJustifying = false;
			lastScrollY = (int) event.getY();
			isScrollingPerformed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int y = (int) event.getY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0)
				doScroll(delta);
			break;
		default:
			break;
		}
		// On release the wheel settles now, unless a fling has just started; that fling settles
		// itself when it ends.
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP)
			justify();
		else if (event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished())
			justify();
		return true;
	}

	private void startScrolling()
	{
		// So that scrollStep settles the wheel when the fling ends.
		isJustifying = false;
		handler.removeCallbacks(scrollStep);
		handler.post(scrollStep);
	}

	/** Turns the wheel the rest of the way onto the nearest item. */
	private void justify()
	{
		// doScroll keeps the offset within half an item, or past an end of a non-cyclic wheel:
		// either way the wheel rests once the offset is back to 0.
		lastScrollY = 0;
		isJustifying = true;
		if (scrollingOffset != 0)
		{
			scroller.forceFinished(true);
			// The scroller runs from 0 to the offset, and scrollStep applies minus each step. An
			// offset of 20 is undone by steps that sum to -20.
			scroller.startScroll(0, 0, 0, scrollingOffset, JUSTIFY_DURATION);
			handler.removeCallbacks(scrollStep);
			handler.post(scrollStep);
		} else
		{
			isJustifying = false;
			isScrollingPerformed = false;
		}
	}

	/**
	 * Turns the wheel by delta pixels (positive moves the items down, towards earlier ones),
	 * changing the current item each time an item's height is passed.
	 */
	private void doScroll(int delta)
	{
		// For example, with h = 50, a delta of 70 from 0 gives count 1 and fixPos 20, which is
		// dropped: the item goes back one and the offset is 20. A delta of 80 gives fixPos 30, so
		// the item goes back two and the offset is 80 - 100 = -20. The offset stays within half an
		// item.
		scrollingOffset += delta;
		int h = getItemHeight();
		// Division truncates toward 0, so a negative offset gives a negative count and the current
		// item moves forward.
		int count = scrollingOffset / h;
		int pos = currentItem - count;
		int itemCount = viewAdapter.getItemsCount();
		int fixPos = scrollingOffset % h;
		if (Math.abs(fixPos) <= h / 2)
			fixPos = 0;
		if (isCyclic && itemCount > 0)
		{
			if (fixPos > 0)
			{
				pos--;
				count++;
			} else if (fixPos < 0)
			{
				pos++;
				count--;
			}
			while (pos < 0)
				pos += itemCount;
			pos %= itemCount;
		} else
		{
			// At an end, the item is held and count is limited. The rest stays in the offset, so
			// the wheel can be pulled past the end until justify brings it back.
			if (pos < 0)
			{
				count = currentItem;
				pos = 0;
			} else if (pos >= itemCount)
			{
				count = currentItem - itemCount + 1;
				pos = itemCount - 1;
			} else if (pos > 0 && fixPos > 0)
			{
				pos--;
				count++;
			} else if (pos < itemCount - 1 && fixPos < 0)
			{
				pos++;
				count--;
			}
		}
		// Saved first, since setCurrentItem zeroes scrollingOffset.
		int offset = scrollingOffset;
		if (pos != currentItem)
			setCurrentItem(pos);
		// Keeps the part of the turn not used up by changing the item.
		scrollingOffset = offset - count * h;
		// Caps the pull past an end at less than the view's height.
		if (getHeight() > 0 && Math.abs(scrollingOffset) > getHeight())
			scrollingOffset = scrollingOffset % getHeight();
		invalidate();
	}
}
