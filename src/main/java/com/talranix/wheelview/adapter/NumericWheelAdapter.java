/*
 * Supplies a wheel with one single-line, centred TextView per number from minValue to maxValue,
 * where item index i shows minValue + i through the format. Item and empty views both come from
 * textView, which reuses a TextView passed back by the wheel and restyles it each time. Observers
 * are only kept in a list for register and unregister.
 */
package com.talranix.wheelview.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wheel adapter for the numbers minValue..maxValue, each shown through a format such as "%02d".
 */
public class NumericWheelAdapter implements WheelViewAdapter
{
	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final String format;
	/** 字体大小, px */
	private float textSize;
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format)
	{
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
		// The default of 18 sp is turned into pixels here, because setTextSize and textView both
		// work in px.
		this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());
	}

	public void setTextSize(float px)
	{
		textSize = px;
	}

	@Override
	public int getItemsCount()
	{
		// Both ends count: 1..12 gives 12 items, and a maxValue below minValue gives 0 or less.
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent)
	{
		TextView tv = textView(convertView);
		// For example, minValue 1, index 8 and "%02d" give "09".
		tv.setText(String.format(Locale.CHINESE, format, minValue + index));
		return tv;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent)
	{
		TextView tv = textView(convertView);
		tv.setText("");
		return tv;
	}

	private TextView textView(View convertView)
	{
		// Only a TextView is reused, and every style is set again, so a recycled view picks up the
		// current text size.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setMaxLines(1);
		tv.setTextColor(0xff333333);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// A fixed height, so rows with and without Chinese glyphs line up across the wheels.
		tv.setHeight((int) (textSize * 2));
		return tv;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		observers.remove(observer);
	}
}
