/*
 * An auto-rotating banner. setData stores a list of maps and builds one indicator dot per entry.
 * It then installs a fragment pager whose pages load the URL stored under a given key, and starts
 * a TimeThread. That thread sends page indices through a Handler whose callback calls
 * setCurrentItem on the pager. The thread reads list, isPlay, isQuit and handler, while UI-side
 * code changes them: drags pause play and resync the thread's index, and onPause, onResume and
 * onDestroy flip the flags. Dot size, dot images and title display must be set before setData,
 * because the dots and the first title are built there.
 */
package com.talranix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.fragment.BannerFragment;
import com.talranix.guojiajia.R;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyBannerView extends LinearLayout
{

	/** banner */
	private BannerViewPager bvp_banner;
	/** 标题状态 */
	private TextView tv_title;
	/** 灯光背景 */
	private RelativeLayout rl_banner;
	/**
	 * Holds the indicator dots. Its layout height, read in init, caps the dot height.
	 */
	private LinearLayout ll_diandian_parent;
	/** list */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/** 视图 */
	private List<ImageView> imageViewList = new ArrayList<ImageView>();

	/**
	 * setData starts a new thread only when this one is null or has ended.
	 */
	private TimeThread mTimeThread;
	/**
	 * Read by the timer thread. onDestroy sets it to null, and the next setData creates it again.
	 */
	private Handler handler;

	/** 控制播放状态，默认播放 */
	private volatile boolean isPlay, isQuit;
	/** 是否显示标题 */
	private boolean isShowTitle;
	/** 是否针对轮播图宽度自动设置子控件高度 */
	private boolean isAutoSetChildHeight = false;

	/** 状态 */
	private int stateTrue;
	/**
	 * stateTrue and stateFalse are drawable ids for the selected and unselected dot. setData and
	 * onPageSelected apply them.
	 */
	private int stateFalse;
	/** 宽高 */
	private int indexWidth, indexHeight;
	/**
	 * The dot that is lit now, so onPageSelected resets only that dot.
	 */
	private int oldIndex;
	/**
	 * Read once in init from the dot container's layout params.
	 */
	private int indexParentHeight, indexParentWidth;

	class TimeThread extends Thread
	{
		/**
		 * A step counter that only grows and is reduced modulo the list size when sent. For
		 * example, with 3 pages an index of 4 sends page 1. onPageScrolled overwrites it from the
		 * UI thread.
		 */
		private int index = 0;

		@Override
		public void run()
		{
			super.run();

			while (true)
			{
				try
				{
					// Polls every 100 ms while paused or empty, and sends one page step every 2000
					// ms while playing. The size is read once, as setData may swap the list meanwhile.
					int size = list.size();
					if (isPlay && size > 0)
					{
						// onDestroy() may clear the handler from another thread
						Handler currentHandler = handler;
						if (currentHandler == null)
						{
							return;
						}
						Message msg = currentHandler.obtainMessage();
						msg.obj = index % size;
						index++;

						// mCallback handles only code 0.
						msg.what = 0;

						currentHandler.sendMessage(msg);

						sleep(2000);
					} else
					{
						sleep(100);
					}

					if (isQuit)
					{
						// isQuit is checked only after the sleep, so the thread can end up to 2 s
						// after onDestroy().
						return;
					}
				} catch (InterruptedException e)
				{
					// An interrupt is printed and the loop goes on. Only isQuit or a null handler
					// ends the thread.
					e.printStackTrace();
				}
			}
		}

		void setIndex(int index)
		{
			this.index = index;
		}
	}

	/**
	 * Builds one BannerFragment per list entry on demand. Its page count follows the current list.
	 */
	class MyBannerPagerAdapter extends FragmentStatePagerAdapter
	{
		private String key;

		public MyBannerPagerAdapter(FragmentManager fm, String key)
		{
			super(fm);
			this.key = key;
		}

		@Override
		public Fragment getItem(int position)
		{
			// These are the banner's layout param values, which can be the MATCH_PARENT or
			// WRAP_CONTENT constants rather than pixel sizes.
			ViewGroup.LayoutParams layoutparams = getLayoutParams();
			String url = Parse.getInstance().isNull(list.get(position).get(key));
			// A URL without a scheme gets the R.string.ip resource put in front of it. For
			// example, "/img/a.jpg" becomes that string followed by "/img/a.jpg".
			if (!url.contains("http://") && !url.contains("HTTP://") && !url.contains("https://") && !url.contains("HTTPS:"))
			{
				url = getResources().getString(R.string.ip) + url;
			}
			BannerFragment f = new BannerFragment();
			f.setData(layoutparams.width,
					layoutparams.height, url);
			// The fragment gets a reference back to the banner only when auto child height is on.
			if (isAutoSetChildHeight)
			{
				f.setBannerView(MyBannerView.this);
			}
			return f;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}
	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// A nonzero offset means a drag or settle is under way, so autoplay pauses; at rest
			// the timer resumes with the page after the one shown, not its own count.
			if (positionOffset != 0f)
			{
				isPlay = false;
			} else
			{
				if (mTimeThread != null)
				{
					mTimeThread.setIndex(position + 1);
				}
				isPlay = true;
			}

		}

		@Override
		public void onPageSelected(int position)
		{
			// The new dot is lit first, and then the dot at the old position is cleared.
			imageViewList.get(position).setImageResource(stateTrue);
			imageViewList.get(oldIndex).setImageResource(stateFalse);
			oldIndex = position;

			if (isShowTitle)
			{
				// The title always comes from the "titleCN" entry, whatever key the images use.
				tv_title.setText(Parse.getInstance().isNull(list.get(position).get("titleCN")));
			} else
			{
				tv_title.setText("");
			}
		}
	}

	/**
	 * Runs on the looper of the thread that created the handler. Returning false lets the
	 * handler's own handleMessage run as well.
	 */
	private Handler.Callback mCallback = new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
			{
				// msg.obj holds the boxed page index that TimeThread set.
				int index = Parse.getInstance().parseInt(msg.obj);
				if (bvp_banner != null)
				{
					// If setCurrentItem throws either of these exceptions, the error is printed
					// and onDestroy stops autoplay. The exception is not passed on.
					try
					{
						bvp_banner.setCurrentItem(index);
					} catch (NullPointerException e)
					{
						e.printStackTrace();
						onDestroy();
					} catch (IllegalStateException e)
					{
						e.printStackTrace();
						onDestroy();
					}
				}
				break;
			}
			default:
				break;
			}
			return false;
		}
	};

	public MyBannerView(Context context)
	{
		super(context);
		init();
	}

	public MyBannerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MyBannerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	@SuppressLint("NewApi")
	public MyBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init()
	{
		// Inflating with a null root drops the XML root's layout attributes, so addView gives the
		// inflated tree this LinearLayout's default params.
		View v = LayoutInflater.from(this.getContext()).inflate(R.layout.my_banner, null);
		bvp_banner = (BannerViewPager) v.findViewById(R.id.bvp_banner);
		tv_title = (TextView) v.findViewById(R.id.tv_title);
		rl_banner = (RelativeLayout) v.findViewById(R.id.rl_banner);
		ll_diandian_parent = (LinearLayout) v.findViewById(R.id.ll_diandian_parent);

		this.addView(v);

		/** 宽高 */
		ViewGroup.LayoutParams layoutparams = ll_diandian_parent.getLayoutParams();
		indexParentHeight = layoutparams.height;
		indexParentWidth = layoutparams.width;
		indexHeight = indexParentHeight;
		// The width is set from the container's height, so dots start square.
		indexWidth = indexParentHeight;

		// new Handler(Callback) binds to the looper of the constructing thread.
		handler = new Handler(mCallback);
		isPlay = true;
		isQuit = false;
		isShowTitle = false;
	}

	/**
	 * 灯光点状态，width或height不易过大
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	public MyBannerView setIndexSide(int width, int height)
	{
		// Height is capped at the container height, but width is not. With a 20 px container, a
		// request of (30, 40) gives 30 x 20. Only dots built by a later setData use these sizes.
		if (height > indexParentHeight)
		{
			indexHeight = indexParentHeight;
		}
		else
		{
			indexHeight = height;
		}
		indexWidth = width;

		return this;
	}

	/**
	 * 灯光点图片
	 * 
	 * @param stateTrue
	 * @param stateFalse
	 * @return
	 */
	public MyBannerView setIndexImageResource(int stateTrue, int stateFalse)
	{
		this.stateTrue = stateTrue;
		this.stateFalse = stateFalse;
		return this;
	}

	public MyBannerView setIndexBackgroundColor(int color)
	{
		this.rl_banner.setBackgroundColor(color);
		return this;
	}

	public MyBannerView setIndexBackgroundResource(int rid)
	{
		this.rl_banner.setBackgroundResource(rid);
		return this;
	}

	/**
	 * 标题状态
	 * 
	 * @param v
	 * @return
	 */
	public MyBannerView setTitleVisibility(int v)
	{
		this.tv_title.setVisibility(v);
		ViewGroup.LayoutParams layoutparams = ll_diandian_parent.getLayoutParams();
		// A VISIBLE or INVISIBLE title still takes space, so the dots wrap their content. A GONE
		// title gives the dots the full width.
		if (v == View.VISIBLE || v == View.INVISIBLE)
		{
			layoutparams.width = LayoutParams.WRAP_CONTENT;
		} else
		{
			layoutparams.width = LayoutParams.MATCH_PARENT;
		}
		ll_diandian_parent.setLayoutParams(layoutparams);
		return this;
	}

	/**
	 * 是否显示标题
	 * 
	 * @param b
	 * @return
	 */
	public MyBannerView setShowTitle(boolean b)
	{
		isShowTitle = b;
		return this;
	}

	/**
	 * 灯光点的位置
	 * 
	 * @param gravity
	 * @return
	 */
	public MyBannerView setIndexGravity(int gravity)
	{
		// Plain TOP or BOTTOM is ignored. Any other gravity is combined with CENTER_VERTICAL; for
		// example, LEFT becomes LEFT | CENTER_VERTICAL.
		if (gravity != Gravity.TOP && gravity != Gravity.BOTTOM)
		{
			ll_diandian_parent.setGravity(gravity | Gravity.CENTER_VERTICAL);
		}
		return this;
	}

	/**
	 * 是否针对轮播图宽度自动设置子控件高度
	 * 
	 * @param b
	 *            默认=false,true==自动设置高度
	 * @return
	 */
	public MyBannerView setAutoSetChildHeight(boolean b)
	{
		isAutoSetChildHeight = b;
		return this;
	}

	/** 设置数据 */
	public void setData(List<Map<String, Object>> list, String key, FragmentManager f)
	{
		// A null list becomes an empty one. That gives no dots, a page count of 0, and a timer
		// that keeps polling every 100 ms.
		if (list == null)
		{
			list = new ArrayList<Map<String, Object>>();
		}
		// The caller's list is kept as given, not copied, so getCount sees later changes made to
		// it.
		this.list = list;
		ll_diandian_parent.removeAllViews();
		imageViewList.clear();

		for (int i = 0; i < this.list.size(); i++)
		{
			ImageView iv = new ImageView(this.getContext());

			int dp3 = MyUtils.getInstance().dp2px(this.getContext(), 3);
			iv.setPadding(dp3, 0, dp3, 0);

			// Each dot's width includes its 3 dp side paddings, so a dot takes indexWidth plus 6
			// dp.
			LayoutParams layoutparams = new LayoutParams(indexWidth + dp3 * 2, indexHeight);
			iv.setLayoutParams(layoutparams);

			if (i == 0)
			{
				iv.setImageResource(stateTrue);
				tv_title.setText(isShowTitle ? Parse.getInstance().isNull(list.get(0).get("titleCN")) : "");
				oldIndex = i;
			} else
			{
				iv.setImageResource(stateFalse);
			}
			ll_diandian_parent.addView(iv);

			imageViewList.add(iv);
		}

		// A new adapter is built on every call, and the new page-change listener replaces the old
		// one.
		bvp_banner.setAdapter(new MyBannerPagerAdapter(f, key));
		bvp_banner.setCurrentItem(0);
		bvp_banner.setOnPageChangeListener(new MyOnPageChangeListener());

		isPlay = true;
		isQuit = false;
		// onDestroy() clears the handler; a new setData plays again.
		if (handler == null)
		{
			handler = new Handler(mCallback);
		}

		// isQuit is reset above. So a thread still in its last sleep after onDestroy keeps running
		// and is reused, instead of a second one being started.
		if (!isAlive(mTimeThread))
		{
			mTimeThread = new TimeThread();
			mTimeThread.start();
		}
	}

	private boolean isAlive(Thread thread)
	{
		return thread != null && thread.isAlive();
	}

	public void onResume()
	{
		// onPause and onResume only flip isPlay. onPageScrolled also sets isPlay to true whenever
		// a page settles.
		isPlay = true;
	}

	public void onPause()
	{
		isPlay = false;
	}

	public void onDestroy()
	{
		// The thread stops at its next isQuit check or when it next finds the handler null.
		// Messages already queued keep their handler and still reach mCallback.
		isQuit = true;
		handler = null;
	}

	/**
	 * 获取轮播的ViewPager
	 * 
	 * @return
	 */
	public BannerViewPager getBannerViewPager()
	{
		return bvp_banner;
	}

}
