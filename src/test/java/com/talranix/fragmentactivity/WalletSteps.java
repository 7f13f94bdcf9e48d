package com.talranix.fragmentactivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.talranix.guojiajia.R;
import com.talranix.utils.Resolve;

import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Steps the wallet tests share: the stand-in's record of the user, screens started, dialogs shown. */
final class WalletSteps {
	private WalletSteps() {
	}

	/** The test user's record as the stand-in now holds it (the session poll's answer). */
	static Map<String, Object> serverUser(CatalogueFixture f) throws Exception {
		// The token goes in the query string; the form stays empty.
		return Resolve.getInstance().getList(f.post("CAPool/UpdClienter.aspx?token=" + f.app.getUser_2().get("token"),
				new HashMap<String, String>()), "userinf").get(0);
	}

	/** Waits until the screen starts another one, after a reply from the stand-in. */
	static Intent started(final Activity from) throws Exception {
		CatalogueFixture.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		// Taken, not peeked, so a later call waits for a new screen instead of returning this one
		// again.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Waits for a dialog other than a progress one to show; returns it. */
	static Dialog dialog() throws Exception {
		CatalogueFixture.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the app's plain dialog (layout dialog). */
	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
	}
}
