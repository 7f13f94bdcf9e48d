package com.talranix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.talranix.application.MyApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's versionCode is 1 (manifest); the server's version entry decides whether 2 is offered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateThreadTest.App.class)
public class UpdateThreadTest {
	static HttpServer server;
	static volatile String versionXml;// null: version.xml answers 404

	public static class App extends MyApplication {
		@Override
		protected String initDomain() {
			return "http://127.0.0.1:" + server().getAddress().getPort() + "/";
		}
	}

	static synchronized HttpServer server() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			server.createContext("/", ex -> {
				boolean apk = ex.getRequestURI().getPath().endsWith(".apk");
				byte[] body = apk ? "apk".getBytes() : versionXml == null ? new byte[0] : versionXml.getBytes("UTF-8");
				ex.sendResponseHeaders(apk || versionXml != null ? 200 : 404, body.length == 0 ? -1 : body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			server.start();
		}
		return server;
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private final List<Integer> whats = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			whats.add(msg.what);
		}
	};
	private Activity splash;

	@Before
	public void setUp() {
		splash = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static String version(int code) {
		return "<root><item title=\"AreaLib\" date=\"1\">xml/area.xml</item>"
				+ "<item title=\"Android\" date=\"" + code + "\" name=\"1." + code + "\">download/app.apk</item></root>";
	}

	private void waitFor33024() throws InterruptedException {
		for (int i = 0; i < 100 && whats.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void splashGets33024WhenUpToDateOrWithoutVersionFile() throws Exception {
		for (String xml : Arrays.asList(version(1), null)) {
			versionXml = xml;
			whats.clear();
			new UpdateThread(handler, splash, true).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList(33024), whats);
		}
	}

	@Test
	public void newerVersionIsOfferedAndSplashGets33024AfterTheAnswer() throws Exception {
		versionXml = version(2);
		new UpdateThread(handler, splash, true).run();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing() && whats.isEmpty());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(33024), whats);

		// Taken: the apk is downloaded and handed to the system installer, then 33024.
		whats.clear();
		new UpdateThread(handler, splash, true).run();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor33024();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(33024), whats);
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getData().getPath().endsWith("update.apk"));
	}

	@Test
	public void fromSettingsAToastTellsUpToDateAndNoMessageIsSent() throws Exception {
		versionXml = version(1);
		new UpdateThread(handler, RuntimeEnvironment.getApplication(), false).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		assertTrue(whats.isEmpty());
	}
}
