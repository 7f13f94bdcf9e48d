/*
 * Checks LoginActivity against ShopServer with a fixture that starts signed out. A successful
 * login is checked everywhere it shows: the screen finishes with RESULT_OK, one local broadcast
 * goes out, NoticeService starts and the application holds the user. The login is also written to
 * a private cache file with the password not stored as typed, and a second screen comes prefilled.
 * Other tests cover a wrong password, a staff-role account and the form checks that run before any
 * request.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.guojiajia.R;
import com.talranix.service.NoticeService;
import com.talranix.utils.MyUtils;
import com.talranix.utils.SaveListObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ShopServer;

/** The login screen as BaseFragmentActivity.startLoginActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private final CatalogueFixture f = new CatalogueFixture();

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	private LoginActivity open() {
		return f.open(LoginActivity.class, new Intent(f.app, LoginActivity.class));
	}

	/**
	 * Package-private and static so FindpswActivityTest can reuse it.
	 */
	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private void login(LoginActivity screen, String mobile, String password) {
		type(screen, R.id.et_username, mobile);
		type(screen, R.id.et_userpsd, password);
		screen.findViewById(R.id.tv_login).performClick();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loginStoresUserAndEncryptedPasswordStartsNoticeServiceAndPrefillsNextVisit() throws Exception {
		// A one-element array lets the anonymous receiver increment a count that the test can
		// still read.
		final int[] broadcasts = {0};
		LocalBroadcastManager.getInstance(f.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, new IntentFilter("huanBaoJia.user.login.ok"));
		LoginActivity screen = open();
		login(screen, "13800000000", "123456");
		waitForToast("登录成功~");

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Exactly one login broadcast is expected.
		assertEquals(1, broadcasts[0]);
		assertEquals(NoticeService.class.getName(), shadowOf(f.app).getNextStartedService().getComponent().getClassName());
		assertEquals("u10001", f.app.getUser_2().get("sid"));
		Map<String, String> onDisk = (Map<String, String>) SaveListObject.getInstance()
				.openObject(MyUtils.getInstance().getCache(f.app, "USER/user/.private", "login", true));
		assertEquals("13800000000", onDisk.get("userName"));
		// The password on disk differs from the typed one.
		assertNotEquals("123456", onDisk.get("userPWD"));

		LoginActivity again = open();
		assertEquals("13800000000", text(again.getWindow().getDecorView(), R.id.et_username));
		// The new screen shows the typed password again, so the stored value is turned back into
		// it when prefilling.
		assertEquals("123456", text(again.getWindow().getDecorView(), R.id.et_userpsd));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStaffAccountIsRefused() throws Exception {
		LoginActivity screen = open();
		login(screen, "13800000000", "654321");
		waitForToast("用户名或密码错误");
		assertFalse(screen.isFinishing());

		Map<String, String> form = new HashMap<String, String>();
		// Requests a registration SMS code for a new number, then registers it with that code and
		// the own_staff role.
		f.post("CAPool/GetMSGCode.aspx?mphone=13900000009&type=reg", form);
		form.put("data", "{\"uid\":\"13900000009\",\"mbp\":\"13900000009\",\"pwd\":\"123456\",\"smscode\":\""
				+ ShopServer.start(18383).lastSmsCode("13900000009") + "\",\"role\":\"" + f.app.getString(R.string.own_staff) + "\"}");
		f.post("CAPool/ClientRegister.aspx", form);
		login(screen, "13900000009", "123456");
		// The staff dialog appears after the server replies, so the test waits for its title view.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("该账号是内部员工账号，如需登录此账号，请下载我们的员工版客户端进行登录",
				((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		dialog.findViewById(R.id.tv_done).performClick();
		// Done only closes the dialog; the login screen stays and no user is held.
		assertFalse(dialog.isShowing());
		assertFalse(screen.isFinishing());
		assertNull(f.app.getUser_2());
	}

	@Test
	public void phoneAndPasswordAreCheckedBeforeAnythingIsSent() {
		LoginActivity screen = open();
		// The checks run in order on each click: empty phone, 10 digits, empty password, then 5
		// characters. Each toast names the first rule broken, and each shows at once, before any
		// request is sent.
		login(screen, "", "123456");
		assertEquals("请输入手机号码", toast());
		login(screen, "1380000000", "123456");
		assertEquals("请输入11位的手机号码", toast());
		login(screen, "13800000000", "");
		assertEquals("请输入密码", toast());
		login(screen, "13800000000", "12345");
		assertEquals("密码应为6位数或以上", toast());
		assertFalse(screen.isFinishing());
	}
}
