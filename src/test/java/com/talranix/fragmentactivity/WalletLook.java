package com.talranix.fragmentactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talranix.guojiajia.R;
import com.talranix.host.HostSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WalletLook {
	static void draw(View root, String name) throws Exception {
		int w = 720, h = root.getHeight() > 0 && root.getHeight() < 1280 ? root.getHeight() : 1280;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("/tmp/sw/" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void look() throws Exception {
		CatalogueFixture f = new CatalogueFixture().pauseFrames();
		f.signIn();
		MainActivity main = f.open(MainActivity.class, new Intent(f.app, MainActivity.class));
		main.findViewById(R.id.R4).performClick();
		HostSupport.settle();
		CatalogueFixture.waitUntil(() -> true);
		Thread.sleep(2000);
		HostSupport.settle();
		draw(main.getWindow().getDecorView(), "orchard");
		Activity r = f.open(RechargeActivity.class, new Intent(f.app, RechargeActivity.class));
		HostSupport.settle();
		draw(r.getWindow().getDecorView(), "recharge");
		Activity d = f.open(DrawMoneyFragmentActivity.class, new Intent(f.app, DrawMoneyFragmentActivity.class));
		HostSupport.settle();
		draw(d.getWindow().getDecorView(), "drawmoney");
		Activity s = f.open(ShakeActivity.class, new Intent(f.app, ShakeActivity.class));
		HostSupport.settle();
		draw(s.getWindow().getDecorView(), "shake");
		Activity c = f.open(CouponsActivity.class, new Intent(f.app, CouponsActivity.class));
		CatalogueFixture.waitUntil(() -> ((android.widget.ListView) c.findViewById(R.id.content_view)).getAdapter() != null);
		HostSupport.settle();
		draw(c.getWindow().getDecorView(), "coupons");
		Intent g = new Intent(f.app, GetMoneyFragmentActivity.class).putExtra("result", "{\"price\":\"5.00\",\"code\":\"QRM0000000000005\"}");
		Activity gm = f.open(GetMoneyFragmentActivity.class, g);
		HostSupport.settle();
		draw(gm.getWindow().getDecorView(), "scanok");
	}
}
