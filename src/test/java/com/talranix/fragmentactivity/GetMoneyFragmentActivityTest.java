/*
 * Exercises receiving money from a scanned code. scan opens MainActivity and picks the third entry
 * of its more-menu popup, then runs the CaptureActivity that starts. It types the given text into
 * the capture form and hands the capture screen's result back to MainActivity, which then starts
 * GetMoneyFragmentActivity. JSON with price and code shows the amount and can be received into the
 * balance; other text gets an invalid-code dialog.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.WalletSteps.message;
import static com.talranix.fragmentactivity.WalletSteps.serverUser;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.talranix.guojiajia.R;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scan to receive money: the home menu's scanner, then the screen its result opens. */
@RunWith(RobolectricTestRunner.class)
public class GetMoneyFragmentActivityTest {
	private final CatalogueFixture f = new CatalogueFixture().pauseFrames();

	@Before
	public void signIn() throws Exception {
		f.signIn();
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	/** Scans the text with the home menu's scanner; returns the screen the home tab opens with it. */
	private GetMoneyFragmentActivity scan(String scanned) throws Exception {
		MainActivity main = f.open(MainActivity.class, new Intent(f.app, MainActivity.class));
		main.findViewById(R.id.ll_more).performClick();
		// The more button shows a popup window, and its list is read from the application's latest
		// popup.
		ListView entries = (ListView) shadowOf(f.app).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		// Position 2 is the third entry; the row view passed in comes from the list's own adapter.
		entries.performItemClick(entries.getAdapter().getView(2, null, entries), 2, 2);
		Intent scanner = shadowOf(main).getNextStartedActivity();
		CaptureActivity capture = f.open(CaptureActivity.class, scanner);
		// The capture form is read by position: child 1 is the text box and child 2 the button
		// that returns the text as the result.
		ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText(scanned);
		form.getChildAt(2).performClick();
		// The scanner intent goes back as the request, so MainActivity can match the result to the
		// scan it started.
		shadowOf(main).receiveResult(scanner, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		return f.openStarted(main, GetMoneyFragmentActivity.class);
	}

	@Test
	public void validCodeShowsTheAmountAndIsReceivedIntoTheBalance() throws Exception {
		GetMoneyFragmentActivity screen = scan("{\"price\":\"5.00\",\"code\":\"QRM0000000000005\"}");
		assertEquals("￥5.00", text(screen.getWindow().getDecorView(), R.id.tv_money));
		screen.findViewById(R.id.tv_receive).performClick();
		assertEquals("领取成功", message(WalletSteps.dialog()));
		// Receiving 5.00 leaves the server balance at 205.00.
		assertEquals("205.00", serverUser(f).get("balance"));
	}

	@Test
	public void invalidCodeIsRefused() throws Exception {
		GetMoneyFragmentActivity screen = scan("http://example.com/");
		assertEquals("二维码无效", message(WalletSteps.dialog()));
		// The amount shown stays at ￥0.00 after the refusal.
		assertEquals("￥0.00", text(screen.getWindow().getDecorView(), R.id.tv_money));
	}
}
