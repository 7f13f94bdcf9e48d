package com.talranix.pullableview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talranix.guojiajia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest
{
	private PullToRefreshLayout refreshView;
	private PullableListView contentView;
	/** "refresh" / "load" for each listener call */
	private final List<String> calls = new ArrayList<String>();
	/** What the listener does inside onRefresh, as SearchActivity does without a keyword. */
	private boolean failAtOnce;

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.pullable_listview);
		refreshView = (PullToRefreshLayout) activity.findViewById(R.id.refresh_view);
		contentView = (PullableListView) activity.findViewById(R.id.content_view);
		refreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
			{
				calls.add("refresh");
				if (failAtOnce)
					pullToRefreshLayout.refreshFinish(1);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
			{
				calls.add("load");
			}
		});
		idle(0);
	}

	private void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id)
	{
		return ((TextView) refreshView.findViewById(id)).getText().toString();
	}

	/** A finger drag over the layout from y0 to y1 in small steps, then let go. */
	private void drag(float y0, float y1)
	{
		long t = SystemClock.uptimeMillis();
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 20; i++)
			refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 20, 0));
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, 100, y1, 0));
		idle(0);
	}

	@Test
	public void autoRefreshRunsTheListenerAndASuccessShowsThenRollsBack()
	{
		final List<Boolean> pulledDown = new ArrayList<Boolean>();
		refreshView.setOnPullDownListener(new PullToRefreshLayout.OnPullDownListener()
		{
			@Override
			public void isPullDown(boolean isPullDown)
			{
				pulledDown.add(isPullDown);
			}
		});
		refreshView.autoRefresh();
		idle(0);
		assertEquals(Arrays.asList("refresh"), calls);
		assertEquals("正在刷新...", text(R.id.state_tv));
		assertTrue(contentView.getTop() > 0);
		// A second call while the first still runs starts nothing.
		refreshView.autoRefresh();
		assertEquals(1, calls.size());

		refreshView.refreshFinish(0);
		assertEquals("刷新成功", text(R.id.state_tv));
		assertEquals(View.VISIBLE, refreshView.findViewById(R.id.state_iv).getVisibility());
		idle(3000);
		assertEquals(0, contentView.getTop());
		assertEquals("下拉刷新", text(R.id.state_tv));
		assertEquals(Arrays.asList(true, false), pulledDown);
	}

	@Test
	public void aFailureFinishedInsideOnRefreshShowsAndTheNextRefreshStillRuns()
	{
		failAtOnce = true;
		refreshView.autoRefresh();
		assertEquals("刷新失败", text(R.id.state_tv));
		idle(3000);
		assertEquals(0, contentView.getTop());
		assertEquals("下拉刷新", text(R.id.state_tv));
		refreshView.autoRefresh();
		assertEquals(Arrays.asList("refresh", "refresh"), calls);
	}

	@Test
	public void pullsRefreshAndLoadOneAtATimeAndOnlyWhileEnabled()
	{
		drag(50, 400);
		assertEquals(Arrays.asList("refresh"), calls);
		refreshView.refreshFinish(0);
		idle(3000);

		drag(400, 50);
		assertEquals(Arrays.asList("refresh", "load"), calls);
		assertEquals("正在加载...", text(R.id.loadstate_tv));
		// No refresh while loading, neither pulled nor automatic.
		drag(50, 400);
		refreshView.autoRefresh();
		assertEquals(2, calls.size());
		refreshView.loadmoreFinish(1);
		assertEquals("加载失败", text(R.id.loadstate_tv));
		idle(3000);
		assertEquals(0, contentView.getTop());

		contentView.setRefresh(false);
		contentView.setLoadMore(false);
		drag(50, 400);
		drag(400, 50);
		assertEquals(2, calls.size());
	}
}
