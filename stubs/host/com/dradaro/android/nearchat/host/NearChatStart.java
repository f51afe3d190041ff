/*
 * The host's part of starting NearChat, with Robolectric standing for the device: it starts the
 * server replacements, grants the app the permissions its manifest asks for (as Android does for an
 * app targeting SDK 19), launches the manifest's launcher activity, starts each activity the top one
 * asks for, then saves a PNG of the top screen under target/ and prints the texts on it.
 */
package com.dradaro.android.nearchat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradaro.android.nearchat.server.FoursquareServer;
import com.dradaro.android.nearchat.server.NearChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearChatStart {

	@Test
	public void start() throws Exception {
		NearChatServer.start();
		FoursquareServer.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageManager packageManager = app.getPackageManager();
		shadowOf(app).grantPermissions(packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

		ActivityController<? extends Activity> top = launch(packageManager.getLaunchIntentForPackage(app.getPackageName()));
		Intent next;
		while ((next = shadowOf(top.get()).getNextStartedActivity()) != null) {
			// The covered activity is only paused, never stopped, whereas Android also stops an
			// activity once another one fully covers it.
			top.pause();
			top = launch(next);
		}

		View screen = top.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/nearchat-start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen of " + top.get().getClass().getName() + " saved to " + png.getAbsolutePath() + "; its texts:");
		printTexts(screen);
	}

	private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static void printTexts(View view) {
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
