package com.talranix.runnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubserver.ShopServer;

/** The SMS code request against the backend stand-in, on the domain of R.string.ip. */
@RunWith(RobolectricTestRunner.class)
public class GetMSGCodeRunnableTest {
	@Test
	public void replyIsTheCodeOrTheServersResultCode() {
		ShopServer server = ShopServer.start(18383);
		server.reset();
		final ArrayList<Object> replies = new ArrayList<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg.obj);
			}
		};
		String template = "您的验证码是$vcode$";
		new GetMSGCodeRunnable(handler, 32772, "13911112222", template, "reg").run();
		new GetMSGCodeRunnable(handler, 32772, "13800000000", template, "reg").run();
		new GetMSGCodeRunnable(handler, 32772, "13911112222", template, "fpw").run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, replies.size());
		assertNotNull(replies.get(0));
		assertEquals(server.lastSmsCode("13911112222"), replies.get(0));
		assertEquals("Y", replies.get(1));
		assertEquals("W", replies.get(2));
	}
}
