package com.talranix.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.talranix.guojiajia.R;
import com.talranix.wheelview.WheelView;
import com.wheelview.popupwindow.DatePickerPopWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The texts the two pickers hand on, in the forms UploadActivity and RecoveryFragmentActivity read. */
@RunWith(RobolectricTestRunner.class)
public class TimePickerTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void wheelMainGivesAPaddedFullTimeThatFollowsTheMonthLength()
	{
		View view = LayoutInflater.from(activity).inflate(R.layout.timepicker, null);
		WheelMain wheelMain = new WheelMain(view, true);
		wheelMain.screenheight = 1920;
		// February (month 1, zero-based) 29th of a leap year, 09:05.
		wheelMain.initDateTimePicker(2016, 1, 29, 9, 5);
		assertEquals("2016-02-29 09:05:00", wheelMain.getTime());
		assertTrue(JudgeDate.isDate(wheelMain.getTime(), "yyyy-MM-dd HH:mm:ss"));

		WheelView year = (WheelView) view.findViewById(R.id.year);
		year.setCurrentItem(year.getCurrentItem() + 1);
		assertEquals("2017-02-28 09:05:00", wheelMain.getTime());
	}

	@Test
	public void judgeDateTakesOnlyRealDatesInThePatternAsWritten()
	{
		assertTrue(JudgeDate.isDate("2016-03-05 09:05:00", "yyyy-MM-dd HH:mm:ss"));
		assertFalse(JudgeDate.isDate("", "yyyy-MM-dd HH:mm:ss"));
		assertFalse(JudgeDate.isDate("2016-3-5 9:5", "yyyy-MM-dd HH:mm:ss"));
		assertFalse(JudgeDate.isDate("2016-02-30 10:00:00", "yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	public void datePickerOffersTheNextFullHourAsDateSpaceTime()
	{
		final List<String> picked = new ArrayList<String>();
		DatePickerPopWindow.OnSelectedDateListener listener = new DatePickerPopWindow.OnSelectedDateListener()
		{
			@Override
			public void onSelectedDate(String time)
			{
				picked.add(time);
			}
		};
		DatePickerPopWindow morning = new DatePickerPopWindow(activity, "20200107093000");
		morning.setOnSelectedDateListener(listener);
		morning.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_finish).performClick();
		// Late in the last day of a year the next full hour is in the next year.
		DatePickerPopWindow night = new DatePickerPopWindow(activity, "20201231233000");
		night.setOnSelectedDateListener(listener);
		night.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_finish).performClick();

		assertEquals("2020-01-07 10:00", picked.get(0));
		assertEquals("2021-01-01 00:00", picked.get(1));
	}
}
