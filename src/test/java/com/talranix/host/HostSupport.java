package com.talranix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talranix.application.MyApplication;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ShopServer;

/**
 * Shared steps of the start-screen tests and the host: waiting for the stand-in's replies on the
 * main looper, and signing the test user in the way LoginActivity does.
 */
public final class HostSupport {
	public static final String MOBILE = "13800000000";
	public static final String PASSWORD = "123456";

	/**
	 * Static and shared across tests, so closeAll must run after each test or the screens pile up.
	 */
	private static final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	private HostSupport() {
	}

	/**
	 * Starts the stand-in with its seed data. Display frames run only while time passes: the
	 * base activity's keyboard-height listener lays the window out again on every layout, so a
	 * plain idle would never end.
	 */
	public static MyApplication begin() {
		ShadowChoreographer.setPaused(true);
		// The same port that held() reads from; reset brings back the seed data for each test.
		ShopServer.start(18383).reset();
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Lets 100 ms pass: messages queued behind a pending layout (a tap's fragment switch, a
	 * dialog button's callback) run once its frame has.
	 */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Opens a screen (created, started, resumed and shown) with the intent given. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/**
	 * Destroys the screens opened, so their fragments' receivers leave the process-wide
	 * broadcast manager.
	 */
	public static void closeAll() {
		for (ActivityController<? extends Activity> screen : screens) {
			// The usual lifecycle order; destroy removes the fragments' broadcast receivers.
			screen.pause().stop().destroy();
		}
		screens.clear();
	}

	/**
	 * Runs the main looper (its clock in 50 ms steps) until the condition holds; the app's
	 * replies come from worker threads, so real time passes too.
	 */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		// At most 30 s of real time before the wait fails.
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A field of the stand-in's state, read directly where it lists that state nowhere. */
	@SuppressWarnings("unchecked")
	public static <T> T held(String name) throws Exception {
		// Reads the private field "shop" by name, so renaming it in ShopServer breaks held().
		Field field = ShopServer.class.getDeclaredField("shop");
		field.setAccessible(true);
		Object state = field.get(ShopServer.start(18383));
		field = state.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(state);
	}

	/**
	 * Posts the login form to the stand-in and stores its user and the typed credentials on the
	 * application, as LoginActivity does with a "200" reply. Returns the stored user.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> login(MyApplication app) {
		final Object[] reply = new Object[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only a 32770 message carries the reply map; any other message is recorded as a
				// failure.
				reply[0] = msg.what == 32770 ? msg.obj : "failed";
			}
		};
		Map<String, String> form = new HashMap<String, String>();
		form.put("data", "{\"uid\":\"" + MOBILE + "\",\"pwd\":\"" + PASSWORD + "\",\"dwc\":\"test\"}");
		// run() executes on this thread, but the reply is posted to the main-looper handler, so
		// the looper must be run until it arrives.
		new PostDataRunnable("CAPool/ClientLogin.aspx", form, handler, 32770, 39319).run();
		waitUntil("the login reply", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply[0] != null;
			}
		});
		// Covers "failed" and any reply object that is not a map.
		if (!(reply[0] instanceof Map)) {
			throw new AssertionError("the stand-in refused the test user's login");
		}
		Map<String, Object> user = Resolve.getInstance()
				.getList((Map<String, Map<String, Object>>) reply[0], "userinf").get(0);
		Map<String, String> userMap = new HashMap<String, String>();
		userMap.put("userName", MOBILE);
		userMap.put("userPWD", PASSWORD);
		app.setUserMap(userMap);
		app.setUser(user);
		return user;
	}
}
