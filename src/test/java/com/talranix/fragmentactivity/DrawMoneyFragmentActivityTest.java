/*
 * Checks the withdrawal screen for a signed-in user. Before each test the fixture signs in, opens
 * DrawMoneyFragmentActivity and idles the main looper. page clicks a tab, idles again and finds
 * that tab's fragment by the tag a FragmentPagerAdapter gives it, so the form read is the page the
 * pager actually built. A valid form opens a confirmation dialog, found through WalletSteps; its
 * done button sends the request, whose effect is read back as the server user's balance.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.toast;
import static com.talranix.fragmentactivity.CatalogueFixture.waitForToast;
import static com.talranix.fragmentactivity.WalletSteps.message;
import static com.talranix.fragmentactivity.WalletSteps.serverUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talranix.guojiajia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Withdrawal as the account tab's balance row opens it, with the test user signed in. */
@RunWith(RobolectricTestRunner.class)
public class DrawMoneyFragmentActivityTest {
	private final CatalogueFixture f = new CatalogueFixture().pauseFrames();
	private DrawMoneyFragmentActivity screen;

	@Before
	public void open() throws Exception {
		f.signIn();
		screen = f.open(DrawMoneyFragmentActivity.class, new Intent(f.app, DrawMoneyFragmentActivity.class));
		CatalogueFixture.idle();
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	/** The form of the page the tab shows (0 bank card, 1 Alipay, 2 WeChat). */
	private View page(int tab, int position) {
		screen.findViewById(tab).performClick();
		CatalogueFixture.idle();
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". The
		// lookup is null, and getView then throws, if that page has not been created yet, which is
		// why idle runs first.
		return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ivp_content + ":" + position).getView();
	}

	private static void type(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private static String shown(View page, int id) {
		return ((EditText) page.findViewById(id)).getText().toString();
	}

	@Test
	public void wechatWithdrawalDeductsTheBalance() throws Exception {
		View form = page(R.id.tv_wechat, 2);
		// The WeChat form hides the bank-branch field and gives the number field a WeChat account
		// hint.
		assertEquals(View.GONE, form.findViewById(R.id.et_bank).getVisibility());
		assertEquals("请输入微信账号", ((EditText) form.findViewById(R.id.et_number)).getHint().toString());
		type(form, R.id.et_name, "测试用户");
		type(form, R.id.et_number, "wx13800000000");
		type(form, R.id.et_price, "20");
		form.findViewById(R.id.tv_confirm).performClick();
		Dialog confirm = WalletSteps.dialog();
		// The dialog repeats the account and shows the amount 20 with two decimals as ￥20.00.
		assertTrue(message(confirm).contains("微信账号：wx13800000000\n提现金额：￥20.00"));
		confirm.findViewById(R.id.tv_done).performClick();
		waitForToast("提现成功");
		// The server-side balance reads 180.00 after the 20.00 withdrawal.
		assertEquals("180.00", serverUser(f).get("balance"));
	}

	@Test
	public void bankCardFormChecksWhatIsTyped() throws Exception {
		View form = page(R.id.tv_bank_card, 0);
		// Fields are checked in order: the holder's name first, then the bank branch. Each click
		// reports only the first missing one.
		form.findViewById(R.id.tv_confirm).performClick();
		assertEquals("请输入持卡人姓名", toast());
		type(form, R.id.et_name, "测试用户");
		form.findViewById(R.id.tv_confirm).performClick();
		assertEquals("请输入所属银行分行", toast());
		type(form, R.id.et_bank, "城东支行");
		type(form, R.id.et_number, "62220202");
		// The number field groups digits in fours as they are typed, so 62220202 shows as 6222
		// 0202.
		assertEquals("6222 0202", shown(form, R.id.et_number));
		type(form, R.id.et_price, "20");
		form.findViewById(R.id.tv_confirm).performClick();
		// An 8-digit card number is refused even though every other field is filled.
		assertEquals("请输入正确的银行卡号", toast());
		type(form, R.id.et_number, "6222020200112233445");
		// 19 digits group as 4+4+4+4+3.
		assertEquals("6222 0202 0011 2233 445", shown(form, R.id.et_number));
		type(form, R.id.et_price, "300.456");
		// The amount field keeps at most two decimals and drops the third: 300.456 shows as
		// 300.45.
		assertEquals("300.45", shown(form, R.id.et_price));
		form.findViewById(R.id.tv_confirm).performClick();
		// 300.45 passes every format check and fails only because it exceeds the balance.
		assertEquals("账户余额不足本次提现", toast());
	}
}
