/*
 * Exercises UploadActivity's pickup booking. The full test goes from MainActivity's account tab
 * through the album picker, the address book and the time dialog to a submitted order. The second
 * test taps 提交 after each field is filled, to see each check's toast in turn. Robolectric does not
 * deliver the results of started screens, so they are passed back by hand through answer or
 * receiveResult. Booked orders are then read from the backend's list for order type 2 and the test
 * user.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.USER;
import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.talranix.guojiajia.R;
import com.talranix.picture.AddImgFragmentActivity01;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Booking a pickup with a photo, from the account tab's shortcut. */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
	/**
	 * Frames are paused here, and sign-in is left to each test.
	 */
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();

	@After
	public void close() {
		shop.closeScreens();
	}

	private static String text(Activity screen, int id) {
		return CatalogueFixture.text(screen.getWindow().getDecorView(), id);
	}

	private static File picture(File file) throws Exception {
		// The album picker needs a real image file, so an 8×8 PNG is written at the given path,
		// creating its folder first.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Taps the photo, runs its press animation to the end, then taps 从相册选择 on the sheet. */
	private static void openAlbum(Activity up) {
		up.findViewById(R.id.iV_add).performClick();
		Animation press = up.findViewById(R.id.iV_add).getAnimation();
		press.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		// Sampling the press animation now and again 1000 ms later takes it past its end, so its
		// end listener runs; idle then processes whatever that listener posted, which is the
		// sheet.
		press.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, new Transformation());
		CatalogueFixture.idle();
		// The sheet is the latest dialog shown, and its album entry starts the picker for a
		// result.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangce).performClick();
	}

	/** Hands the result a screen opened for a result finished with back to the one that opened it. */
	private static void answer(Activity from, Intent request, Activity screen) {
		// The code and intent passed back are whatever the finished screen set before it finished.
		shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void booksAPickupWithAnAlbumPhoto() throws Exception {
		shop.signIn();
		MainActivity main = shop.open(MainActivity.class, new Intent(shop.app, MainActivity.class));
		// R4 switches to the account tab, and its rl_upload shortcut is what starts
		// UploadActivity.
		main.findViewById(R.id.R4).performClick();
		CatalogueFixture.idle();
		main.findViewById(R.id.rl_upload).performClick();
		final UploadActivity up = shop.openStarted(main, UploadActivity.class);
		((EditText) up.findViewById(R.id.et_content)).setText("两箱旧纸板");

		// Written before the picker opens, so the picker's scan can find it.
		picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "box.png"));
		openAlbum(up);
		// The picker's request intent is kept so its result can be matched to it later.
		Intent request = shadowOf(up).peekNextStartedActivity();
		AddImgFragmentActivity01 album = shop.openStarted(up, AddImgFragmentActivity01.class);
		final GridView photos = (GridView) album.findViewById(R.id.gv_img_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return photos.getAdapter() != null && photos.getAdapter().getCount() == 1;
			}
		});
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		album.findViewById(R.id.tv_determine).performClick();
		answer(up, request, album);

		up.findViewById(R.id.ll_chooseaddress).performClick();
		request = shadowOf(up).peekNextStartedActivity();
		AddressActivity book = shop.openStarted(up, AddressActivity.class);
		final ListView rows = (ListView) book.findViewById(R.id.content_view);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
			}
		});
		// Tapping rl_redact in the single row sets the address book's result, which answer then
		// hands back.
		clickInRow(rows, 0, R.id.rl_redact);
		answer(up, request, book);
		assertEquals("北京市朝阳区示例路88号1单元101", text(up, R.id.tv_address));

		up.findViewById(R.id.ll_time).performClick();
		// Accepts the time dialog's preset value; the check below expects yyyy-MM-dd HH:mm with
		// seconds always 00.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CatalogueFixture.idle();
		String time = text(up, R.id.tV_time);
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00"));

		up.findViewById(R.id.tv_upload).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The progress dialog keeps 提交 from a second tap until the order has answered.
				assertTrue(up.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
				return up.isFinishing();
			}
		});
		assertEquals("预约订单提交成功，请耐心等候收货员上门取货。", toast());
		Map<String, Object> order = shop.list("recharge_byOrderType2_byKHID" + USER).get(0);
		assertEquals("0", order.get("status"));
		// The order stores exactly the time string the screen showed.
		assertEquals(time, order.get("updoordate"));
		assertEquals("北京市朝阳区示例路88号1单元101", order.get("address"));
		assertTrue(((String) order.get("img")).startsWith("upload/"));
	}

	@Test
	public void eachMissingPartIsNamedBeforeAnythingIsSent() throws Exception {
		shop.signIn();
		// Opened directly, with no extras, so the form starts empty.
		UploadActivity up = shop.open(UploadActivity.class, new Intent(shop.app, UploadActivity.class));
		up.findViewById(R.id.tv_upload).performClick();
		assertEquals("请输入内容", toast());
		((EditText) up.findViewById(R.id.et_content)).setText("旧衣物");
		up.findViewById(R.id.tv_upload).performClick();
		assertEquals("请添加照片", toast());

		openAlbum(up);
		Map<String, Object> photo = new HashMap<String, Object>();
		// Stands in for the picker by delivering a selectedList holding one imagePath entry, the
		// same shape the picker returns.
		photo.put("imagePath", picture(new File(up.getCacheDir(), "old.png")).getPath());
		ArrayList<Map<String, Object>> chosen = new ArrayList<Map<String, Object>>();
		chosen.add(photo);
		// getNextStartedActivity takes the intent the album tap started off the queue and uses it
		// as the request.
		shadowOf(up).receiveResult(shadowOf(up).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("selectedList", chosen));
		up.findViewById(R.id.tv_upload).performClick();
		assertEquals("请选择上门地址", toast());

		up.findViewById(R.id.ll_chooseaddress).performClick();
		// The address result carries the user's first stored address row in its item extra.
		Intent picked = new Intent().putExtra("item", (Serializable) shop.list("useraddr_byKHID" + USER).get(0));
		shadowOf(up).receiveResult(shadowOf(up).getNextStartedActivity(), Activity.RESULT_OK, picked);
		up.findViewById(R.id.tv_upload).performClick();
		assertEquals("请选择预约上门的时间", toast());
		// Two type-2 orders remain, so none of the refused taps booked anything.
		assertEquals(2, shop.list("recharge_byOrderType2_byKHID" + USER).size());
	}
}
