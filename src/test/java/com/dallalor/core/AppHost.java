package com.dallalor.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallalor.notifs.LService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.CouponsServer;

/**
 * The host's part of a run: the server stand-in on a free port with the app's settings pointed at
 * it, a clean process state, location fixes, and waiting on the main looper. As a test's rule it
 * starts before each test and stops after it.
 */
public class AppHost extends ExternalResource {

	@Override
	protected void before() throws IOException {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	public static CouponsServer server;

	public static CouponsServer start() throws IOException {
		server = CouponsServer.start(0);
		GenVars.serverUrl = server.url();
		GenVars.facebookGraphUrl = server.url() + "/";
		// A new process: the app's static state starts empty.
		GenVars.preferences = null;
		GenVars.city = null;
		GenVars.state = null;
		GenVars.zip = null;
		GenVars.old_zip = null;
		GenVars.currentLocationParam = null;
		GenVars.RECENTS = null;
		GenVars.loaded_alert = false;
		GenVars.wallet_from_lock = false;
		GenVars.notificationIDs = null;
		GenVars.mainActivity = null;
		GenVars.User.password = null;
		GenVars.User.birthday = null;
		LService.initialized = false;
		GPSNetworkChecker.locationGPSNetwork_opened = false;
		GPSNetworkChecker.dialogAlert = null;
		ImageLoader.cache.clear();
		NotifCouponDetailActivity.hash_coupons.clear();
		return server;
	}

	/**
	 * Lets the app's downloads under way, and those their results start, finish before the server
	 * stops: AsyncTask runs them one at a time for the whole process, so one left hanging would hold
	 * up the tests after it.
	 */
	public static void stop() {
		for (int i = 0; i < 4; i++) {
			AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... none) {
					return null;
				}
			}.execute();
			waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
		}
		if (server != null)
			server.stop();
		server = null;
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds.
	 */
	public static boolean waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/**
	 * Runs the main looper for about a second, so that downloads under way land.
	 */
	public static void settle() {
		long deadline = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > deadline);
	}

	/**
	 * The device's position, as the location provider reports it.
	 */
	public static void setLocation(double lat, double lng) {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
	}

	/**
	 * Signs in a stored email as the app remembers it between runs, then lets SplashActivity
	 * download the preferences, as the launcher does for a signed-in user.
	 */
	public static void signedIn(String email) {
		Context context = RuntimeEnvironment.getApplication();
		GenVars.set_logged_in(context, true);
		GenVars.set_loggedType(context, true);
		GenVars.User.set_email(context, email);
		GenVars.User.set_name(context, server.accountName(email));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> GenVars.preferences != null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		while (shadowOf(splash).getNextStartedActivity() != null)
			;
	}

	/**
	 * Opens the launcher for a signed-in user at a position and waits for the coupon list.
	 */
	public static MainActivity openMain(double lat, double lng) {
		setLocation(lat, lng);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> GenVars.city != null && main.getActionBar().getTitle() != null
				&& main.getActionBar().getTitle().length() > 0);
		return main;
	}

	/**
	 * Opens the activity of the given class that the app started, passing over the others that
	 * it started before (Robolectric keeps one queue for the whole app).
	 */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName()))
				return Robolectric.buildActivity(expected, intent).setup().get();
		}
		throw new AssertionError("the app started no " + expected.getSimpleName());
	}

	/**
	 * Taps the shown view whose text is the given one, as a user does.
	 */
	public static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null)
			throw new AssertionError("nothing shows " + text);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The texts of the views that are shown under root, in layout order.
	 */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				texts.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}
}
