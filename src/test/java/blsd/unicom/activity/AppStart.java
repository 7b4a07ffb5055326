/*
 * Runs one full app launch under Robolectric with native graphics and saves a picture of the
 * screen it reaches. It starts StubServers and grants location and phone-state permissions. It
 * passes the cell to NearbyTest.device, then builds the launcher activity. It lets the main looper
 * run for a second, then builds the activity that the splash started. After about two seconds of
 * background work, it draws the window into a bitmap.
 */
package blsd.unicom.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServers;

/**
 * The start (README): starts the stand-ins of stubs/, opens the app from its launcher in the host, follows the splash to the next
 * screen as a person would, and saves what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServers.start();
		// The device: in a known cell, so the app finds where it is.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		NearbyTest.device(4101, 10001, "00:1a:2b:3c:4d:01");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the launch intent's component, so the test follows whatever
		// activity the manifest marks as launcher.
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// idleFor moves the looper's clock one second ahead and runs messages due by then; if the
		// splash has started nothing by then, next is null and the next line throws.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Twenty rounds of a 100 ms real sleep and a looper drain give other threads about two
		// seconds to post their results to the main thread.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = screen.getWindow().getDecorView();
		// createBitmap throws if width or height is 0, so the decor view must already be laid out
		// by setup().
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("The screen (" + screen.getClass().getSimpleName() + ") is saved in " + png.getAbsolutePath());
	}
}
