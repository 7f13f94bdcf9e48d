/*
 * Signs the test user in, collects two goods through the server, and opens the collection grid. It
 * checks the titles and that each cell shows a delete icon instead of a cart icon. It also checks
 * that tapping a picture opens details for that good, and that delete removes the row at once and
 * the good on the server afterwards. The shared CatalogueFixture provides the server calls, the
 * screens and the polling helpers, and it closes its screens after each test.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.USER;
import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
import static com.talranix.fragmentactivity.CatalogueFixture.titles;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.talranix.guojiajia.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The test user's collection, opened from the account tab (a plain intent). */
@RunWith(RobolectricTestRunner.class)
public class MyCollectionActivityTest {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();

	@After
	public void close() {
		shop.closeScreens();
	}

	/** Collects a good as its page does. */
	private void collect(String goodsSid) throws Exception {
		// Sends the same form the good's page posts to collect a good; each call adds one good for
		// USER.
		Map<String, String> form = new HashMap<String, String>();
		form.put("cmd", "adit");
		form.put("field_5", USER);
		form.put("field_3", "100");
		form.put("field_6", goodsSid);
		shop.post("CAPool/UpdUABinder.aspx", form);
	}

	@Test
	public void listsTheCollectedGoodsOpensAndRemovesThem() throws Exception {
		shop.signIn();
		collect("g3");
		collect("g7");
		MyCollectionActivity screen = shop.open(MyCollectionActivity.class, new Intent(shop.app, MyCollectionActivity.class));
		final GridView grid = (GridView) screen.findViewById(R.id.content_view);
		// The grid fills from a background request, so the titles are polled; the later collected
		// good, g7, comes first.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(grid).equals(Arrays.asList("新鲜草莓", "赣南脐橙"));
			}
		});
		// A null convertView makes the adapter build a fresh cell for row 0.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_del).getVisibility());
		assertEquals(View.GONE, cell.findViewById(R.id.iv_cart).getVisibility());

		clickInRow(grid, 0, R.id.iv_image);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(CommodityDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("g7", ((Map<?, ?>) details.getSerializableExtra("item")).get("sid"));

		clickInRow(grid, 0, R.id.iv_del);
		// The row leaves the grid without any wait, while the server-side removal is polled for
		// next.
		assertEquals(Arrays.asList("赣南脐橙"), titles(grid));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return shop.list("bdlb_byUseType" + USER).size() == 1;
			}
		});
		assertEquals("g3", shop.list("bdlb_byUseType" + USER).get(0).get("sid"));
	}
}
