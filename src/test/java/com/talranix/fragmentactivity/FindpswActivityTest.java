/*
 * Runs the forgot-password flow against ShopServer. The login screen leads to FindpswActivity,
 * which asks the server to text a code; SetfpswActivity then submits the new password along with
 * the code it was handed. The code is read back from the server with lastSmsCode, and the screen's
 * vCode field is shown not to hold it. A wrong code therefore gets through the first screen and is
 * refused only when the password is submitted. A fresh login screen afterwards proves the new
 * password works.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.field;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talranix.guojiajia.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ShopServer;

/** Forgot password from the login screen: SMS code (FindpswActivity), new password (SetfpswActivity). */
@RunWith(RobolectricTestRunner.class)
public class FindpswActivityTest {
	private final CatalogueFixture f = new CatalogueFixture();

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	private FindpswActivity openFromLogin() {
		LoginActivity login = f.open(LoginActivity.class, new Intent(f.app, LoginActivity.class));
		login.findViewById(R.id.tV_forget).performClick();
		return f.openStarted(login, FindpswActivity.class);
	}

	@Test
	public void codeAndNewPasswordThenLoginWithIt() throws Exception {
		FindpswActivity find = openFromLogin();
		type(find, R.id.et_username, "13800000000");
		find.findViewById(R.id.tV_getcode).performClick();
		waitForToast("验证码已发送，请注意查收短信");
		// start(18383) gives the ShopServer handle used to read the code sent to this number.
		String code = ShopServer.start(18383).lastSmsCode("13800000000");
		assertNotEquals(code, field(find, "vCode"));
		type(find, R.id.et_captcha, "12345");
		// The wrong code still moves on to the new-password screen; nothing checks it before
		// submission.
		find.findViewById(R.id.tv_next).performClick();
		// Consumes the record of this first start, so the peek further down sees the second start
		// and its intent.
		shadowOf(find).getNextStartedActivityForResult();
		SetfpswActivity mistyped = f.openStarted(find, SetfpswActivity.class);
		type(mistyped, R.id.et_userpsw, "654321");
		type(mistyped, R.id.et_surepsw, "654321");
		mistyped.findViewById(R.id.tv_sure).performClick();
		waitForToast("验证码错误");
		// The password screen stays open after the server rejects the code.
		assertFalse(mistyped.isFinishing());

		type(find, R.id.et_captcha, code);
		find.findViewById(R.id.tv_next).performClick();
		// peek leaves the record in place; its intent is needed for receiveResult below, and its
		// "code" extra carries the entered code.
		Intent toSet = shadowOf(find).peekNextStartedActivityForResult().intent;
		assertEquals(code, toSet.getStringExtra("code"));
		SetfpswActivity set = f.openStarted(find, SetfpswActivity.class);
		type(set, R.id.et_userpsw, "654321");
		type(set, R.id.et_surepsw, "654321");
		set.findViewById(R.id.tv_sure).performClick();
		waitForToast("密码修改成功!");
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		// Delivering RESULT_OK back to the first screen makes it finish as well.
		shadowOf(find).receiveResult(toSet, Activity.RESULT_OK, null);
		assertTrue(find.isFinishing());

		LoginActivity login = f.open(LoginActivity.class, new Intent(f.app, LoginActivity.class));
		// The new login screen shows the phone number but leaves the password field empty.
		assertEquals("13800000000", text(login.getWindow().getDecorView(), R.id.et_username));
		assertEquals("", text(login.getWindow().getDecorView(), R.id.et_userpsd));
		type(login, R.id.et_userpsd, "654321");
		login.findViewById(R.id.tv_login).performClick();
		// Logging in with the new password succeeds.
		waitForToast("登录成功~");
	}

	@Test
	public void unknownNumberIsToldToRegister() throws Exception {
		FindpswActivity find = openFromLogin();
		type(find, R.id.et_username, "13912345678");
		find.findViewById(R.id.tV_getcode).performClick();
		waitForToast("此手机号还未注册，赶快去注册吧");
		// The button keeps its default label and the phone field stays editable, so no countdown
		// or lock began for the unknown number.
		assertEquals("获取验证码", text(find.getWindow().getDecorView(), R.id.tV_getcode));
		assertTrue(find.findViewById(R.id.et_username).isEnabled());
		// A second unregistered number gets the same toast.
		type(find, R.id.et_username, "19912345678");
		find.findViewById(R.id.tV_getcode).performClick();
		waitForToast("此手机号还未注册，赶快去注册吧");
	}
}
