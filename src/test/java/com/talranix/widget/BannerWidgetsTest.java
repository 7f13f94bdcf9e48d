/*
 * Puts a MyBannerView into a bare FragmentActivity and checks two things. First, autoplay moves
 * the pager from page 1 to page 2 in under 3 s. Second, a BannerFragment bound to the banner sizes
 * its image to the banner's height on a pre-draw pass, but only once the fragment's view exists.
 * Page data is a list of maps keyed "imgCN", the same key passed to setData.
 */
package com.talranix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.talranix.fragment.BannerFragment;
import com.talranix.guojiajia.R;
import com.talranix.host.HostSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** MyBannerView with its pager and page fragments, outside any screen. */
@RunWith(RobolectricTestRunner.class)
public class BannerWidgetsTest
{
	private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	private final MyBannerView banner = new MyBannerView(activity);

	/**
	 * Builds n pages, each holding only an "imgCN" file name: banner0.jpg, banner1.jpg and so on.
	 */
	private List<Map<String, Object>> pages(int n)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < n; i++)
		{
			Map<String, Object> page = new HashMap<String, Object>();
			page.put("imgCN", "banner" + i + ".jpg");
			list.add(page);
		}
		return list;
	}

	/** Turns the pager to the page given, running its scroll as the frames' draw pass would. */
	private void waitForPage(final int page)
	{
		final BannerViewPager pager = banner.getBannerViewPager();
		HostSupport.waitUntil("page " + page, () -> {
			pager.computeScroll();
			return pager.getCurrentItem() == page;
		});
	}

	@Test
	public void autoplayShowsEachPageForOneStep()
	{
		// The fixed 480 by 300 size gives the pager a real width to lay out and scroll across.
		activity.setContentView(banner, new ViewGroup.LayoutParams(480, 300));
		banner.setData(pages(3), "imgCN", activity.getSupportFragmentManager());
		waitForPage(1);
		// The clock is read only after page 1 is reached, so the measured span covers just the
		// turn from page 1 to page 2.
		long turned = System.currentTimeMillis();
		waitForPage(2);
		// One 2 s step of the timer, not two.
		assertTrue(System.currentTimeMillis() - turned < 3000);
	}

	@Test
	public void pageFragmentFollowsTheBannerHeightOnceItsViewExists()
	{
		activity.setContentView(banner, new ViewGroup.LayoutParams(480, 300));
		// Runs the pending main-looper work so the banner is laid out before the fragment is bound
		// to it.
		shadowOf(Looper.getMainLooper()).idle();
		BannerFragment fragment = new BannerFragment();
		fragment.setData(480, 200, "");
		fragment.setBannerView(banner);
		// Drawn before the fragment has a view: nothing to size yet, and the draw goes on.
		assertFalse(banner.getViewTreeObserver().dispatchOnPreDraw());
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit at once, so the fragment's view exists before the next pre-draw.
		activity.getSupportFragmentManager().executePendingTransactions();
		banner.getViewTreeObserver().dispatchOnPreDraw();
		// The expected 300 is the banner's own height, not the 200 passed to setData.
		assertEquals(300, fragment.getView().findViewById(R.id.iv_banner).getLayoutParams().height);
	}
}
