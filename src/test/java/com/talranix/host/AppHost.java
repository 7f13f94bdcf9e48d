package com.talranix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.fragmentactivity.StartFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.ShopServer;

/**
 * The app's start, the way its host runs it (not a test; surefire's default includes skip this
 * name): starts the backend stand-in, launches StartFragmentActivity, follows the screens the app
 * opens until it stops opening new ones, then writes a PNG of the screen the user lands on and
 * prints its visible texts.
 *
 * mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dhost.guideSeen=true to start as a later run, past the first-run guide)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

	@Test
	public void start() throws Exception {
		Application app = HostSupport.begin();
		System.out.println("Backend stand-in: " + ShopServer.start(ShopServer.DEFAULT_PORT).baseUrl());
		// False unless the system property is exactly "true", so the first-run guide shows by
		// default.
		if (Boolean.getBoolean("host.guideSeen")) {
			// commit() writes synchronously, so the flag is stored before the splash reads it.
			app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		}

		Activity screen = Robolectric.buildActivity(StartFragmentActivity.class).setup().get();
		System.out.println("Launched " + screen.getClass().getName());
		Intent next;
		// The splash always hands over (after its update check); other screens get 5 s to.
		while ((next = nextScreen(app, screen instanceof StartFragmentActivity ? 60000 : 5000)) != null) {
			// Only explicit intents reach here (nextScreen skips those without a component).
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
			System.out.println("Opened " + type.getName());
		}
		// Let the screen's data and pictures arrive.
		nextScreen(app, 3000);

		View root = screen.getWindow().getDecorView();
		// Relative to the working directory, so the PNG lands in the build's target folder.
		File png = new File("target/app-host/" + screen.getClass().getSimpleName() + ".png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		draw(root, png);
		System.out.println("Landed on " + screen.getClass().getName());
		System.out.println("PNG: " + png.getPath());
		System.out.println("Visible texts:");
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	/** Runs the app until it opens another screen (returned) or the time passes (null). */
	private static Intent nextScreen(Application app, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Advances the looper clock 50 ms per step; the sleep below gives worker threads real
			// time to reply.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(app).getNextStartedActivity();
			// Intents without a component are taken from the queue and dropped, because no screen
			// can be built from them.
			if (next != null && next.getComponent() != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	private static void draw(View root, File png) throws Exception {
		// Fallback size if the window was never laid out: w360dp-h640dp at xhdpi (×2) is 720×1280.
		int width = root.getWidth() > 0 ? root.getWidth() : 720;
		int height = root.getHeight() > 0 ? root.getHeight() : 1280;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Pictures fade in from their first drawn frame; show them as they end up.
		endAnimations(root);
		// Measured and laid out at exactly the bitmap's size, so the drawing fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {
		// Hidden or off-screen views are skipped, along with all their children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
