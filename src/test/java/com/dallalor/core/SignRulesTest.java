/*
 * Rule-level Robolectric tests, run under the shared AppHost rule, for several parts of sign-in
 * and app start. They cover User_Result JSON parsing, how the preferences download reports a
 * missing account or a network failure, the app-open counter in SharedPrefs, which setting
 * GPSNetworkChecker asks for first, and the email format check.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dallalor.obj.User_Result;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class SignRulesTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Encodes the JSON as UTF-8 and feeds it to JSParserUserResult as a stream.
	 */
	private static User_Result parse(String json) throws IOException {
		return new JSParserUserResult().readJsonStream(new ByteArrayInputStream(json.getBytes("UTF-8")));
	}

	@Test
	public void userResultParserMapsNullsAndMissingKeys() throws IOException {
		// Explicit JSON nulls map to error true, message "" and code -1. Missing keys leave the
		// Java defaults (false, null and 0). An unknown key with a nested object and array is
		// skipped.
		User_Result nulls = parse("{\"error\":null,\"message\":null,\"code\":null}");
		assertTrue(nulls.error);
		assertEquals("", nulls.message);
		assertEquals(-1, nulls.code);

		User_Result empty = parse("{}");
		assertFalse(empty.error);
		assertNull(empty.message);
		assertEquals(0, empty.code);

		User_Result full = parse("{\"extra\":{\"a\":[1]},\"error\":true,\"code\":5,\"message\":\"No.\"}");
		assertTrue(full.error);
		assertEquals(5, full.code);
		assertEquals("No.", full.message);
	}

	@Test
	public void preferencesDownloadMapsNoAccountAndSendsNetworkErrorsBackToSignIn() {
		Context app = RuntimeEnvironment.getApplication();
		GenVars.User.set_email(app, "nobody@example.com");
		SignINActivity in = Robolectric.buildActivity(SignINActivity.class).setup().get();
		// With no account for the stored email, the download writes a result starting "User not
		// found." on the sign-in screen and leaves that screen open.
		new DownloadPreferences(in).downoad();
		TextView result = (TextView) in.findViewById(R.id.txtResult);
		assertTrue(AppHost.waitFor(() -> result.getText().length() > 0));
		assertTrue(result.getText().toString().startsWith("User not found."));
		assertFalse(in.isFinishing());

		// Once the host is stopped, the splash's download fails and the splash sends the user back
		// to sign-in.
		AppHost.stop();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(AppHost.waitFor(splash::isFinishing));
		AppHost.follow(splash, SignINActivity.class);
	}

	@Test
	public void appOpenCounterCapsAtHundredAndHoldsFiveAndTen() {
		SharedPrefs prefs = new SharedPrefs(RuntimeEnvironment.getApplication());
		// Each get_nb_app_opened call advances the stored count: a fresh store reads 1, and stored
		// 99 reads 100 and then 99.
		assertEquals(1, prefs.get_nb_app_opened());
		prefs.setPrefInt("nb_app_opened", 99);
		assertEquals(100, prefs.get_nb_app_opened());
		assertEquals(99, prefs.get_nb_app_opened());
		// decrement_nb_app_opened leaves the values 5 and 10 as they are but lowers other values,
		// for example 7 to 6.
		for (int held : new int[] { 5, 10 }) {
			prefs.setPrefInt("nb_app_opened", held);
			prefs.decrement_nb_app_opened();
			assertEquals(held, prefs.getPrefInt("nb_app_opened"));
		}
		prefs.setPrefInt("nb_app_opened", 7);
		prefs.decrement_nb_app_opened();
		assertEquals(6, prefs.getPrefInt("nb_app_opened"));
	}

	@Test
	public void checkerNamesNetworkFirstWhenNetworkAndLocationAreOff() {
		Context app = RuntimeEnvironment.getApplication();
		// Location, Wi-Fi and the active network are all off, yet the first dialog names the
		// network.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SignUPActivity up = Robolectric.buildActivity(SignUPActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Not Enabled.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs any work the dialog click posted, so the started activity can be read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(up).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
		// The Wi-Fi settings screen is started for a result under GPSNetworkChecker.WIFI_REQUEST.
		assertEquals(GPSNetworkChecker.WIFI_REQUEST, settings.requestCode);
	}

	@Test
	public void emailValidityRule() {
		// null, empty, a domain without a dot and a space are all rejected; dots and '+' in the
		// local part and a subdomain are accepted.
		assertFalse(SignINActivity.isValidEmail(null));
		assertFalse(SignINActivity.isValidEmail(""));
		assertFalse(SignINActivity.isValidEmail("anna@example"));
		assertFalse(SignINActivity.isValidEmail("anna example@x.com"));
		assertTrue(SignINActivity.isValidEmail("anna.smith+1@mail.example.com"));
	}
}
