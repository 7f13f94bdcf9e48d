/*
 * Drives SettingActivity with the test user signed in, through the CatalogueFixture f, which opens
 * screens, posts to the stub server and waits for toasts. Each test opens a fresh screen with
 * open(), clicks its views, then checks the app's cached user from getUser_2 and, where something
 * is saved, the server's record through serverUser. Confirmation dialogs go through confirm. The
 * avatar flows go through chooseInSheet and feed answers back with receiveResult, in the roles of
 * the album picker, the camera and the cropper.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.field;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static com.talranix.fragmentactivity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.talranix.application.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talranix.guojiajia.R;
import com.talranix.picture.AddImgFragmentActivity01;
import com.talranix.utils.Resolve;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ShopServer;

/** Settings as the account tab opens it, with the test user signed in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * JUnit builds a new test instance for every test, so every test gets its own fixture.
	 */
	private final CatalogueFixture f = new CatalogueFixture();
	/**
	 * Set only by open() or chooseInSheet; shown() and the click steps need one of them to have
	 * run first.
	 */
	private SettingActivity screen;

	@Before
	public void signIn() throws Exception {
		// Runs before every test, so every screen opens signed in and getUser_2 holds the test
		// user's map.
		f.signIn();
	}

	private void open() {
		screen = f.open(SettingActivity.class, new Intent(f.app, SettingActivity.class));
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	private String shown(int id) {
		// Searches the whole window of the current screen, so views in any part of its layout are
		// found.
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The test user's record as the stand-in now holds it (the session poll's answer). */
	private Map<String, Object> serverUser() throws Exception {
		// Posts an empty form with the current user's token in the query and takes the first entry
		// of the reply's userinf list. It must be called while signed in, because the token is
		// read from getUser_2.
		return Resolve.getInstance().getList(f.post("CAPool/UpdClienter.aspx?token=" + f.app.getUser_2().get("token"),
				new HashMap<String, String>()), "userinf").get(0);
	}

	private void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is matched exactly before anything is clicked, so a change in the dialog's
		// wording fails here.
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button posted, so the caller's assertions see
		// its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens a fresh screen itself, so a caller must not call open() before it.
	 */
	private Intent chooseInSheet(int id) {
		open();
		screen.findViewById(R.id.rl_changehead).performClick();
		// The photo sheet is the latest dialog. Clicking one of its options makes the screen start
		// an activity for a result.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// The returned intent is the one receiveResult needs, so that the answer is routed back to
		// the request that made it.
		return shadowOf(screen).peekNextStartedActivityForResult().intent;
	}

	@Test
	public void showsMaskedNumberNicknameVersionAndEnlargesTheAvatar() {
		open();
		// The number 13800000000 keeps its first three and last four digits: 138, four stars, then
		// 0000.
		assertEquals("138****0000", shown(R.id.tv_phoneno));
		assertEquals("测试用户", shown(R.id.et_name));
		assertEquals("1.0", shown(R.id.tv_version));
		View big = screen.findViewById(R.id.rl_touxiang_fangda);
		// The enlarged avatar starts hidden; tapping the head shows it and tapping the panel hides
		// it again.
		assertEquals(View.GONE, big.getVisibility());
		screen.findViewById(R.id.iv_head).performClick();
		assertEquals(View.VISIBLE, big.getVisibility());
		big.performClick();
		assertEquals(View.GONE, big.getVisibility());
	}

	@Test
	public void savesTheNickname() throws Exception {
		open();
		type(screen, R.id.et_name, "小绿");
		screen.findViewById(R.id.ll_save).performClick();
		// Saving is asynchronous, so the toast is awaited before the local copy and the server
		// copy are compared.
		waitForToast("修改昵称成功~");
		assertEquals("小绿", f.app.getUser_2().get("nickname"));
		assertEquals("小绿", serverUser().get("nickname"));
	}

	@Test
	public void albumPictureIsCroppedAndUploadedAsTheNewAvatar() throws Exception {
		Intent pick = chooseInSheet(R.id.tv_in_the_to_xiangce);
		assertEquals(AddImgFragmentActivity01.class.getName(), pick.getComponent().getClassName());
		// The picker is asked for at most one image.
		assertEquals(1, pick.getIntExtra("maxImg", 0));
		// Builds the list the picker returns: one map with the image path and isCheck set to true.
		Map<String, Object> picture = new HashMap<String, Object>();
		picture.put("imagePath", new File(f.app.getFilesDir(), "photo.jpg").getPath());
		picture.put("isCheck", true);
		ArrayList<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
		selected.add(picture);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedList", selected));

		// After the picker's answer, the screen starts the crop action on that same path.
		Intent crop = shadowOf(screen).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture.get("imagePath"), crop.getData().getPath());
		// The cropper answers with a 320×320 bitmap in the data extra, which the screen then
		// uploads.
		Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitForToast("头像修改成功！");
		String avatar = String.valueOf(f.app.getUser_2().get("headimg"));
		// The saved avatar path starts with upload/, and the server's record must hold the same
		// value.
		assertTrue(avatar, avatar.startsWith("upload/"));
		assertEquals(avatar, serverUser().get("headimg"));
	}

	/** The system's media scanner, which turns the camera's file:// output into a shareable uri. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers any call with a file uri built from arg under EXTRA_STREAM. The method name and
		 * the extras are ignored.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The other provider methods do nothing: onCreate returns true, queries and inserts return
		 * null, and updates and deletes report zero rows.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void cameraPhotoGoesToTheCropper() throws Exception {
		// The camera path is exercised with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under the MediaStore authority, so calls made to that authority
		// reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		Intent camera = chooseInSheet(R.id.tv_in_the_to_xiangji);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a 64×64 JPEG at quality 90 to MyApplication.fileUri as the camera's output. The
		// camera answers with no data intent, so the screen must find the photo through that
		// static uri.
		FileOutputStream out = new FileOutputStream(MyApplication.fileUri);
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(screen).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(MyApplication.fileUri.getPath(), crop.getData().getPath());

		// Settings recreated while the camera ran gets the photo too.
		SettingActivity recreated = f.open(SettingActivity.class, new Intent(f.app, SettingActivity.class));
		// A second instance receiving the same answer also starts the crop. The path it uses comes
		// from the static MyApplication.fileUri.
		shadowOf(recreated).receiveResult(camera, Activity.RESULT_OK, null);
		// getNextStartedActivity takes the intent out of the queue, unlike the peek used above.
		assertEquals("com.android.camera.action.CROP", shadowOf(recreated).getNextStartedActivity().getAction());
	}

	@Test
	public void cacheSizeIsShownAndCleared() throws Exception {
		// The image loader is process-wide and may hold an earlier test's application: start it
		// anew for this one, as a new process does.
		ImageLoader.getInstance().destroy();
		// Runs onCreate again, so the image loader is set up against this test's application.
		f.app.onCreate();
		final String picture = f.app.getString(R.string.ip) + "img/ad/1.png";
		// Loads the picture synchronously on a worker thread and joins it, so the file is in the
		// disk cache before the screen measures the cache.
		Thread load = new Thread(() -> ImageLoader.getInstance().loadImageSync(picture, MyApplication.options));
		load.start();
		load.join();
		final File folder = new File(f.app.getCacheDir(), "cache");
		// The cached file must sit in cacheDir/cache, the folder that clearing has to empty.
		assertEquals(folder, ImageLoader.getInstance().getDiskCache().get(picture).getParentFile());
		open();
		// The size is computed asynchronously, so the test waits for a label that is neither empty
		// nor 0 B.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !"".equals(shown(R.id.tv_cache)) && !"0 B".equals(shown(R.id.tv_cache));
			}
		});
		screen.findViewById(R.id.rl_clearcache).performClick();
		// The expected message is built from the label now shown, so confirm's exact match follows
		// whatever size was measured.
		confirm("是否清除 " + shown(R.id.tv_cache) + " 缓存？");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Done when the label reads 0 B and the clear row is clickable.
				return "0 B".equals(shown(R.id.tv_cache)) && screen.findViewById(R.id.rl_clearcache).isClickable();
			}
		});
		String[] left = folder.list();
		// File.list returns null once the folder is gone, so either a missing folder or an empty
		// one passes.
		assertTrue(left == null || left.length == 0);
	}

	@Test
	public void checkUpdateTellsTheVersionIsCurrent() throws Exception {
		open();
		screen.findViewById(R.id.rl_update).performClick();
		waitForToast("当前已是最新版本");
	}

	@Test
	public void aboutUsShowsVersionAndTheAboutUsPage() throws Exception {
		open();
		screen.findViewById(R.id.rl_aboutus).performClick();
		// openStarted returns the AboutusActivity that the tap started.
		final AboutusActivity about = f.openStarted(screen, AboutusActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The page text loads asynchronously, so only its opening words are matched.
				return text(about.getWindow().getDecorView(), R.id.tv_content).startsWith("关于我们\n本店是一家社区生鲜与回收服务平台");
			}
		});
		assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.tv_version));
	}

	@Test
	public void changePasswordWithTheSmsCodeThenSignInAgain() throws Exception {
		open();
		screen.findViewById(R.id.rl_changepsw).performClick();
		ChangepswActivity change = f.openStarted(screen, ChangepswActivity.class);
		// Asks the server to send an SMS code to the user's number.
		change.findViewById(R.id.tV_getcode).performClick();
		waitForToast("验证码已发送，请注意查收短信");
		// 12345 is a wrong code: the server refuses it, and the user stays signed in with the same
		// mobile number.
		type(change, R.id.et_captcha, "12345");
		type(change, R.id.et_newpsw, "654321");
		type(change, R.id.et_surepsw, "654321");
		change.findViewById(R.id.ll_sure).performClick();
		waitForToast("验证码错误");
		assertEquals("13800000000", f.app.getUser_2().get("mobile"));

		// Reads the code the server on port 18383 last sent to the number.
		String code = ShopServer.start(18383).lastSmsCode("13800000000");
		// The screen's vCode field must differ from the sent code, so the success below cannot
		// come from a comparison with that field.
		assertNotEquals(code, field(change, "vCode"));
		type(change, R.id.et_captcha, code);
		change.findViewById(R.id.ll_sure).performClick();
		waitForToast("修改密码成功，请重新登录~");
		// After a password change the user is signed out and sent to MainActivity.
		assertNull(f.app.getUser_2());
		assertEquals(MainActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
		Map<String, String> form = new HashMap<String, String>();
		// Signing in with the new password 654321 must return code 200, which shows the server
		// stored it.
		form.put("data", "{\"uid\":\"13800000000\",\"pwd\":\"654321\"}");
		assertEquals("200", Resolve.getInstance().getList(f.post("CAPool/ClientLogin.aspx", form), "result").get(0).get("code"));
	}

	@Test
	public void logoutClearsTheUserAndGoesHome() {
		open();
		screen.findViewById(R.id.tv_exit).performClick();
		// Confirming the logout dialog clears the cached user and opens MainActivity.
		confirm("确定要退出当前账号？");
		assertNull(f.app.getUser_2());
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
