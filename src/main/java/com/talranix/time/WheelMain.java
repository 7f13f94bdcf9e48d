package com.talranix.time;

import android.view.View;

import com.talranix.guojiajia.R;
import com.talranix.wheelview.OnWheelChangedListener;
import com.talranix.wheelview.WheelView;
import com.talranix.wheelview.adapter.NumericWheelAdapter;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time wheels of the layout timepicker (year, month, day, and hour and minute when
 * hasSelectTime). The day wheel follows the length of the chosen month.
 */
public class WheelMain
{
	private static final int START_YEAR = 1990;
	private static final int END_YEAR = 2100;

	private View view;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private WheelView wv_hours;
	private WheelView wv_mins;
	/** 屏幕高度, px: the wheels' text size follows it. Set before initDateTimePicker. */
	public int screenheight;
	private boolean hasSelectTime;
	private int textSize;

	public WheelMain(View view, boolean hasSelectTime)
	{
		this.view = view;
		this.hasSelectTime = hasSelectTime;
	}

	/**
	 * Shows the given moment; month is 0-based as in Calendar, h is the hour of the day.
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m)
	{
		// Text is 3% of the screen height with the time wheels and 4% without, e.g. 57 px on a
		// 1920 px high screen.
		textSize = (screenheight / 100) * (hasSelectTime ? 3 : 4);

		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setViewAdapter(adapter(START_YEAR, END_YEAR, "%d年"));
		wv_year.setCyclic(true);
		// Year items run 1990..2100, so item i is START_YEAR + i.
		wv_year.setCurrentItem(year - START_YEAR);

		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setViewAdapter(adapter(1, 12, "%02d月"));
		wv_month.setCyclic(true);
		// month is already 0-based, matching items 1..12 at indexes 0..11.
		wv_month.setCurrentItem(month);

		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setCyclic(true);
		// The day items are set before the current day, so day - 1 falls within this month's
		// length.
		setDays(year, month);
		wv_day.setCurrentItem(day - 1);

		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_hours.setViewAdapter(adapter(0, 23, "%02d时"));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(h);

		wv_mins = (WheelView) view.findViewById(R.id.min);
		wv_mins.setViewAdapter(adapter(0, 59, "%02d分"));
		wv_mins.setCyclic(true);
		wv_mins.setCurrentItem(m);

		if (!hasSelectTime)
		{
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}

		// 年、月变化时更新当月天数
		OnWheelChangedListener listener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				// Reads both wheels, so turning either one recomputes the days.
				setDays(wv_year.getCurrentItem() + START_YEAR, wv_month.getCurrentItem());
			}
		};
		wv_year.addChangingListener(listener);
		wv_month.addChangingListener(listener);
	}

	/** Gives the day wheel the days of the month (0-based), keeping the day where it fits. */
	private void setDays(int year, int month)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// clear() and day 1 keep today's day and time out: set(2016, 1, 31) would roll into March
		// and report 31 days.
		calendar.set(year, month, 1);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int day = wv_day.getCurrentItem();
		wv_day.setViewAdapter(adapter(1, days, "%02d日"));
		// The 31st (index 30) moved to February 2016 (29 days) becomes index 28, the 29th.
		wv_day.setCurrentItem(Math.min(day, days - 1));
	}

	private NumericWheelAdapter adapter(int min, int max, String format)
	{
		NumericWheelAdapter adapter = new NumericWheelAdapter(view.getContext(), min, max, format);
		// 0 when screenheight is unset or under 100 px; the adapter then keeps its own text size.
		if (textSize > 0)
			adapter.setTextSize(textSize);
		return adapter;
	}

	/**
	 * The chosen moment as "yyyy-MM-dd HH:mm:ss" (seconds 00), the pattern UploadActivity reads
	 * back; hour and minute are 00 without the time wheels.
	 */
	public String getTime()
	{
		// Wheel items are indexes: year adds START_YEAR, month and day add 1.
		return String.format(Locale.CHINESE, "%04d-%02d-%02d %02d:%02d:00", wv_year.getCurrentItem() + START_YEAR,
				wv_month.getCurrentItem() + 1, wv_day.getCurrentItem() + 1,
				hasSelectTime ? wv_hours.getCurrentItem() : 0, hasSelectTime ? wv_mins.getCurrentItem() : 0);
	}
}
