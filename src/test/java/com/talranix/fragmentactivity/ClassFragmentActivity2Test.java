/*
 * Follows the home grid's first category into its column screen. It checks the top-level columns,
 * the second-level list under each column, the highlight colour of the chosen column and the goods
 * screen a list row starts. Frames are paused, so each waitUntil poll moves the fake clock by one
 * frame.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.titles;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talranix.guojiajia.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** The columns of a home-grid category (水果分类), opened by tapping it on the home tab. */
@RunWith(RobolectricTestRunner.class)
public class ClassFragmentActivity2Test {
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();

	@After
	public void close() {
		shop.closeScreens();
	}

	/**
	 * The comparison is exact and ordered, so extra, missing or reordered rows keep the poll going
	 * until the 20 s limit fails it.
	 */
	private static void shows(final AdapterView<?> list, final String... titles) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(list).equals(Arrays.asList(titles));
			}
		});
	}

	/**
	 * Builds a fresh row view through the adapter, so the colour reflects the adapter's current
	 * choice rather than any view already on screen.
	 */
	private static int colour(AdapterView<?> columns, int position) {
		return ((TextView) ((ListAdapter) columns.getAdapter()).getView(position, null, columns).findViewById(R.id.tv_title)).getCurrentTextColor();
	}

	@Test
	public void showsTheColumnsAndTheCheckedOnesList() throws Exception {
		MainActivity main = shop.open(MainActivity.class, new Intent(shop.app, MainActivity.class));
		final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gv_content);
		// The grid fills only after its list request returns, so it must have rows before position
		// 0 is clicked.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
			}
		});
		grid.performItemClick(null, 0, 0);
		// openStarted checks the class of the started screen and opens it with that same intent,
		// extras included.
		ClassFragmentActivity2 screen = shop.openStarted(main, ClassFragmentActivity2.class);
		assertEquals("水果分类", text(screen.findViewById(R.id.mtb_title), R.id.tv_title));

		AdapterView<?> columns = (AdapterView<?>) screen.findViewById(R.id.hlv_content);
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.content_view);
		// The list under the first column loads first. The first column is chosen by default,
		// which the white text below confirms.
		shows(list, "苹果梨类", "柑橘橙柚");
		shows(columns, "国产水果", "进口水果");
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.ll_parent).getVisibility());
		assertEquals(Color.WHITE, colour(columns, 0));

		columns.performItemClick(null, 1, 0);
		shows(list, "热带水果", "浆果莓类");
		// Choosing column 1 moves the white highlight to it, and column 0 falls back to black3.
		assertEquals(Color.WHITE, colour(columns, 1));
		assertEquals(screen.getColor(R.color.black3), colour(columns, 0));

		// A second-level column opens its goods.
		((ListAdapter) list.getAdapter()).getView(0, null, list).performClick();
		Intent goods = shadowOf(shop.app).getNextStartedActivity();
		assertEquals(CommodityListActivity.class.getName(), goods.getComponent().getClassName());
		// The row's own map is passed on as the "item" extra, so its sid reaches the goods list.
		assertEquals("c40121", ((Map<?, ?>) goods.getSerializableExtra("item")).get("sid"));
	}
}
