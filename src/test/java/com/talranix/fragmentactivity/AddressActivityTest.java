/*
 * Signs in before each test and exercises AddressActivity and its add and edit forms against the
 * fixture's stored list under LIST. It covers the default marker and switching it, deletion behind
 * a confirm dialog, adding and editing through NewaddressActivity and ChangeaddressActivity,
 * picker mode returning an address, and form validation. Helpers post to the server endpoints
 * directly, to create a second address or to read the default back. The open helper sets the list
 * field that rowsShown, row and marker use.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.clickInRow;
import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static com.talranix.fragmentactivity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talranix.guojiajia.R;
import com.talranix.utils.Resolve;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** My addresses, from the account tab and as an order's address picker. */
@RunWith(RobolectricTestRunner.class)
public class AddressActivityTest {
	/**
	 * Key of the signed-in user's stored address list: the prefix followed by USER.
	 */
	private static final String LIST = "useraddr_byKHID" + CatalogueFixture.USER;
	private final CatalogueFixture f = new CatalogueFixture();
	private ListView list;

	@Before
	public void signIn() throws Exception {
		f.signIn();
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	private AddressActivity open(boolean picking) throws Exception {
		Intent intent = new Intent(f.app, AddressActivity.class);
		if (picking) {
			// Any intent carrying "isSelected" true opens the screen in picker mode.
			intent.putExtra("isSelected", true);
		}
		AddressActivity screen = f.open(AddressActivity.class, intent);
		list = (ListView) screen.findViewById(R.id.content_view);
		// Returns only once the screen shows as many rows as the stored list holds.
		rowsShown(f.list(LIST).size());
		return screen;
	}

	private void rowsShown(final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for an exact count, so it also catches a list that has rows appended or
				// removed.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private int marker(int position) {
		// Compares which drawable resource built the marker, so tests can check it against
		// R.drawable ids.
		return shadowOf(((ImageView) row(position).findViewById(R.id.iv_selected)).getDrawable()).getCreatedFromResId();
	}

	private String secondAddress() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("cmd", "adit");
		form.put("rid", "0");
		form.put("field_1", "上海市浦东新区示例路1号");
		form.put("field_5", CatalogueFixture.USER);
		form.put("field_13", "李四");
		form.put("field_14", "13900000000");
		// Posted straight to the address endpoint, without any screen; the sid of the first "inf"
		// entry in the reply is returned.
		return String.valueOf(Resolve.getInstance().getList(f.post("CAPool/UpdUAddress.aspx", form), "inf").get(0).get("sid"));
	}

	private String serverDefault() throws Exception {
		// Reads the user record through the endpoint with the session token, and returns the
		// addrsid held on the server.
		return String.valueOf(Resolve.getInstance().getList(f.post("CAPool/UpdClienter.aspx?token=" + f.app.getUser_2().get("token"),
				new HashMap<String, String>()), "userinf").get(0).get("addrsid"));
	}

	@Test
	public void defaultIsMarkedAndAnotherCanBecomeTheDefault() throws Exception {
		// Created before opening, so the list shows two rows with the existing default first.
		final String second = secondAddress();
		open(false);
		assertEquals("张三", text(row(0), R.id.tv_name));
		assertEquals("北京市朝阳区示例路88号1单元101", text(row(0), R.id.tv_address));
		assertEquals(R.drawable.select_state_true, marker(0));
		// INVISIBLE rather than GONE: the default row keeps the delete icon's space but cannot be
		// tapped to delete.
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.iv_delete).getVisibility());
		assertEquals(R.drawable.select_state_false, marker(1));

		clickInRow(list, 1, R.id.iv_selected);
		// Waits until the app's user map carries the new addrsid, and then checks the markers and
		// the server's value.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return second.equals(f.app.getUser_2().get("addrsid"));
			}
		});
		assertEquals(R.drawable.select_state_true, marker(1));
		assertEquals(R.drawable.select_state_false, marker(0));
		assertEquals(second, serverDefault());
	}

	@Test
	public void anAddressIsDeletedAfterConfirmingButNotTheDefault() throws Exception {
		secondAddress();
		open(false);
		clickInRow(list, 0, R.id.iv_delete);
		// Tapping delete on the default shows only a toast, with no confirm dialog.
		assertEquals("默认地址不可删除哟", toast());

		clickInRow(list, 1, R.id.iv_delete);
		// tv_call is the dialog's confirm button; the list then shrinks to one row.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
		rowsShown(1);
		assertEquals("张三", text(row(0), R.id.tv_name));
		// The stored list loses the address too, not just the screen.
		assertEquals(1, f.list(LIST).size());
	}

	@Test
	public void addedAddressAppearsInTheList() throws Exception {
		AddressActivity screen = open(false);
		screen.findViewById(R.id.iv_add_address).performClick();
		// Peeked rather than consumed, so the same intent can be handed back through receiveResult
		// below.
		Intent toNew = shadowOf(screen).peekNextStartedActivityForResult().intent;
		NewaddressActivity add = f.openStarted(screen, NewaddressActivity.class);
		type(add, R.id.et_name, "王五");
		type(add, R.id.et_phoneno, "13700000000");
		type(add, R.id.et_address, "广州市天河区示例路2号");
		add.findViewById(R.id.ll_save).performClick();
		waitForToast("地址添加成功");
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// Delivering RESULT_OK makes the list reload, and the new address appears after the
		// existing one, at row 1.
		shadowOf(screen).receiveResult(toNew, Activity.RESULT_OK, null);
		rowsShown(2);
		assertEquals("王五", text(row(1), R.id.tv_name));
		assertEquals("13700000000", text(row(1), R.id.tv_tel));
	}

	@Test
	public void editedAddressReplacesItsRow() throws Exception {
		AddressActivity screen = open(false);
		clickInRow(list, 0, R.id.rl_redact);
		Intent toChange = shadowOf(screen).peekNextStartedActivityForResult().intent;
		ChangeaddressActivity change = f.openStarted(screen, ChangeaddressActivity.class);
		assertEquals("张三", text(change.getWindow().getDecorView(), R.id.et_name));
		type(change, R.id.et_address, "北京市海淀区新地址9号");
		change.findViewById(R.id.ll_save).performClick();
		waitForToast("地址修改成功");

		// Forwards the form's actual result code and intent, so the list updates from what the
		// form returned.
		shadowOf(screen).receiveResult(toChange, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		// No wait: the row already shows the new address when receiveResult returns.
		assertEquals("北京市海淀区新地址9号", text(row(0), R.id.tv_address));
		assertEquals("北京市海淀区新地址9号", f.list(LIST).get(0).get("address"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pickedAddressGoesBackToTheOrder() throws Exception {
		AddressActivity screen = open(true);
		// Picker mode hides both the selection marker and the delete icon.
		assertEquals(View.GONE, row(0).findViewById(R.id.iv_selected).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.iv_delete).getVisibility());
		clickInRow(list, 0, R.id.rl_redact);
		// In picker mode, tapping the row's edit area finishes the screen with RESULT_OK and the
		// address map under "item".
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Map<String, Object> item = (Map<String, Object>) shadowOf(screen).getResultIntent().getSerializableExtra("item");
		assertEquals("张三", item.get("contact"));
	}

	@Test
	public void addressFormsRefuseMissingFieldsAndUnchangedEdits() throws Exception {
		NewaddressActivity add = f.open(NewaddressActivity.class, new Intent(f.app, NewaddressActivity.class));
		add.findViewById(R.id.ll_save).performClick();
		assertEquals("请输入收货人姓名", toast());
		type(add, R.id.et_name, "王五");
		add.findViewById(R.id.ll_save).performClick();
		assertEquals("请输入手机号码", toast());
		// Seven digits passes the missing-phone check but fails the length check.
		type(add, R.id.et_phoneno, "1370000");
		add.findViewById(R.id.ll_save).performClick();
		assertEquals("请输入11位的手机号码", toast());
		type(add, R.id.et_phoneno, "13700000000");
		add.findViewById(R.id.ll_save).performClick();
		assertEquals("请输入收货人详细地址", toast());
		// The form stays open after every refusal.
		assertFalse(add.isFinishing());

		ArrayList<Map<String, Object>> rows = f.list(LIST);
		// The edit form starts from the first stored address.
		ChangeaddressActivity change = f.openWithItem(ChangeaddressActivity.class, rows.get(0));
		type(change, R.id.et_name, "");
		change.findViewById(R.id.ll_save).performClick();
		assertEquals("请输入收货人姓名", toast());
		type(change, R.id.et_name, "张三");
		change.findViewById(R.id.ll_save).performClick();
		// Putting back the original name leaves nothing changed, so the save is refused and the
		// form stays open.
		assertEquals("没啥变化～", toast());
		assertFalse(change.isFinishing());
	}
}
