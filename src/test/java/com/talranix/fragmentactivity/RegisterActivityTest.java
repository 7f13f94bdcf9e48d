package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static com.talranix.fragmentactivity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talranix.guojiajia.R;
import com.talranix.service.NoticeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.ShopServer;

/** Registering from the login screen: SMS code, then the password (SetpswActivity). */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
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
		Intent toRegister = shadowOf(login).peekNextStartedActivityForResult().intent;
		RegisterActivity register = f.openStarted(login, RegisterActivity.class);
		askCode(register, NEW_MOBILE);
		waitForToast("验证码已发送，请注意查收短信");
		assertFalse(register.findViewById(R.id.et_username).isEnabled());

		type(register, R.id.et_captcha, ShopServer.start(18383).lastSmsCode(NEW_MOBILE));
		register.findViewById(R.id.tv_next).performClick();
		Intent toSetpsw = shadowOf(register).peekNextStartedActivityForResult().intent;
		assertEquals(NEW_MOBILE, toSetpsw.getStringExtra("phoneno"));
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
		assertEquals(NEW_MOBILE, f.app.getUser_2().get("mobile"));
		assertEquals("abc123", f.app.getUserMap().get("userPWD"));

		shadowOf(register).receiveResult(toSetpsw, Activity.RESULT_OK, null);
		assertTrue(register.isFinishing());
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(NoticeService.class.getName(), shadowOf(f.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void takenNumberAndMistypedCodeAreRefused() throws Exception {
		RegisterActivity screen = openFromLogin(f.open(LoginActivity.class, new Intent(f.app, LoginActivity.class)));
		askCode(screen, "13800000000");
		waitForToast("此手机号已注册");
		assertEquals("获取验证码", text(screen.getWindow().getDecorView(), R.id.tV_getcode));
		assertTrue(screen.findViewById(R.id.et_username).isEnabled());

		askCode(screen, NEW_MOBILE);
		waitForToast("验证码已发送，请注意查收短信");
		type(screen, R.id.et_captcha, "12345");
		screen.findViewById(R.id.tv_next).performClick();
		assertEquals("验证码不正确", toast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void serviceAreaLinkOpensSarea() {
		RegisterActivity screen = openFromLogin(f.open(LoginActivity.class, new Intent(f.app, LoginActivity.class)));
		screen.findViewById(R.id.ll_sarea).performClick();
		assertEquals(SareaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
