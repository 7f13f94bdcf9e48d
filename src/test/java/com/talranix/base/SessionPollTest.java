package com.talranix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.talranix.application.MyApplication;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.host.HostSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

/** The token check every resumed screen runs every 30 s while a user is logged in. */
@RunWith(RobolectricTestRunner.class)
public class SessionPollTest {

	@After
	public void tearDown() {
		// Closes every screen HostSupport opened, so the next test starts with none.
		HostSupport.closeAll();
	}

	@Test
	public void tokenRejectedAtALaterPollLogsOutWithTheDialog() {
		final MyApplication app = HostSupport.begin();
		Map<String, Object> user = HostSupport.login(app);
		// The old nickname marks our local copy; it only changes when the server's user replaces
		// it.
		user.put("nickname", "旧昵称");
		app.setUser(user);

		// The first poll runs on resume: the token is good, so the server's user replaces ours.
		HostSupport.open(MainActivity.class, new Intent(app, MainActivity.class));
		HostSupport.waitUntil("the first poll", () -> "测试用户".equals(app.getUser_2().get("nickname")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A login elsewhere gives the account a new token; ours fails at the poll 30 s on.
		Map<String, Object> ours = app.getUser_2();
		// A second login gives the account a new token. setUser then puts our old token back, so
		// the next poll sends a stale one.
		HostSupport.login(app);
		app.setUser(ours);
		// Moves the main looper on 30 s, so the next poll runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		HostSupport.waitUntil("the logout dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的账号在其他设备登录，若不是本人操作请尽快更改密码！", shadowOf(dialog).getMessage().toString());
		// After the negative button the user is cleared.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HostSupport.settle();
		assertNull(app.getUser_2());
	}
}
