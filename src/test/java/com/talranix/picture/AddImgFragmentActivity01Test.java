/*
 * Tests the album picker AddImgFragmentActivity01 with maxImg 1 and an empty selectedList. It is
 * opened through HostSupport, so closeAll destroys it after each test. Setup writes two pictures
 * and one text file with set modification times into a Shop folder under Pictures, then waits
 * until the grid has an adapter. The tests then tap grid items and read the tv_count label, the
 * toasts and the result intent.
 */
package com.talranix.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.talranix.guojiajia.R;
import com.talranix.host.HostSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

/** The album picker as SettingActivity opens it: pictures found in the Pictures folder, maxImg 1. */
@RunWith(RobolectricTestRunner.class)
public class AddImgFragmentActivity01Test {
	private File newer;
	private AddImgFragmentActivity01 activity;
	private GridView grid;

	@Before
	public void seedPicturesAndOpen() throws Exception {
		// Pauses frames as HostSupport.begin does, but without starting the server.
		ShadowChoreographer.setPaused(true);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shop");
		dir.mkdirs();
		// Times of 1000000, 2000000 and 3000000 ms make b.png newer than a.jpg; notes.txt is the
		// newest file but not a picture, and the grid leaves it out.
		write(new File(dir, "a.jpg"), 1000000L);
		newer = write(new File(dir, "b.png"), 2000000L);
		write(new File(dir, "notes.txt"), 3000000L);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddImgFragmentActivity01.class);
		intent.putExtra("selectedList", new ArrayList<Map<String, Object>>());
		intent.putExtra("maxImg", 1);
		activity = HostSupport.open(AddImgFragmentActivity01.class, intent);
		grid = (GridView) activity.findViewById(R.id.gv_img_list);
		HostSupport.waitUntil("the picture list", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null;
			}
		});
	}

	@After
	public void close() {
		HostSupport.closeAll();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void picksAPictureAndReturnsItsPath() {
		assertEquals("only the two pictures are listed", 2, grid.getAdapter().getCount());
		// Position 0 holds b.png, the newer of the two pictures.
		tap(0);
		assertEquals("已选 1/1", text(R.id.tv_count));
		activity.findViewById(R.id.tv_determine).performClick();

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		ArrayList<Map<String, Object>> selected = (ArrayList<Map<String, Object>>) shadow.getResultIntent()
				.getSerializableExtra("selectedList");
		assertEquals(1, selected.size());
		assertEquals("newest first", newer.getAbsolutePath(), selected.get(0).get("imagePath"));
	}

	@Test
	public void needsOnePictureAndRefusesMoreThanMaxImg() {
		activity.findViewById(R.id.tv_determine).performClick();
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// tap(1) ticks a.jpg, so tap(0) would make a second picture and is refused under maxImg 1.
		tap(1);
		tap(0);
		assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("已选 1/1", text(R.id.tv_count));
		tap(1);
		assertEquals("a ticked picture is unticked again", "已选 0/1", text(R.id.tv_count));
	}

	private void tap(int position) {
		// Builds the item view fresh from the adapter and passes the position as both position and
		// id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static File write(File f, long modified) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		// Three bytes are enough: the contents are not a valid image, yet the file is still
		// listed, as the count of two shows.
		out.write(new byte[]{1, 2, 3});
		out.close();
		f.setLastModified(modified);
		return f;
	}
}
