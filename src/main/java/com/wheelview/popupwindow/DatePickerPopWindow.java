package com.wheelview.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.talranix.guojiajia.R;
import com.talranix.wheelview.OnWheelChangedListener;
import com.talranix.wheelview.WheelView;
import com.talranix.wheelview.adapter.NumericWheelAdapter;

import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom picker of a visit time: year, month, day and a full hour (layout pop_wheel_date_picker).
 * It opens on the first full hour after the given start time, and "完成" hands the choice on as
 * "yyyy-MM-dd HH:mm".
 */
public class DatePickerPopWindow
{
	/** Held, not extended: the screen's showAtLocation(findViewById(...), ...) would be ambiguous on a PopupWindow. */
	private PopupWindow window;
	/** Years on the year wheel, from the start time's year on. */
	private static final int YEARS = 2;

	private Context context;
	private WheelView yearView;
	private WheelView monthView;
	private WheelView dayView;
	private WheelView timeView;
	/** 年份起点 */
	private int startYear;
	private OnSelectedDateListener onSelectedDateListener;

	/**
	 * @param startTime the time to start from, "yyyyMMddHHmmss"
	 */
	public DatePickerPopWindow(Context context, String startTime)
	{
		this.context = context;
		window = new PopupWindow(context);
		initWindow(startTime);
	}

	private void initWindow(String startTime)
	{
		Calendar calendar = Calendar.getInstance();
		// Clearing drops the current milliseconds and any field the string does not set.
		calendar.clear();
		// Calendar months start at 0. A string shorter than 14 characters or with non-digits
		// throws here.
		calendar.set(Integer.parseInt(startTime.substring(0, 4)), Integer.parseInt(startTime.substring(4, 6)) - 1,
				Integer.parseInt(startTime.substring(6, 8)), Integer.parseInt(startTime.substring(8, 10)),
				Integer.parseInt(startTime.substring(10, 12)), Integer.parseInt(startTime.substring(12, 14)));
		// The first full hour after the start, so the time offered is never in the past: 14:00:00
		// and 14:37 both open on 15:00, 23:30 on 00:00 of the next day.
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// Taken after moving on an hour, so 31 Dec 23:30 starts the year wheel at the next year.
		startYear = calendar.get(Calendar.YEAR);

		View dateView = LayoutInflater.from(context).inflate(R.layout.pop_wheel_date_picker, null);
		yearView = (WheelView) dateView.findViewById(R.id.year);
		monthView = (WheelView) dateView.findViewById(R.id.month);
		dayView = (WheelView) dateView.findViewById(R.id.day);
		timeView = (WheelView) dateView.findViewById(R.id.time);

		yearView.setViewAdapter(new NumericWheelAdapter(context, startYear, startYear + YEARS - 1, "%d年"));
		// Always item 0, since startYear is this same year.
		yearView.setCurrentItem(calendar.get(Calendar.YEAR) - startYear);
		monthView.setViewAdapter(new NumericWheelAdapter(context, 1, 12, "%02d月"));
		monthView.setCyclic(true);
		// Item 0 is January, matching Calendar.MONTH.
		monthView.setCurrentItem(calendar.get(Calendar.MONTH));
		dayView.setCyclic(true);
		initDay();
		// Set after initDay so the wheel already holds that month's days; the 31st needs 31 items.
		dayView.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		timeView.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d:00"));
		timeView.setCyclic(true);
		timeView.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));

		// 年、月变化时更新当月天数
		OnWheelChangedListener listener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				initDay();
			}
		};
		// Only the year and month change the day count; the day and hour wheels need no listener.
		yearView.addChangingListener(listener);
		monthView.addChangingListener(listener);

		dateView.findViewById(R.id.tv_finish).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onSelectedDateListener != null)
					onSelectedDateListener.onSelectedDate(getTime());
				// Dismissed even when no listener is set.
				window.dismiss();
			}
		});

		window.setContentView(dateView);
		window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the picker close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/** Gives the day wheel the days of the chosen month, keeping the day where it fits. */
	private void initDay()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(startYear + yearView.getCurrentItem(), monthView.getCurrentItem(), 1);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int day = dayView.getCurrentItem();
		dayView.setViewAdapter(new NumericWheelAdapter(context, 1, days, "%02d日"));
		// The day is kept where it fits: the 31st of March moved to April becomes the 30th (item
		// 29).
		dayView.setCurrentItem(Math.min(day, days - 1));
	}

	/** The chosen time, "yyyy-MM-dd HH:mm". */
	private String getTime()
	{
		// Minutes are always 00, as the wheel only offers full hours. The fixed locale keeps the
		// format from following the device's locale.
		return String.format(Locale.CHINESE, "%04d-%02d-%02d %02d:00", startYear + yearView.getCurrentItem(),
				monthView.getCurrentItem() + 1, dayView.getCurrentItem() + 1, timeView.getCurrentItem());
	}

	public void setAnimationStyle(int animationStyle)
	{
		window.setAnimationStyle(animationStyle);
	}

	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		window.showAtLocation(parent, gravity, x, y);
	}

	public void setOnSelectedDateListener(OnSelectedDateListener onSelectedDateListener)
	{
		this.onSelectedDateListener = onSelectedDateListener;
	}

	/**
	 * 选择日期回调
	 */
	public interface OnSelectedDateListener
	{
		void onSelectedDate(String time);
	}
}
