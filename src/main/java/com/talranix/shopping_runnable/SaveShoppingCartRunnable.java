package com.talranix.shopping_runnable;

import android.os.Handler;
import android.os.Message;

import com.talranix.utils.SaveListObject;

import java.io.File;
import java.util.Map;

/**
 * 保存购物车: writes the whole cart map to the user's cart file; a null map empties the cart
 * (the file is deleted). obj of the message is a Boolean, false when the file is null or the
 * write fails.
 */
public class SaveShoppingCartRunnable implements Runnable {
	private Handler handler;

	private int what;

	private Map<String, Map<String, Object>> shoppingCartMap;

	private File file;

	public SaveShoppingCartRunnable(Handler handler, int what,
			Map<String, Map<String, Object>> shoppingCartMap, File file) {
		this.handler = handler;
		this.what = what;
		this.shoppingCartMap = shoppingCartMap;
		this.file = file;
	}

	@Override
	public void run() {
		boolean isSaveOk;
		// No file means nobody to save for, reported as a failure.
		if (file == null) {
			isSaveOk = false;
		} else if (shoppingCartMap == null) {
			// Deleting a file that is not there counts as success; a failed delete reports false
			// and the old cart stays.
			isSaveOk = !file.exists() || file.delete();
		} else {
			isSaveOk = SaveListObject.getInstance().saveObject(file, shoppingCartMap);
		}
		sendMessage(isSaveOk);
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
