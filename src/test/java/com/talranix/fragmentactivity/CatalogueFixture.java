package com.talranix.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ShopServer;

/**
 * What the catalogue tests share: the backend stand-in, the test user's sign-in, the screens
 * opened (destroyed afterwards, since their receivers live in a process-wide manager) and waiting
 * for the background requests' replies on the main looper.
 */
public class CatalogueFixture {
	/**
	 * Keys the per-user lists, the comment posts and the cart file name; signIn logs in by phone
	 * number, not by this id.
	 */
	public static final String USER = "u10001";

	public final MyApplication app;
	private final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private Message reply;
	/**
	 * Replies arrive here on the main looper, so a request's answer is only seen once the looper
	 * is idled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied, because the looper recycles msg once handleMessage returns and a kept
			// reference would see its fields cleared.
			reply = Message.obtain(msg);
		}
	};

	public CatalogueFixture() {
		ShopServer.start(18383).reset();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs display frames only as the fake clock moves on (waitUntil then steps it a frame at a
	 * time), for screens that would otherwise draw frame after frame inside one idle.
	 */
	public CatalogueFixture pauseFrames() {
		ShadowChoreographer.setPaused(true);
		return this;
	}

	/** Handles what is due on the main looper; with frames paused, also lets one frame pass. */
	public static void idle() {
		if (ShadowChoreographer.isPaused()) {
			// Moves the fake clock on by one frame delay, so exactly one paused frame is drawn per
			// call.
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		} else {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Signs the test user in as the login screen leaves it: the user's record and the password. */
	public CatalogueFixture signIn() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("data", "{\"uid\":\"13800000000\",\"pwd\":\"123456\",\"dwc\":\"test\"}");
		// Only the first "userinf" row is kept; an empty list makes get(0) throw here.
		app.setUser(Resolve.getInstance().getList(post("CAPool/ClientLogin.aspx", form), "userinf").get(0));
		Map<String, String> userMap = new HashMap<String, String>();
		userMap.put("userName", "13800000000");
		userMap.put("userPWD", "123456");
		app.setUserMap(userMap);
		return this;
	}

	public void closeScreens() {
		for (ActivityController<? extends Activity> screen : screens) {
			// Lifecycle order matters: destroy comes last, after pause and stop.
			screen.pause().stop().destroy();
		}
	}

	public <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** Opens the screen another one started, with the intent it started it with. */
	public <T extends Activity> T openStarted(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		// A wrong screen fails here with both class names. With nothing started, started is null
		// and this throws.
		assertEquals(type.getName(), started.getComponent().getClassName());
		return open(type, started);
	}

	/** A screen opened with an "item" extra, as the list screens start the next one. */
	public <T extends Activity> T openWithItem(Class<T> type, Map<String, Object> item) {
		Intent intent = new Intent(app, type);
		intent.putExtra("item", (Serializable) item);
		return open(type, intent);
	}

	/** The rows of a list request, as the stand-in answers the app. */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> list(String appType) throws Exception {
		// Cleared so a request that never replies fails in answer() instead of returning an
		// earlier reply.
		reply = null;
		// run() works on this thread and posts its reply to handler; answer() accepts only what ==
		// 1 from the codes given.
		new GetDataRunnable(app, "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=" + URLEncoder.encode(appType, "utf-8"), handler, 1, 2, 3).run();
		return Resolve.getInstance().getList((Map<String, Map<String, Object>>) answer(), "item");
	}

	/** The row of a list whose title is the one given. */
	public Map<String, Object> row(String appType, String title) throws Exception {
		for (Map<String, Object> row : list(appType)) {
			if (title.equals(row.get("title"))) {
				return row;
			}
		}
		// A missing row fails the test naming both the title and the list.
		throw new AssertionError("no " + title + " in " + appType);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> post(String url, Map<String, String> form) throws Exception {
		reply = null;
		new PostDataRunnable(url, form, handler, 1, 2).run();
		return (Map<String, Map<String, Object>>) answer();
	}

	private Object answer() {
		idle();
		// Any other message code is a failed request.
		assertEquals(1, reply.what);
		return reply.obj;
	}

	/** The test user's cart file, as the goods screens save it (sid to good). */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> cart() {
		// Null when nothing has been saved for the user; the out-of-stock tests rely on that.
		return (Map<String, Map<String, Object>>) SaveListObject.getInstance().openObject(
				MyUtils.getInstance().getCache(app, "USER/user/userCart", "userCart" + USER, true));
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Titles of the rows an adapter holds, made by the adapter itself. */
	public static ArrayList<String> titles(AdapterView<?> list) {
		ArrayList<String> titles = new ArrayList<String>();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Headers carry no tv_title, so they are skipped and the titles line up with the data
			// rows only.
			if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
				// A fresh view (no convertView) each time, so the text comes from the adapter's
				// data, not from what is on screen.
				titles.add(text(adapter.getView(i, null, list), R.id.tv_title));
			}
		}
		return titles;
	}

	/** Clicks a view of a row the adapter makes, as a tap on that row's view. */
	public static void clickInRow(AdapterView<?> list, int position, int id) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		// The view is built apart from the list, so only listeners the adapter sets on it will
		// fire.
		adapter.getView(position, null, list).findViewById(id).performClick();
	}

	/** Polls for up to 20 s of real time (the machine is shared, replies can be slow). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Real time, since replies come from background threads; the main looper is idled on every
		// round.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// Checked once more after the deadline, so a condition met at the last moment still
		// passes.
		assertTrue("timed out", condition.call());
	}

	/** What a screen keeps in one of its fields. */
	public static Object field(Object screen, String name) throws Exception {
		// Looks only in the screen's own class, not its superclasses.
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	/** Waits until the latest toast is the one given. */
	public static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}
}
