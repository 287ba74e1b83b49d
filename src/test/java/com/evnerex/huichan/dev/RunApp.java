/*
 * Runs the Session test through JUnit from a plain main method and turns its outcome into the
 * process exit status. Any failure's trace is printed to stderr and the exit status becomes 1.
 * Session finds the launcher Activity through the package manager, loads its class by name and
 * opens it. After a fixed wait it draws the window's decor view.
 */
package com.evnerex.huichan.dev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evnerex.huichan.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the backend replacement, then the Activity that
 * the manifest names as launcher; once it has loaded, what it shows is written to target/app.png.
 * Run: mvn -q test-compile exec:java
 */
public class RunApp {

	public static void main(String[] args) {
		// Set only when absent, so a value given on the command line wins.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		// The Robolectric runner is started by JUnit, so main hands Session to JUnitCore instead
		// of calling start directly.
		Result result = JUnitCore.runClasses(Session.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics mode lets draw put real pixels into the bitmap.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {

		@Test
		public void start() throws Exception {
			TestSupport.startBackend();
			TestSupport.allowActivityGroups();
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = TestSupport.open(launcher, launch);
			// A plain three-second wait, because the condition turns true only once that time has
			// passed.
			long end = System.currentTimeMillis() + 3000;
			TestSupport.waitFor("the first screen to load", () -> System.currentTimeMillis() > end);
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; createBitmap throws if either the
			// width or the height is zero.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// The path is relative, so the file lands under the working directory.
			File file = new File("target/app.png");
			try (OutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality of 100 is ignored.
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		}
	}
}
