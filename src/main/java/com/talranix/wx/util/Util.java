package com.talranix.wx.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 微信分享工具
 */
public class Util {

	/**
	 * Bitmap 转为字节数组（分享缩略图用）
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// JPEG keeps a 150x150 thumbnail well under the 32 KB the share request accepts.
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
		// With needRecycle the bitmap is freed here, so the caller must not draw it or use it
		// again.
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
