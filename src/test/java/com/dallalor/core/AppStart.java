/*
 * A runnable entry point rather than an assertion test. It starts CouponsServer, sets the device
 * position from system properties, and walks the app from its launcher to the sign-in screen,
 * signing in if an email is given. Whatever screen it reaches is printed as class, title and
 * visible texts, then drawn into target/screen.png. Native graphics mode lets the decor view draw
 * into a real bitmap.
 */
package com.dallalor.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ro.evtedor.RTUI.R;
import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=AppStart [-Demail=… -Dpassword=…] [-Dlat=… -Dlng=…]`. It starts
 * the server stand-in, opens the app's launcher activity under Robolectric, prints what the screen
 * shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Called directly rather than through the AppHost rule, so the AppHost.stop at the end has
		// to be explicit.
		AppHost.start();
		System.out.println("Server stand-in at " + AppHost.server.url());
		// Without the lat and lng properties the default position is used.
		AppHost.setLocation(Double.parseDouble(System.getProperty("lat", "30.2672")),
				Double.parseDouble(System.getProperty("lng", "-97.7431")));

		// The launcher: with nobody signed in it finishes at once and opens SignActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		Activity screen = AppHost.follow(main, SignActivity.class);

		String email = System.getProperty("email");
		if (email != null) {
			// Taps the button by its visible text, as a user would, and then follows the activity
			// that the tap started.
			AppHost.tap(screen.getWindow().getDecorView(), "Sign In");
			SignINActivity signIn = AppHost.follow(screen, SignINActivity.class);
			((EditText) signIn.findViewById(R.id.editEmail)).setText(email);
			((EditText) signIn.findViewById(R.id.editPwd)).setText(System.getProperty("password", ""));
			signIn.findViewById(R.id.btn_sign_in).performClick();
			// Waits for either outcome: the activity finishing means sign-in went through, and a
			// visible result text means the form stayed open.
			AppHost.waitFor(() -> signIn.isFinishing()
					|| signIn.findViewById(R.id.txtResult).getVisibility() == View.VISIBLE);
			screen = signIn;
			// Only a finished sign-in moves on to the coupon list; otherwise the sign-in form and
			// its message are what gets shown.
			if (signIn.isFinishing()) {
				MainActivity coupons = AppHost.follow(signIn, MainActivity.class);
				// A non-empty action bar title is taken as the sign that the list has loaded.
				AppHost.waitFor(() -> coupons.getActionBar().getTitle() != null
						&& coupons.getActionBar().getTitle().length() > 0);
				screen = coupons;
			}
		}
		show(screen);
		// Stopping drains the AsyncTask queue before the server shuts down.
		AppHost.stop();
	}

	static void show(Activity screen) throws Exception {
		// Lets pending downloads land first, so the texts and the screenshot include them.
		AppHost.settle();
		View root = screen.getWindow().getDecorView();
		System.out.println("Activity: " + screen.getClass().getName());
		System.out.println("Title: " + (screen.getActionBar() != null ? screen.getActionBar().getTitle() : screen.getTitle()));
		System.out.println("Texts: " + AppHost.visibleTexts(root));

		// Both sizes are clamped to 1 because createBitmap rejects zero, which a root that was
		// never laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
