/*
 * Follows commenting on a done order's goods with a fixture that is created signed in before each
 * test and closed after it. details finds the test user's seed order with the asked status and
 * opens OrderdetailActivity with it, as the order list would. commentFirstGood clicks through to
 * the goods list, then to the first good's comment screen, and types the text. publish clicks
 * publish, waits for the screen to finish and reads the comments stored for that good, expecting
 * exactly one.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.talranix.guojiajia.R;
import com.talranix.picture.AddImgFragmentActivity01;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Commenting the goods of a done order: order details → the order's goods → one comment, with or without a photo. */
@RunWith(RobolectricTestRunner.class)
public class GoodsdiscussActivityTest {
	private CatalogueFixture shop;

	@Before
	public void setUp() throws Exception {
		shop = new CatalogueFixture().pauseFrames().signIn();
	}

	@After
	public void tearDown() {
		shop.closeScreens();
	}

	/** The order details of the test user's seed order in the given status, opened as the order list does. */
	private OrderdetailActivity details(String status) throws Exception {
		// The list key is built from USER. The first order whose status matches is used, so the
		// seed data needs an order for each status the tests ask for.
		for (Map<String, Object> order : shop.list("recharge_byKHID" + CatalogueFixture.USER + "_byPayWay0")) {
			if (status.equals(order.get("status"))) {
				Intent intent = new Intent(shop.app, OrderdetailActivity.class);
				intent.putExtra("spendingType", 0);
				// putExtra needs a Serializable here; the cast fails at run time if the returned
				// map is not one.
				intent.putExtra("item", (Serializable) order);
				return shop.open(OrderdetailActivity.class, intent);
			}
		}
		// No matching order fails the test here rather than with a null later.
		throw new AssertionError("no order in status " + status);
	}

	/** From the done order's details to the comment screen of its first good (赣南脐橙). */
	private ImmediatediscussActivity commentFirstGood() throws Exception {
		// Status "50" is the done order; onlyADoneOrderOffersCommenting shows that "40" gets no
		// comment entry.
		OrderdetailActivity detail = details("50");
		detail.findViewById(R.id.textView1).performClick();
		GoodsdiscussActivity goods = shop.openStarted(detail, GoodsdiscussActivity.class);
		final ListView list = (ListView) goods.findViewById(R.id.lv_content_view);
		// The goods list gets its adapter asynchronously, so the test waits for it before counting
		// rows.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertEquals(2, list.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row, whose comment button carries the
		// adapter's click listener.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("赣南脐橙", text(row, R.id.tv_name));
		assertEquals("1份", text(row, R.id.tv_amount));
		row.findViewById(R.id.tv_comment).performClick();
		ImmediatediscussActivity comment = shop.openStarted(goods, ImmediatediscussActivity.class);
		((EditText) comment.findViewById(R.id.et_content)).setText("很新鲜，很甜");
		return comment;
	}

	/** Publishes and waits for the screen to close; then the stand-in's comments on 赣南脐橙 (id 3). */
	private Map<String, Object> publish(final ImmediatediscussActivity comment) throws Exception {
		comment.findViewById(R.id.ll_publish).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comment.isFinishing();
			}
		});
		assertEquals("商品评论成功", toast());
		// "cgms_byAppID3" is the comment list for good id 3, 赣南脐橙, and should hold only the
		// comment just published.
		ArrayList<Map<String, Object>> comments = shop.list("cgms_byAppID3");
		assertEquals(1, comments.size());
		assertEquals("很新鲜，很甜", comments.get(0).get("content"));
		return comments.get(0);
	}

	@Test
	public void onlyADoneOrderOffersCommenting() throws Exception {
		// textView1 on the details screen is the comment entry: hidden for status 40, shown for
		// 50.
		assertEquals(View.GONE, details("40").findViewById(R.id.textView1).getVisibility());
		assertEquals(View.VISIBLE, details("50").findViewById(R.id.textView1).getVisibility());
	}

	@Test
	public void aCommentWithoutPhotoShowsAmongTheGoodsComments() throws Exception {
		// A comment without a photo is stored with an empty "img".
		assertEquals("", publish(commentFirstGood()).get("img"));
	}

	@Test
	public void aCommentWithOnePhotoUploadsIt() throws Exception {
		ImmediatediscussActivity comment = commentFirstGood();
		comment.findViewById(R.id.iV_add).performClick();
		// The press animation ends as its frames are drawn: its first frame, then one past its end.
		Animation press = comment.findViewById(R.id.iV_add).getAnimation();
		press.getTransformation(0, new Transformation());
		press.getTransformation(press.computeDurationHint() + 1, new Transformation());
		// The picker dialog is read only after the press animation has ended.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangce).performClick();
		// The album request is only checked by class here; its result is supplied directly below
		// instead of running the album.
		Intent album = shadowOf(comment).getNextStartedActivity();
		assertEquals(AddImgFragmentActivity01.class.getName(), album.getComponent().getClassName());

		// A real PNG is written to the cache directory, so the upload has a file to send.
		File photo = new File(shop.app.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ArrayList<Map<String, Object>> picked = new ArrayList<Map<String, Object>>();
		Map<String, Object> one = new HashMap<String, Object>();
		one.put("imagePath", photo.getPath());
		picked.add(one);
		// The result carries "selectedList", a list of maps each holding an "imagePath".
		shadowOf(comment).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("selectedList", picked));

		String img = (String) publish(comment).get("img");
		// The uploaded photo is stored as a server path beginning with "upload/".
		assertTrue(img.startsWith("upload/"));

		// The good's comments show the photo, which the image loader fetches from the server.
		CommentActivity comments = shop.open(CommentActivity.class, new Intent(shop.app, CommentActivity.class).putExtra("id", "3"));
		final ListView list = (ListView) comments.findViewById(R.id.content_view);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		final ImageView shown = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.iv_photo);
		// Waits until the waitnet placeholder has been replaced, then checks that the image is not
		// the error drawable.
		waitUntil(() -> shadowOf(shown.getDrawable()).getCreatedFromResId() != R.drawable.waitnet);
		assertNotEquals(R.drawable.errorimg, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anEmptyCommentIsRefused() throws Exception {
		ImmediatediscussActivity comment = commentFirstGood();
		((EditText) comment.findViewById(R.id.et_content)).setText("");
		comment.findViewById(R.id.ll_publish).performClick();
		assertEquals("请输入评论内容", toast());
		assertFalse(comment.isFinishing());
		// A refused comment stores nothing for the good.
		assertEquals(0, shop.list("cgms_byAppID3").size());
	}
}
