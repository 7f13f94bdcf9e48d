/*
 * Drives ShakeActivity on a device that reports a Robolectric accelerometer. Each shake sends two
 * strong samples to the registered listeners, then waits for a new dialog whose class tells what
 * the draw gave. While a result dialog is showing the screen listens to no sensor. Shake again
 * makes it listen once more, and the count of draws left in tv_no falls from 3.
 */
package com.talranix.fragmentactivity;

import static com.talranix.fragmentactivity.CatalogueFixture.text;
import static com.talranix.fragmentactivity.CatalogueFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.talranix.dialog.YaoYiYaoDialog;
import com.talranix.dialog.YaoYiYaoDialog1;
import com.talranix.dialog.YaoYiYaoDialog2;
import com.talranix.guojiajia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The shake lottery as the account tab's shortcut opens it, on a phone with an accelerometer. */
@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {
	private final CatalogueFixture f = new CatalogueFixture().pauseFrames();
	/**
	 * Added to the sensor manager before the screen opens, so the screen finds an accelerometer to
	 * listen to.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ShadowSensorManager sensors;
	private TextView left;

	@Before
	public void open() throws Exception {
		f.signIn();
		sensors = shadowOf((SensorManager) f.app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		ShakeActivity screen = f.open(ShakeActivity.class, new Intent(f.app, ShakeActivity.class));
		left = (TextView) screen.findViewById(R.id.tv_no);
		// The count of draws left loads asynchronously; every test starts from 3.
		waitUntil(() -> "3".equals(left.getText().toString()));
	}

	@After
	public void closeScreens() {
		f.closeScreens();
	}

	/**
	 * Shakes the phone (one shake gives several samples above the threshold); returns the result
	 * dialog the draw brings, after checking its kind.
	 */
	private Dialog shake(Class<? extends Dialog> kind) throws Exception {
		// Remembers the latest dialog, so a new one can be recognised by identity.
		final Dialog before = ShadowDialog.getLatestDialog();
		// Two samples of opposite sign on y, 25 and −24, with gravity 9.8 on z, form one shake.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {2f, 25f, 9.8f}).setTimestamp(System.nanoTime()).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {3f, -24f, 9.8f}).setTimestamp(System.nanoTime()).build());
		waitUntil(() -> ShadowDialog.getLatestDialog() != before);
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals(kind, result.getClass());
		// No listeners remain: the screen stops listening while the result dialog is shown.
		assertTrue(sensors.getListeners().isEmpty());
		return result;
	}

	/** "Shake again": closes the dialog and listens to the accelerometer again. */
	private void again(Dialog result) {
		result.findViewById(R.id.ll_shake).performClick();
		assertFalse(sensors.getListeners().isEmpty());
	}

	@Test
	public void shakesDrawOnTheServerUntilNoneAreLeft() throws Exception {
		// The stand-in's seeded draws: a coupon, then two blanks, then none left.
		Dialog prize = shake(YaoYiYaoDialog1.class);
		assertEquals("满20减3元优惠券", text(prize.getWindow().getDecorView(), R.id.tv_price));
		again(prize);
		assertEquals("2", left.getText().toString());
		again(shake(YaoYiYaoDialog.class));
		again(shake(YaoYiYaoDialog.class));
		assertEquals("0", left.getText().toString());
		shake(YaoYiYaoDialog2.class);
		// Looks up the user's coupon list, keyed by USER, for the coupon won.
		f.row("cpon_byCtrSid" + CatalogueFixture.USER, "满20减3元优惠券");
	}
}
