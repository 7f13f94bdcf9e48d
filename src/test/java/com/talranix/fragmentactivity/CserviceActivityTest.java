/*
 * Drives the customer-service screen under Robolectric through a CatalogueFixture made with
 * pauseFrames, following each activity a click starts with openStarted. The message helper signs
 * in, opens the message screen from the first right-hand row and types the content. send then
 * publishes, waits for the screen to finish and checks the single entry HostSupport.held returns
 * under "comments". closeScreens runs after every test, so screens from one test are not left open
 * in the next.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.USER;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.host.HostSupport.held;
import static com.talranix.host.HostSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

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
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Customer service from the home menu: the service number, the return rules, an online message. */
@RunWith(RobolectricTestRunner.class)
public class CserviceActivityTest {
	/**
	 * JUnit 4 builds a new test instance for each test method, so each test gets its own fixture.
	 */
	private final CatalogueFixture shop = new CatalogueFixture().pauseFrames();

	@After
	public void close() {
		shop.closeScreens();
	}

	private CserviceActivity open() {
		// No sign-in happens here, so the first test sees the signed-out behaviour of the message
		// row.
		return shop.open(CserviceActivity.class, new Intent(shop.app, CserviceActivity.class));
	}

	/** Opens the message screen from customer service, types the text (may be empty). */
	private OnlinefunActivity message(String content) throws Exception {
		// Sign-in must come before the click: signed out, the same row shows a login toast and
		// starts LoginActivity instead, as the first test checks.
		shop.signIn();
		CserviceActivity service = open();
		service.findViewById(R.id.ll_right1).performClick();
		// openStarted takes the activity that the click asked to start, so it has to come after
		// the click.
		OnlinefunActivity screen = shop.openStarted(service, OnlinefunActivity.class);
		((EditText) screen.findViewById(R.id.et_content)).setText(content);
		return screen;
	}

	/** Sends and waits for the screen to close; returns the stand-in's one stored message. */
	private Map<String, String> send(final OnlinefunActivity screen) throws Exception {
		screen.findViewById(R.id.ll_publish).performClick();
		// Publishing finishes only after the reply arrives, so the check waits for isFinishing
		// rather than asserting right after the click.
		waitUntil("the reply", () -> screen.isFinishing());
		assertEquals("您的吐槽能量已发送", toast());
		List<Map<String, String>> stored = held("comments");
		// Exactly one stored entry is expected, so a refused empty send that still stored
		// something would fail here.
		assertEquals(1, stored.size());
		// The stored owner must be the fixture's USER, which ties the message to the signed-in
		// account.
		assertEquals(USER, stored.get(0).get("owner"));
		return stored.get(0);
	}

	@Test
	public void dialsTheServiceNumberAndShowsTheReturnRules() throws Exception {
		CserviceActivity service = open();
		// The call row only opens an alert dialog; the dialog's call button is what starts the
		// dial intent.
		service.findViewById(R.id.ll_call).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_call).performClick();
		Intent dial = shadowOf(service).getNextStartedActivity();
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000123456", dial.getDataString());

		service.findViewById(R.id.ll_right2).performClick();
		final ReturngoodsActivity rules = shop.openStarted(service, ReturngoodsActivity.class);
		// The rules text arrives later, so the test waits until the content begins with the rules
		// heading.
		waitUntil("the rules", () -> text(rules.getWindow().getDecorView(), R.id.tv_content).startsWith("退换货说明"));

		// This test never signs in, so the message row answers with a login toast and starts
		// LoginActivity.
		service.findViewById(R.id.ll_right1).performClick();
		assertEquals("请登录...", toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendsAMessageButRefusesAnEmptyOne() throws Exception {
		OnlinefunActivity screen = message("");
		screen.findViewById(R.id.ll_publish).performClick();
		assertEquals("请输入吐槽内容", toast());
		// The refused send stores nothing and leaves the screen open, so the same screen is reused
		// for the second attempt.
		assertTrue(((List<?>) held("comments")).isEmpty());

		((EditText) screen.findViewById(R.id.et_content)).setText("配送很快，希望多上些时令水果");
		Map<String, String> stored = send(screen);
		assertEquals("配送很快，希望多上些时令水果", stored.get("content"));
		// Without a photo, the stored lockid is the empty string.
		assertEquals("", stored.get("lockid"));
	}

	@Test
	public void sendsAMessageWithAnAlbumPhoto() throws Exception {
		OnlinefunActivity screen = message("包装破损的照片");
		// An 8 by 8 PNG is written into the public pictures directory, so the album screen has
		// exactly one image to list.
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "box.png");
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		screen.findViewById(R.id.iV_add).performClick();
		// Advancing the main looper by 300 ms lets the add-photo click run its delayed work before
		// the picker dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangce).performClick();
		// peek leaves the request queued so openStarted can still take it; the same intent is
		// reused below for receiveResult.
		Intent request = shadowOf(screen).peekNextStartedActivity();
		AddImgFragmentActivity01 album = shop.openStarted(screen, AddImgFragmentActivity01.class);
		final GridView photos = (GridView) album.findViewById(R.id.gv_img_list);
		// The album fills its grid asynchronously; a count of one means only the PNG written above
		// was found.
		waitUntil("the album", () -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		album.findViewById(R.id.tv_determine).performClick();
		// Hands the album's result code and intent back to the message screen, as the system does
		// when the album finishes.
		shadowOf(screen).receiveResult(request, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		// The picked file's path is kept as the add button's tag.
		assertEquals(photo.getPath(), screen.findViewById(R.id.iV_add).getTag());

		Map<String, String> stored = send(screen);
		assertEquals("包装破损的照片", stored.get("content"));
		Map<String, String> files = held("lockFiles");
		// The stored lockid is the key into the held "lockFiles" map, whose value for an uploaded
		// photo starts with "upload/".
		assertTrue(files.get(stored.get("lockid")).startsWith("upload/"));
	}
}
