/*
 * Opens MainActivity, clicks R2, and waits for a visible SortFragment1. It checks that the list
 * shows the two category titles with the banner visible, and that the same titles remain after a
 * pull-to-refresh. A tapped category must open CommodityListActivity with that category's map, and
 * the search bar must open SearchActivity.
 */
package com.talranix.fragment.details;

import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.titles;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.talranix.fragmentactivity.CatalogueFixture;
import com.talranix.fragmentactivity.CommodityListActivity;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.fragmentactivity.SearchActivity;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** The categories tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SortFragment1Test {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();

	@After
	public void close() {
		shop.closeScreens();
	}

	private static View tab(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Only a visible instance counts, so a SortFragment1 that is added but hidden is
			// skipped; null means none is showing yet.
			if (f instanceof SortFragment1 && f.isVisible()) {
				return f.getView();
			}
		}
		return null;
	}

	@Test
	public void listsTheFruitCategoriesUnderTheBannerAndOpensTheirGoods() throws Exception {
		final MainActivity main = shop.open(MainActivity.class, new Intent(shop.app, MainActivity.class));
		main.findViewById(R.id.R2).performClick();
		// The tab may appear only after the click's work runs, so this polls until tab finds it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tab(main) != null;
			}
		});
		final View tab = tab(main);
		final ListView list = (ListView) tab.findViewById(R.id.content_view);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both the titles and the banner are waited for together, since either may arrive
				// later than the other.
				return titles(list).equals(Arrays.asList("国产水果", "进口水果"))
						&& tab.findViewById(R.id.mbv_banner).getVisibility() == View.VISIBLE;
			}
		});

		final PullToRefreshLayout refresh = (PullToRefreshLayout) tab.findViewById(R.id.refresh_view);
		refresh.autoRefresh();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(refresh, R.id.state_tv).equals(main.getString(R.string.refresh_succeed));
			}
		});
		// The same two titles after the refresh show that the reload replaced the rows instead of
		// adding duplicates.
		assertEquals(Arrays.asList("国产水果", "进口水果"), titles(list));

		// Row 2 is therefore the second category, whose map is checked below.
		clickInRow(list, 2, R.id.ll_click);// the header is row 0
		// Read from the activity's own shadow, since the started intent is taken from main rather
		// than from the application.
		Intent goods = shadowOf(main).getNextStartedActivity();
		assertEquals(CommodityListActivity.class.getName(), goods.getComponent().getClassName());
		Map<?, ?> item = (Map<?, ?>) goods.getSerializableExtra("item");
		assertEquals("进口水果", item.get("title"));
		assertEquals("c4012", item.get("sid"));

		// The search bar is a view inside the tab's own layout.
		tab.findViewById(R.id.ll_search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
