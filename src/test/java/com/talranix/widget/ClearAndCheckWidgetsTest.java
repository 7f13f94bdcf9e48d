package com.talranix.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talranix.guojiajia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two first-commit widgets no screen uses yet: CleanImageView and MyCheckbox. */
@RunWith(RobolectricTestRunner.class)
public class ClearAndCheckWidgetsTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void cleanImageViewShowsWithTextAndClearsItsEditTextAndHides()
	{
		LinearLayout root = new LinearLayout(activity);
		EditText editText = new EditText(activity);
		CleanImageView clean = new CleanImageView(activity);
		clean.setImageResource(R.drawable.check_img_false);
		root.addView(editText, 300, 60);
		root.addView(clean, 60, 60);
		activity.setContentView(root);
		clean.setEditText(editText);
		assertEquals(View.GONE, clean.getVisibility());

		editText.setText("13800000000");
		// Lets posted or delayed work on the main looper run before the visibility is checked.
		idle(1000);
		assertEquals(View.VISIBLE, clean.getVisibility());

		clean.performClick();
		// The text clears at once, but the hiding is only checked after the looper has run, as the
		// showing was.
		assertEquals("", editText.getText().toString());
		idle(1000);
		assertEquals(View.GONE, clean.getVisibility());
	}

	@Test
	public void myCheckboxTogglesOnATapButNotWhenTheFingerLeaves()
	{
		MyCheckbox checkbox = new MyCheckbox(activity);
		checkbox.setText("记住密码");
		// Left off the window: its pre-draw listener asks for a new layout on every frame, which
		// never lets the paused looper go idle. One pre-draw by hand gives it its size.
		checkbox.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		checkbox.getViewTreeObserver().dispatchOnPreDraw();
		final List<Boolean> told = new ArrayList<Boolean>();
		checkbox.setOnIsCheckend(new MyCheckbox.OnIsCheckend()
		{
			@Override
			public void isCheckend(boolean b)
			{
				told.add(b);
			}
		});
		ImageView image = (ImageView) checkbox.findViewById(R.id.iv_check);

		// 20,20 lies inside the 300 by 40 size given above, so both the down and the up land on
		// the box.
		tap(checkbox, 20, 20);
		assertEquals(R.drawable.check_img_true, shadowOf(image.getDrawable()).getCreatedFromResId());
		tap(checkbox, 20, 20);
		// Let go 400 px away: more than the width, so no toggle.
		tap(checkbox, 20, 420);
		// The tap whose finger left still reports the unchanged state, false, so each gesture adds
		// one entry to told.
		assertEquals(Arrays.asList(true, false, false), told);
		assertEquals(R.drawable.check_img_false, shadowOf(image.getDrawable()).getCreatedFromResId());

		// A scrolling parent takes the gesture: the press preview gives way to the real state.
		long t = SystemClock.uptimeMillis();
		checkbox.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// While the finger is down over an unchecked box, the image is check_img_true1.
		assertEquals(R.drawable.check_img_true1, shadowOf(image.getDrawable()).getCreatedFromResId());
		checkbox.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 20, 20, 0));
		assertEquals(R.drawable.check_img_false, shadowOf(image.getDrawable()).getCreatedFromResId());
		// The cancel reports the state, false again, without toggling it.
		assertEquals(Arrays.asList(true, false, false, false), told);
	}

	/**
	 * The down is always at y 20 and only the up's y varies, so upY alone decides whether the
	 * finger left the view; the up comes 50 ms after the down.
	 */
	private void tap(View view, float x, float upY)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, upY, 0));
	}
}
