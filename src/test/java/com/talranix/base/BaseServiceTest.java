/*
 * Checks that notifyCation on NoticeService posts notifications whose content PendingIntents each
 * keep the extras of their own intent, and that the PendingIntent is immutable.
 */
package com.talranix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talranix.fragmentactivity.MainActivity;
import com.talranix.service.NoticeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notification every service posts through notifyCation. */
@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {

	@Test
	public void eachNotificationOpensWithItsOwnExtras() {
		NoticeService service = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1).get();
		// Both intents name the same component and differ only in extras and notification id.
		// PendingIntents that match by filterEquals with the same request code share one set of
		// extras, so the test would catch them merging.
		service.notifyCation(new Intent(service, MainActivity.class).putExtra("order", "A"), "果蔬", "订单A", 1);
		service.notifyCation(new Intent(service, MainActivity.class).putExtra("order", "B"), "果蔬", "订单B", 2);
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent first = shadowOf(manager).getNotification(1).contentIntent;
		PendingIntent second = shadowOf(manager).getNotification(2).contentIntent;
		assertEquals("A", shadowOf(first).getSavedIntent().getStringExtra("order"));
		assertEquals("B", shadowOf(second).getSavedIntent().getStringExtra("order"));
		assertTrue(shadowOf(second).isImmutable());
	}
}
