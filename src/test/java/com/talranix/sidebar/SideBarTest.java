package com.talranix.sidebar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SideBarTest
{
	/** Rows as CitychooseActivity.filledData fills them. */
	private static ArrayList<Map<String, Object>> cities(String... titles)
	{
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String title : titles)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			String pinyin = PinYin.getPinYin(title);
			pinyin = pinyin.equals("") ? "#" : pinyin;
			String sortString = pinyin.substring(0, 1).toUpperCase();
			map.put("title", title);
			map.put("pinYin", pinyin);
			map.put("sortLetters", sortString.matches("[A-Z]") ? sortString : "#");
			list.add(map);
		}
		return list;
	}

	@Test
	public void citiesSortByPinyinWithOtherInitialsUnderHashLast()
	{
		assertEquals("beijing", PinYin.getPinYin("北京"));
		assertEquals("", PinYin.getPinYin(""));
		ArrayList<Map<String, Object>> list = cities("深圳", "1号城", "上海", "北京", "", "安庆", "广州");
		Collections.sort(list, new PinyinComparator());
		List<String> titles = new ArrayList<String>();
		List<String> letters = new ArrayList<String>();
		for (Map<String, Object> map : list)
		{
			titles.add((String) map.get("title"));
			letters.add((String) map.get("sortLetters"));
		}
		assertEquals(Arrays.asList("安庆", "北京", "广州", "上海", "深圳"), titles.subList(0, 5));
		assertEquals(Arrays.asList("A", "B", "G", "S", "S", "#", "#"), letters);
	}

	@Test
	public void touchingReportsTheLetterUnderTheFingerAndShowsItUntilLetGo()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SideBar sideBar = new SideBar(activity);
		TextView dialog = new TextView(activity);
		sideBar.setTextView(dialog);
		final List<String> letters = new ArrayList<String>();
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				letters.add(s);
			}
		});
		// 27 letters of 20 px each.
		sideBar.layout(0, 0, 30, 540);
		long t = SystemClock.uptimeMillis();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 15, 5, 0));
		sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 15, 8, 0));
		sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 15, 535, 0));
		assertEquals(Arrays.asList("A", "#"), letters);
		assertEquals("#", dialog.getText().toString());
		assertEquals(View.VISIBLE, dialog.getVisibility());
		sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 15, 535, 0));
		assertEquals(View.INVISIBLE, dialog.getVisibility());
	}
}
