package com.talranix.shopping_runnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talranix.utils.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartRunnablesTest {
	@Test
	public void cartFileRoundTripClearAndNullFile() {
		final ArrayList<Message> replies = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(Message.obtain(msg));
			}
		};
		File file = MyUtils.getInstance().getCache(RuntimeEnvironment.getApplication(),
				"USER/user/userCart", "userCartu10001", true);
		Map<String, Map<String, Object>> cart = new HashMap<String, Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("sid", "7");
		item.put("num", 2);
		cart.put("7", item);

		new SaveShoppingCartRunnable(handler, 1, cart, file).run();
		new GetShoppingCartRunnable(handler, 2, file).run();
		new SaveShoppingCartRunnable(handler, 3, null, file).run();
		new GetShoppingCartRunnable(handler, 4, file).run();
		new GetShoppingCartRunnable(handler, 5, null).run();
		new SaveShoppingCartRunnable(handler, 6, cart, null).run();
		new SaveShoppingCartRunnable(handler, -1, cart, file).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(6, replies.size());
		assertEquals(Boolean.TRUE, replies.get(0).obj);
		assertEquals(2, ((Map<?, ?>) ((Map<?, ?>) replies.get(1).obj).get("7")).get("num"));
		assertEquals(Boolean.TRUE, replies.get(2).obj);
		assertNull(replies.get(3).obj);
		assertNull(replies.get(4).obj);
		assertEquals(5, replies.get(4).what);
		assertEquals(Boolean.FALSE, replies.get(5).obj);
	}
}
