/*
 * Robolectric tests for the checks that run when screens open. With location off, the sign-in
 * screen shows a "Location Service Not Enabled." dialog; with no active network, the coupons
 * screen shows "Network Not Enabled."; and starting activities records analytics hits. Each test
 * presses dialog buttons and advances the main looper so that posted and delayed work runs. It
 * then reads the latest dialog or started intent through Robolectric shadows, using the AppHost
 * rule that every test shares.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.dallalor.coupons.GoogleAnalyticsApp;
import com.google.android.gms.analytics.Tracker;
import com.kochava.android.tracker.Feature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Fails unless the most recent AlertDialog is showing with exactly this message, then returns
	 * it; callers compare the identities of successive results to tell a freshly shown dialog from
	 * the one already on screen.
	 */
	private static AlertDialog shownDialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void locationOffOnSignInAsksAgainAfterBackOrCancelAndOpensLocationSettings() {
		Context app = RuntimeEnvironment.getApplication();
		// Turning LOCATION_MODE_OFF on in the secure settings is what makes the sign-in screen
		// treat location as disabled and prompt on setup.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		SignINActivity in = Robolectric.buildActivity(SignINActivity.class).setup().get();
		AlertDialog backed = shownDialog("Location Service Not Enabled.");
		// Cancelling acts like a back press; the screen is then built again, and the assertNotSame
		// below shows that the new screen raises a new dialog instance.
		backed.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		in = Robolectric.buildActivity(SignINActivity.class).setup().get();
		AlertDialog first = shownDialog("Location Service Not Enabled.");
		assertNotSame(backed, first);

		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the negative button and a plain idle, the latest dialog is still the same
		// instance, so on this screen the prompt does not come back at once.
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
		// Advancing the clock by five seconds lets the delayed re-prompt run, which shows a new
		// dialog instance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog again = shownDialog("Location Service Not Enabled.");
		assertNotSame(first, again);

		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts the location settings screen for a result, with
		// GPSNetworkChecker.LOCATION_REQUEST as the request code so that the returning result can
		// be matched.
		ShadowActivity.IntentForResult settings = shadowOf(in).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(GPSNetworkChecker.LOCATION_REQUEST, settings.requestCode);
	}

	@Test
	public void networkOffOnCouponsScreenAsksAgainAtOnceOnCancel() {
		Context app = RuntimeEnvironment.getApplication();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppHost.signedIn("anna@example.com");
		AppHost.openMain(30.2672, -97.7431);
		AlertDialog first = shownDialog("Network Not Enabled.");

		// Unlike the sign-in case, cancelling here brings back a new network dialog after only an
		// idle, with no clock advance.
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = shownDialog("Network Not Enabled.");
		assertNotSame(first, again);
	}

	@Test
	public void analyticsAndKochavaReachTheirStandIns() {
		Context app = RuntimeEnvironment.getApplication();
		Tracker tracker = ((GoogleAnalyticsApp) app).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		new Feature(app, null);
		// SignActivity starts twice, yet the "App First Usage" event must appear exactly once
		// across both starts.
		Robolectric.buildActivity(SignActivity.class).setup();
		Robolectric.buildActivity(SignActivity.class).setup();
		Robolectric.buildActivity(SignINActivity.class).setup();
		Robolectric.buildActivity(MainActivity.class).create();

		List<Map<String, String>> hits = tracker.getHits();
		assertEquals(1, hits.stream().filter(h -> "App First Usage".equals(h.get("&ec"))).count());
		// The hit maps use measurement protocol keys: &ec is the event category, &t the hit type
		// and &cd the screen name.
		assertTrue(hits.stream().anyMatch(h -> "screenview".equals(h.get("&t")) && "Sign-In View".equals(h.get("&cd"))));
		assertEquals("YOUR_KOCHAVA_APP_ID", Feature.getAppId());
	}
}
