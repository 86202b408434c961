/*
 * Robolectric tests that drive the splash, sign-up, sign-in, Facebook, password-reset and drawer
 * sign-out screens end to end, each under the shared AppHost rule. The static helpers type into
 * fields, click buttons and wait until the screen either finishes or shows its result text. The
 * tests then check account state through AppHost.server and session state through GenVars. Timed
 * behaviour is checked by advancing the paused main looper by exact milliseconds. Facebook sign-in
 * is set up with FacebookSdk.setAccount before the login button is clicked.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.notifs.LService;
import com.facebook.FacebookSdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class SignJobsTest {

	/**
	 * Every test runs with this rule in place, and the account assertions read server state back
	 * through AppHost.server.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Advances the paused main-looper clock and runs the tasks that fall due within ms, so a
	 * delayed task can be bracketed exactly.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static TextView result(Activity a) {
		return (TextView) a.findViewById(R.id.txtResult);
	}

	/**
	 * With waitResult set, the wait ends on either outcome: the screen finishing (success) or the
	 * result text appearing (failure). Callers pass false when only finishing counts, and then
	 * wait on isFinishing themselves.
	 */
	private static void click(Activity a, int id, boolean waitResult) {
		a.findViewById(id).performClick();
		if (waitResult)
			AppHost.waitFor(() -> a.isFinishing() || result(a).getVisibility() == View.VISIBLE);
	}

	/**
	 * An error counts only when all three hold: the result view is visible, its text matches
	 * exactly and it is drawn in Color.RED.
	 */
	private static void assertRed(Activity a, String message) {
		assertEquals(View.VISIBLE, result(a).getVisibility());
		assertEquals(message, result(a).getText().toString());
		assertEquals(Color.RED, result(a).getCurrentTextColor());
	}

	/**
	 * The action bar title may be null before one is set; mapping null to "" lets the startsWith
	 * check below run without a null check.
	 */
	private static String title(Activity a) {
		CharSequence t = a.getActionBar().getTitle();
		return t == null ? "" : t.toString();
	}

	@Test
	public void splashSignClosesItselfAfterTwoSeconds() {
		SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
		SplashSignActivity splash = AppHost.follow(sign, SplashSignActivity.class);
		// 1900 ms and then 200 ms more bracket the 2000 ms close: the splash is still open at 1.9
		// s and finishing by 2.1 s.
		idleFor(1900);
		assertFalse(splash.isFinishing());
		idleFor(200);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void signedInLauncherDownloadsPreferencesInSplashThenShowsCoupons() {
		Context app = RuntimeEnvironment.getApplication();
		// Storing a logged-in flag and an email before create is what makes the launcher finish at
		// once and hand over to SplashActivity.
		GenVars.set_logged_in(app, true);
		GenVars.User.set_email(app, "anna@example.com");
		// Only create() is run, because the launcher finishes inside onCreate.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(launcher.isFinishing());
		SplashActivity splash = AppHost.follow(launcher, SplashActivity.class);
		assertTrue(AppHost.waitFor(() -> GenVars.preferences != null));
		assertEquals("anna@example.com", GenVars.preferences.email);
		assertFalse(splash.isFinishing());
		// Even after the preferences have arrived, the splash stays open until its 2000 ms timer
		// runs out.
		idleFor(2000);
		assertTrue(splash.isFinishing());

		// The location is set before MainActivity opens, so its title can start with "Austin" as
		// the next assertion expects.
		AppHost.setLocation(30.2672, -97.7431);
		MainActivity main = AppHost.follow(splash, MainActivity.class);
		assertTrue(AppHost.waitFor(() -> title(main).startsWith("Austin")));
		assertFalse(main.isFinishing());
	}

	@Test
	public void splashForAnAccountTheServerDoesNotKnowOpensSignIn() {
		GenVars.set_logged_in(RuntimeEnvironment.getApplication(), true);
		GenVars.User.set_email(RuntimeEnvironment.getApplication(), "gone@example.com");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// For an email the server does not know, the splash finishes and opens the sign-in screen.
		assertTrue(AppHost.waitFor(splash::isFinishing));
		AppHost.follow(splash, SignINActivity.class);
	}

	@Test
	public void emailSignUpShowsMismatchInRedThenCreatesAccountAndOpensSignIn() {
		SignUPActivity up = Robolectric.buildActivity(SignUPActivity.class).setup().get();
		type(up, R.id.editFullName, "Dana Cole");
		type(up, R.id.editEmail, "dana+deals@example.com");
		type(up, R.id.editPwd, "pass11");
		type(up, R.id.editPWdConfirm, "pass12");
		// pass11 and pass12 differ, so sign-up must stop with the red mismatch message and create
		// no account.
		click(up, R.id.btn_sign_up, true);
		assertRed(up, "The passwords do not match.");
		assertFalse(AppHost.server.accountExists("dana+deals@example.com"));

		type(up, R.id.editPWdConfirm, "pass11");
		click(up, R.id.btn_sign_up, true);
		assertTrue(up.isFinishing());
		assertEquals("pass11", AppHost.server.accountPassword("dana+deals@example.com"));
		assertEquals("Dana Cole", AppHost.server.accountName("dana+deals@example.com"));
		SignINActivity in = AppHost.follow(up, SignINActivity.class);
		// The new sign-in screen is prefilled with the address just registered, '+' included.
		assertEquals("dana+deals@example.com", ((EditText) in.findViewById(R.id.editEmail)).getText().toString());

		type(in, R.id.editPwd, "pass11");
		// A successful sign-in closes the screen rather than showing a result, so the wait is on
		// isFinishing.
		click(in, R.id.btn_sign_in, false);
		assertTrue(AppHost.waitFor(in::isFinishing));
		assertEquals("dana+deals@example.com", GenVars.preferences.email);
	}

	@Test
	public void emailSignInShowsWrongPasswordInRedThenOpensCouponsAndStartsService() {
		SignINActivity in = Robolectric.buildActivity(SignINActivity.class).setup().get();
		type(in, R.id.editEmail, "anna@example.com");
		type(in, R.id.editPwd, "secret9");
		click(in, R.id.btn_sign_in, true);
		// The server is expected to hold secret1 as anna's password, so secret9 is refused with
		// the red message.
		assertRed(in, "Email and password do not match or you do not have an account yet");

		type(in, R.id.editPwd, "secret1");
		click(in, R.id.btn_sign_in, false);
		assertTrue(AppHost.waitFor(in::isFinishing));
		assertEquals("anna@example.com", GenVars.preferences.email);
		assertEquals(25, GenVars.preferences.distance);
		assertTrue(GenVars.get_logged_in(in));
		// A successful email sign-in also starts LService, which is read back as the next started
		// service.
		assertEquals(LService.class.getName(), shadowOf(in).getNextStartedService().getComponent().getClassName());
		assertFalse(AppHost.follow(in, MainActivity.class).isFinishing());
	}

	@Test
	public void facebookSignInWithRevokedEmailAsksAgainThenSignsUpAndOpensCoupons() {
		SignINActivity in = Robolectric.buildActivity(SignINActivity.class).setup().get();
		// The denied set contains "email", so the first click gives both a toast and a red
		// message, and no account is created.
		FacebookSdk.setAccount("fb42", "erin@example.com", "Erin", "Fox", "03/04/1990", Collections.singleton("email"));
		in.findViewById(R.id.login_button).performClick();
		AppHost.settle();
		assertEquals("Please don't revoke permisions. Try again !", ShadowToast.getTextOfLatestToast());
		assertRed(in, "Please don't revoke permisions. Try again !");
		assertFalse(AppHost.server.accountExists("erin@example.com"));

		// With no permission denied, the click signs up an account named from the first and last
		// name ("Erin Fox").
		FacebookSdk.setAccount("fb42", "erin@example.com", "Erin", "Fox", "03/04/1990", null);
		in.findViewById(R.id.login_button).performClick();
		assertTrue(AppHost.waitFor(in::isFinishing));
		assertEquals("Erin Fox", AppHost.server.accountName("erin@example.com"));
		assertEquals("erin@example.com", GenVars.preferences.email);
		assertEquals("fb42", GenVars.get_fb_id(in));
		assertFalse(GenVars.get_loggedType(in));
		assertFalse(AppHost.follow(in, MainActivity.class).isFinishing());
	}

	@Test
	public void facebookOnSignUpScreenOpensCouponsStraightAway() {
		SignUPActivity up = Robolectric.buildActivity(SignUPActivity.class).setup().get();
		FacebookSdk.setAccount("fb7", "gus@example.com", "Gus", "Hill", "", null);
		up.findViewById(R.id.login_button).performClick();
		// The /me request is posted to the main looper, so signing out here means that by the time
		// it runs no account is signed in; the profile is then null and the error toast shows.
		FacebookSdk.signOut();
		AppHost.settle();
		assertEquals("Error getting user data ", ShadowToast.getTextOfLatestToast());
		assertFalse(up.isFinishing());

		// No setAccount is needed: signOut only drops the token, so the held account is still
		// there for this click.
		up.findViewById(R.id.login_button).performClick();
		assertTrue(AppHost.waitFor(up::isFinishing));
		assertEquals("Gus Hill", AppHost.server.accountName("gus@example.com"));
		assertEquals("gus@example.com", GenVars.preferences.email);
		assertEquals("fb7", GenVars.get_fb_id(up));
		assertFalse(AppHost.follow(up, MainActivity.class).isFinishing());
	}

	@Test
	public void resetPasswordRejectsBadEmailThenConfirmsAndResetsIt() {
		SignINActivity in = Robolectric.buildActivity(SignINActivity.class).setup().get();
		View root = in.getWindow().getDecorView();
		// "anna.example.com" has no '@', so validation fails before any confirmation dialog opens.
		type(in, R.id.editEmail, "anna.example.com");
		AppHost.tap(root, "Forgot password?");
		assertEquals(View.VISIBLE, result(in).getVisibility());
		assertEquals("Email address is not valid", result(in).getText().toString());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		type(in, R.id.editEmail, "anna@example.com");
		AppHost.tap(root, "Forgot password?");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reset Password ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming starts the reset; a newer dialog replacing confirm marks its completion.
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(done.isShowing());
		assertEquals("Your password has been reset. Please check your email for further details.",
				shadowOf(done).getMessage().toString());
		assertFalse("secret1".equals(AppHost.server.accountPassword("anna@example.com")));
	}

	@Test
	public void signOutFromDrawerPostsPreferencesAndReturnsToSignActivity() {
		AppHost.signedIn("anna@example.com");
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		// The distance is changed locally so that the upload on sign-out can be seen as 50 on the
		// server.
		GenVars.preferences.distance = 50;

		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(main.findViewById(R.id.drawer));
		// The drawer opens with an animation: idling 1000 ms, calling computeScroll and idling
		// again lets it settle and lay out its rows.
		idleFor(1000);
		drawer.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.left_drawer);
		// Row 4 is taken to be Sign Out; the next assertion fails if the menu order changes.
		View row = list.getChildAt(4);
		assertTrue(AppHost.visibleTexts(row).contains("Sign Out"));
		list.performItemClick(row, 4, list.getItemIdAtPosition(4));

		// Integer.valueOf(50).equals compares against the boxed map value and also copes with a
		// missing key, which gives null.
		assertTrue(AppHost.waitFor(() -> Integer.valueOf(50).equals(AppHost.server.preferences("anna@example.com").get("distance"))));
		assertTrue(main.isFinishing());
		assertFalse(GenVars.get_logged_in(main));
		AppHost.follow(main, SignActivity.class);
	}
}
