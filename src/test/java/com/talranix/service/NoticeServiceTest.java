package com.talranix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talranix.application.MyApplication;
import com.talranix.fragmentactivity.MainActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** The server stand-in here rejects every token, as when the account signed in on another device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NoticeServiceTest.App.class)
public class NoticeServiceTest {
	static HttpServer server;
	static volatile String lastQuery;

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
			server.createContext("/CAPool/UpdClienter.aspx", ex -> {
				lastQuery = ex.getRequestURI().getQuery();
				byte[] body = "<root><result code=\"300\" msg=\"token失效\"/></root>".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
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

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void rejectedTokenPostsNotificationOpeningMainAndStops() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		Map<String, Object> user = new HashMap<>();
		user.put("token", "t-42");
		app.setUser(user);
		Map<String, String> login = new HashMap<>();
		login.put("userName", "13800000000");
		login.put("userPWD", "secret");
		app.setUserMap(login);

		ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		for (int i = 0; i < 100 && notifications().size() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("token=t-42", lastQuery);
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals("您的账号在其他设备登录，若不是本人操作请尽快更改密码！", shadowOf(n).getContentText());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void serviceOnlyBoundIsDestroyedWithoutAStart() {
		Robolectric.buildService(NoticeService.class).create().bind().unbind().destroy();
		assertEquals(0, notifications().size());
	}

	@Test
	public void withoutUserItStopsItself() {
		ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(0, notifications().size());
	}
}
