package com.talranix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.talranix.application.MyApplication;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.host.HostSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

import stubserver.ShopServer;

/** The token check every resumed screen runs while a user is logged in (BaseFragmentActivity). */
@RunWith(RobolectricTestRunner.class)
public class SessionPollTest {

	@Test
	public void tokenRejectedAtTheNextPollLogsOutWithTheDialog() {
		ShopServer.start(18383).reset();
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		final Map<String, Object> user = HostSupport.login(app);
		user.put("nickname", "旧昵称");
		app.setUser(user);

		// The first poll runs on resume: the token is good, so the server's copy of the user
		// replaces the stored one.
		Robolectric.buildActivity(MainActivity.class).setup();
		HostSupport.waitUntil("the first poll", () -> "测试用户".equals(app.getUser_2().get("nickname")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A login elsewhere gives the account a new token; the old one fails at the poll 30 s on.
		String oldToken = (String) user.get("token");
		HostSupport.login(app);
		user.put("token", oldToken);
		app.setUser(user);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		HostSupport.waitUntil("the logout dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的账号在其他设备登录，若不是本人操作请尽快更改密码！",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getUser_2());
	}
}
