/*
 * Walks registration from the login screen: typing a number and asking for a code, reading the
 * code from the server's SMS log, then setting a password on the screen that opens next. Results
 * are handed back by hand with receiveResult, from the password screen to the register screen and
 * from there to login. The second test covers a number already taken, a wrong code, and a code
 * sent to another number once the countdown allows the number to change.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.field;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static com.talranix.fragmentactivity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talranix.guojiajia.R;
import com.talranix.service.NoticeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.ShopServer;

/** Registering from the login screen: SMS code, then the password (SetpswActivity). */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	/**
	 * Not registered on the server, unlike 13800000000, which the refusal test uses.
	 */
	private static final String NEW_MOBILE = "13912345678";
	private final CatalogueFixture f = new CatalogueFixture();

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	private RegisterActivity openFromLogin(LoginActivity login) {
		login.findViewById(R.id.ll_register).performClick();
		return f.openStarted(login, RegisterActivity.class);
	}

	private void askCode(RegisterActivity screen, String mobile) {
		type(screen, R.id.et_username, mobile);
		screen.findViewById(R.id.tV_getcode).performClick();
	}

	@Test
	public void newNumberGetsCodeSetsPasswordAndIsLoggedInThroughLogin() throws Exception {
		LoginActivity login = f.open(LoginActivity.class, new Intent(f.app, LoginActivity.class));
		login.findViewById(R.id.ll_register).performClick();
		// Peeked, not taken, so the request intent is kept for handing register's result back to
		// login later.
		Intent toRegister = shadowOf(login).peekNextStartedActivityForResult().intent;
		RegisterActivity register = f.openStarted(login, RegisterActivity.class);
		askCode(register, NEW_MOBILE);
		waitForToast("验证码已发送，请注意查收短信");
		assertFalse(register.findViewById(R.id.et_username).isEnabled());
		// The code the server sent to this number, read from its SMS log.
		String code = ShopServer.start(18383).lastSmsCode(NEW_MOBILE);
		// The sent code is not held in vCode, so this screen does not check it; a wrong code is
		// refused after the password is set, as the second test shows.
		assertNotEquals(code, field(register, "vCode"));

		type(register, R.id.et_captcha, code);
		register.findViewById(R.id.tv_next).performClick();
		// The password screen receives the number and the typed code as extras.
		Intent toSetpsw = shadowOf(register).peekNextStartedActivityForResult().intent;
		assertEquals(NEW_MOBILE, toSetpsw.getStringExtra("phoneno"));
		assertEquals(code, toSetpsw.getStringExtra("code"));
		final SetpswActivity setpsw = f.openStarted(register, SetpswActivity.class);
		type(setpsw, R.id.et_userpsw, "abc123");
		type(setpsw, R.id.et_surepsw, "abc123");
		setpsw.findViewById(R.id.tv_sure).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return setpsw.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(setpsw).getResultCode());
		// Setting the password signs the new user in, with the number and password held by the
		// application.
		assertEquals(NEW_MOBILE, f.app.getUser_2().get("mobile"));
		assertEquals("abc123", f.app.getUserMap().get("userPWD"));

		// The password screen's OK goes to register, which finishes; its result code then goes to
		// login, which finishes with OK and starts NoticeService.
		shadowOf(register).receiveResult(toSetpsw, Activity.RESULT_OK, null);
		assertTrue(register.isFinishing());
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(NoticeService.class.getName(), shadowOf(f.app).getNextStartedService().getComponent().getClassName());
	}

	/** Sets the password on the screen the code step opened; the stand-in checks the code then. */
	private SetpswActivity setPassword(RegisterActivity screen) {
		screen.findViewById(R.id.tv_next).performClick();
		SetpswActivity setpsw = f.openStarted(screen, SetpswActivity.class);
		type(setpsw, R.id.et_userpsw, "abc123");
		type(setpsw, R.id.et_surepsw, "abc123");
		setpsw.findViewById(R.id.tv_sure).performClick();
		return setpsw;
	}

	@Test
	public void takenNumberAndMistypedCodeAreRefused() throws Exception {
		RegisterActivity screen = openFromLogin(f.open(LoginActivity.class, new Intent(f.app, LoginActivity.class)));
		askCode(screen, "13800000000");
		waitForToast("此手机号已注册");
		// A refused number restores the button text and re-enables the number field.
		assertEquals("获取验证码", text(screen.getWindow().getDecorView(), R.id.tV_getcode));
		assertTrue(screen.findViewById(R.id.et_username).isEnabled());

		askCode(screen, "19912345678");
		waitForToast("验证码已发送，请注意查收短信");
		type(screen, R.id.et_captcha, "12345");
		// setPassword sends the code along with the password, so the wrong "12345" shows as a
		// toast at that step and no user is stored.
		SetpswActivity setpsw = setPassword(screen);
		waitForToast("验证码错误");
		assertFalse(setpsw.isFinishing());
		assertNull(f.app.getUser_2());

		// The countdown ends and the number is changed: the code sent to the first number is refused.
		shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
		// 61 seconds of looper time outlast the countdown, after which the number can be edited
		// again.
		assertTrue(screen.findViewById(R.id.et_username).isEnabled());
		type(screen, R.id.et_username, NEW_MOBILE);
		// A code sent to 19912345678 is refused for NEW_MOBILE, so each code holds only for the
		// number it was sent to.
		type(screen, R.id.et_captcha, ShopServer.start(18383).lastSmsCode("19912345678"));
		setPassword(screen);
		waitForToast("验证码错误");
		assertNull(f.app.getUser_2());
	}

	@Test
	public void serviceAreaLinkOpensSarea() {
		RegisterActivity screen = openFromLogin(f.open(LoginActivity.class, new Intent(f.app, LoginActivity.class)));
		screen.findViewById(R.id.ll_sarea).performClick();
		assertEquals(SareaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
