/*
 * Runs the app once for display rather than as a check. It starts ApiServer, sets up
 * ETravelActivity, brings up its current tab and lets pending work run for three seconds. It then
 * lays the window's decor view out at a fixed size, prints every visible non-empty text
 * depth-first, and draws the same view into a PNG.
 */
package com.ralterex.etravel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.ApiServer;

/**
 * The start command (see README): runs the API stand-in, launches ETravelActivity under
 * Robolectric, shows the current tab, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SandboxShadow.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start();
		ETravelActivity app = Robolectric.setupActivity(ETravelActivity.class);
		Activity tab = Host.showCurrentTab(app);
		// Keeps idling for three seconds in 50 ms steps, so that work finishing later, such as
		// server replies, has its queued main-thread tasks run before the screen is read.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			Host.idle();
			Thread.sleep(50);
		}
		View screen = app.getWindow().getDecorView();
		// Two measure-and-layout passes with idling between them, so views changed by work posted
		// during the first layout are laid out again before printing.
		for (int pass = 0; pass < 2; pass++) {
			// 1080 by 1920 pixels equals the configured 360 by 640 dp at xxhdpi's factor of 3.
			screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 1080, 1920);
			Host.idle();
		}
		System.out.println("== " + tab.getClass().getSimpleName() + " (tab " + app.getTabHost().getCurrentTabTag() + ")");
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png.getAbsolutePath());
		server.stop();
	}

	/**
	 * Skips an invisible view together with its whole subtree, so hidden texts are not printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
