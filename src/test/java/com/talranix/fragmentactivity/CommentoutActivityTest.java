/*
 * Checks the my-messages screen. Before each test a comment is posted for the fixture's USER
 * through the fixture's post, which asserts a success reply. One test signs in and reaches the
 * screen from the main screen's account tab. The other opens it with no sign-in. The waitUntil
 * used here comes from HostSupport and takes a label, unlike the fixture's own.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.USER;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.host.HostSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.talranix.base.BaseApplication;
import com.talranix.guojiajia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** My messages, from the account tab: the signed-in user's comments; none for a guest. */
@RunWith(RobolectricTestRunner.class)
public class CommentoutActivityTest {
	/**
	 * Frames are paused, so the main screen's views advance only as the fake clock is moved.
	 */
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();

	@Before
	public void postAComment() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("userid", USER);
		form.put("appid", "1");
		form.put("message", "很甜，还会再买");
		form.put("lockid", "");
		// post blocks until the reply has been handled, so the comment exists before any screen
		// asks for it.
		shop.post("CAPool/PostCGMessage.aspx", form);
	}

	@After
	public void close() {
		shop.closeScreens();
	}

	@Test
	public void listsTheUsersCommentJustPosted() throws Exception {
		shop.signIn();
		MainActivity main = shop.open(MainActivity.class, new Intent(shop.app, MainActivity.class));
		main.findViewById(R.id.R4).performClick();
		// With frames paused, moving the clock 50 ms lets the tab switch take effect before
		// rl_commentout is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		main.findViewById(R.id.rl_commentout).performClick();
		CommentoutActivity mine = shop.openStarted(main, CommentoutActivity.class);
		final ListView list = (ListView) mine.findViewById(R.id.lv_content_view);
		// Waits only until the adapter is set. The count of exactly one row then means that only
		// the comment from the before-step is listed.
		waitUntil("my messages", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The row names the good the comment belongs to, not the user.
		assertEquals("红富士苹果", text(row, R.id.tv_name));
		assertEquals("很甜，还会再买", text(row, R.id.tv_content));
		assertEquals(View.GONE, row.findViewById(R.id.iv_photo).getVisibility());
	}

	@Test
	public void aGuestSeesAnEmptyList() throws Exception {
		CommentoutActivity mine = shop.open(CommentoutActivity.class, new Intent(shop.app, CommentoutActivity.class));
		// For a guest the adapter is never set, so nothing on screen can be waited for. Instead
		// the shared executor's active count must drop to zero, meaning the screen's request has
		// run.
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) BaseApplication.executorService;
		waitUntil("the request", () -> requests.getActiveCount() == 0);
		// Lets any reply message the request posted be handled before the adapter is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertNull(((ListView) mine.findViewById(R.id.lv_content_view)).getAdapter());
	}
}
