/*
 * Drives MainActivity under Robolectric to the tab holding FindFragment4. It checks the HTML its
 * FindFragment41 child loads into a WebView, then switches to the FindFragment40 child. There it
 * checks the list's four rows, checks that loading more adds none, and opens the first row as a
 * WikidetailActivity. The helpers page and child read the state each step leaves behind, and the
 * shared fixture's screens are closed after the test.
 */
package com.talranix.fragment.details;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.host.HostSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.talranix.fragmentactivity.CatalogueFixture;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.WikidetailActivity;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** The find tab: the green-house page, then the wiki list and one entry opened from it. */
@RunWith(RobolectricTestRunner.class)
public class FindFragment4Test {
	/**
	 * JUnit builds a fresh test instance per test method, so each test gets its own fixture, and
	 * close shuts the screens that fixture opened.
	 */
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();

	@After
	public void close() {
		shop.closeScreens();
	}

	/** The HTML the WebView a screen added to the given parent has been given, once it has. */
	private static String page(final ViewGroup parent) throws Exception {
		// Assumes the WebView is the parent's first child; any other first child fails the cast
		// with a ClassCastException.
		final ShadowWebView web = shadowOf((WebView) parent.getChildAt(0));
		// The page may be loaded after the screen opens, so this waits for the first
		// loadDataWithBaseURL call; only the data of the latest call is returned.
		waitUntil("the page", () -> web.getLastLoadDataWithBaseURL() != null);
		return web.getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Looks only among the child fragments of FindFragment4 tabs and returns the first instance of
	 * the type; finding none throws an AssertionError naming the type, so the test fails here
	 * rather than with a NullPointerException later.
	 */
	private static Fragment child(MainActivity main, Class<? extends Fragment> type) {
		for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
			if (tab instanceof FindFragment4) {
				for (Fragment page : tab.getChildFragmentManager().getFragments()) {
					if (type.isInstance(page)) {
						return page;
					}
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void showsTheGreenHouseThenOpensAWikiEntry() throws Exception {
		MainActivity main = shop.open(MainActivity.class, new Intent(shop.app, MainActivity.class));
		main.findViewById(R.id.R5).performClick();
		// Runs main-looper work scheduled within the next 50 ms, so delayed work after the click
		// has run before the child fragment is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(page((ViewGroup) child(main, FindFragment41.class).getView()).contains("<h2>绿色小屋</h2>"));

		main.findViewById(R.id.tV_wikipedia).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Looked up again after the switch, because child returns whatever instance the child
		// manager holds at this moment.
		FindFragment40 wiki = (FindFragment40) child(main, FindFragment40.class);
		final ListView list = (ListView) wiki.getView().findViewById(R.id.content_view);
		waitUntil("the wiki list", () -> list.getAdapter() != null);
		assertEquals(4, list.getAdapter().getCount());
		// Inflates row 0 straight from the adapter with no convertView, so the check does not
		// depend on the ListView having laid out its rows.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("积分的获取与使用", text(row, R.id.tv_name));
		assertEquals("2024-02-22 09:00", text(row, R.id.tv_time));

		// Calls the load-more callback directly instead of simulating a drag; the toast marks the
		// end of the data, and an unchanged count of 4 shows nothing was appended.
		wiki.onLoadMore((PullToRefreshLayout) wiki.getView().findViewById(R.id.refresh_view));
		waitUntil("the last page", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, list.getAdapter().getCount());

		// Hands the inflated row and position 0 to the list's item-click handling; openStarted
		// then opens the screen that click started from main.
		list.performItemClick(row, 0, 0);
		WikidetailActivity entry = shop.openStarted(main, WikidetailActivity.class);
		assertEquals("积分的获取与使用", text(entry.getWindow().getDecorView(), R.id.tv_title));
		assertTrue(page((ViewGroup) entry.findViewById(R.id.web_parent)).contains("积分可在积分商城兑换商品"));
	}
}
