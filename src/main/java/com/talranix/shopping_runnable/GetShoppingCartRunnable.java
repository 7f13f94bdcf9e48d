package com.talranix.shopping_runnable;

import android.os.Handler;
import android.os.Message;

import com.talranix.utils.SaveListObject;

import java.io.File;
import java.util.Map;

/**
 * 读取购物车: the cart is a local file per user (sid to item map), no server. obj of the message
 * is the saved map, or null when the file is null (nobody logged in), missing or unreadable.
 */
public class GetShoppingCartRunnable implements Runnable {
	private Handler handler;

	private int what;

	private File file;

	public GetShoppingCartRunnable(Handler handler, int what, File file) {
		this.handler = handler;
		this.what = what;
		this.file = file;
	}

	@Override
	public void run() {
		Object cart = SaveListObject.getInstance().openObject(file);
		// Anything that is not a Map, null included, is sent as null, so the caller only has to
		// check for null.
		sendMessage(cart instanceof Map ? cart : null);
	}

	/**
	 * Nothing is sent when the code is -1 or handler is null.
	 */
	private void sendMessage(Object obj) {
		if (what != -1 && handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
	}
}
