/*
 * Robolectric test of the login map in MyApplication. setUserMap writes the map to a cache file,
 * where the user name stays readable and the password does not. A new application object on the
 * same base context reads the plain password back, and setting null leaves nothing to read.
 */
package com.talranix.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;

import com.talranix.utils.MyUtils;
import com.talranix.utils.SaveListObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationUserMapTest {
	@Test
	public void passwordIsStoredEncryptedAndReadBackAfterRestart() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		Map<String, String> login = new HashMap<String, String>();
		login.put("userName", "13800000000");
		login.put("userPWD", "密码abc123");
		app.setUserMap(login);

		@SuppressWarnings("unchecked")
		Map<String, String> onDisk = (Map<String, String>) SaveListObject.getInstance().openObject(
				MyUtils.getInstance().getCache(app, "USER/user/.private", "login", true));
		assertEquals("13800000000", onDisk.get("userName"));
		// This checks only that the plain password is not stored; the stored form is not checked.
		assertNotEquals("密码abc123", onDisk.get("userPWD"));

		assertEquals("密码abc123", restart(app).getUserMap().get("userPWD"));
		app.setUserMap(null);
		assertNull(restart(app).getUserMap());
	}

	/** A new application object on the same files, as after the process is restarted. */
	private static MyApplication restart(MyApplication app) {
		// No onCreate runs on the new object, so the map it returns can come only from the files.
		MyApplication restarted = new MyApplication();
		// attachBaseContext is protected, so it is called through reflection.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		return restarted;
	}
}
