/*
 * Robolectric tests for the preferences screens, with static helpers that other tests also use.
 * drawer opens a screen from the main screen's drawer. row, shown and checked find list rows by
 * their visible text and read or tap them. started reports which activity was launched. The tests
 * cover the main preferences list, with its toggles, sub-screen links and a post to the server on
 * leaving. They also cover the radius, deal-notification and notification-category screens, whose
 * taps update GenVars.preferences.
 */
package com.dallalor.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class PreferencesJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Opens the drawer from the end side and advances a second so the slide finishes;
	 * computeScroll applies the final drawer position before the row is tapped. The fragment now
	 * in content_frame is returned, which is how the account tests reach My Account.
	 */
	static Fragment drawer(MainActivity main, String item) {
		DrawerLayout layout = main.findViewById(R.id.drawer_layout);
		layout.openDrawer(Gravity.END);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		layout.computeScroll();
		shadowOf(getMainLooper()).idle();
		row(main.findViewById(R.id.left_drawer), item);
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * The position comes from getPositionForView, so the list's item click listener receives the
	 * row's adapter position even after scrolling; the idle lets any posted work from the click
	 * run.
	 */
	static void row(ListView list, String text) {
		View row = shown(list, text);
		list.performItemClick(row, list.getPositionForView(row), 0);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * A ListView has children only for the rows on screen, so each pass searches those and then
	 * scrolls down by half the list height, for up to 20 passes. Scrolling only moves down, so a
	 * row above the current position is not found; a missing row fails with an AssertionError
	 * naming the text.
	 */
	static View shown(ListView list, String text) {
		shadowOf(getMainLooper()).idle();
		for (int pass = 0; pass < 20; pass++) {
			for (int i = 0; i < list.getChildCount(); i++)
				if (AppHost.visibleTexts(list.getChildAt(i)).contains(text))
					return list.getChildAt(i);
			list.scrollListBy(list.getHeight() / 2);
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Returns the state of the first of the four known checkbox ids found in the row: null when
	 * the row has none of them or the box is hidden, otherwise whether it is checked. The Boolean
	 * return lets assertEquals tell true, false and no checkbox apart.
	 */
	static Boolean checked(ListView list, String text) {
		View row = shown(list, text);
		for (int id : new int[] { R.id.chk_pref_check, R.id.chk_radius_check, R.id.chk_dn_check, R.id.chk_cn_check }) {
			CheckBox b = row.findViewById(id);
			if (b != null)
				return b.isShown() ? b.isChecked() : null;
		}
		return null;
	}

	/**
	 * Returns the class name of the next started activity, or null if none was started.
	 */
	static String started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void preferencesScreenShowsTogglesOpensSubScreensAndPostsOnLeaving() {
		AppHost.signedIn("anna@example.com");
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		Fragment fragment = drawer(main, "Preferences");
		assertTrue(fragment instanceof PreferencesFragment);
		ListView list = fragment.getView().findViewById(R.id.list_preferences);
		// The summaries show the server values for this account: a 25-mile radius and 3 coupons.
		assertTrue(AppHost.visibleTexts(shown(list, "Radius")).contains("25 miles"));
		assertTrue(AppHost.visibleTexts(shown(list, "Deal Notifications")).contains("3 coupons"));
		assertEquals(true, checked(list, "E-Receipts by Email"));
		assertEquals(false, checked(list, "Silent Notifications"));

		// Tapping a toggle row flips its checkbox in place, with no new screen opened.
		row(list, "E-Receipts by Email");
		row(list, "Silent Notifications");
		row(list, "Show Zip Code in Title");
		assertEquals(false, checked(list, "E-Receipts by Email"));
		assertEquals(false, checked(list, "Show Zip Code in Title"));
		assertEquals(true, checked(list, "Silent Notifications"));

		row(list, "Radius");
		assertEquals(RadiusActivity.class.getName(), started(main));
		row(list, "Deal Notifications");
		assertEquals(DealNotifActivity.class.getName(), started(main));
		row(list, "Notification Categories");
		assertEquals(PrefNotifCategoriesActivity.class.getName(), started(main));
		row(list, "Lock Wallet with a PIN");
		assertEquals(LockActivity.class.getName(), started(main));
		// Both wallet PIN rows open LockActivity in DEFINE_CODE mode; the static lockMode is
		// cleared between them to prove that the second row sets it again.
		assertEquals(LockActivity.LockMode.DEFINE_CODE, LockActivity.lockMode);
		LockActivity.lockMode = null;
		row(list, "  Define Wallet PIN");
		assertEquals(LockActivity.class.getName(), started(main));
		assertEquals(LockActivity.LockMode.DEFINE_CODE, LockActivity.lockMode);
		row(list, "Help");
		assertEquals(HelpPagerActivity.class.getName(), started(main));
		row(list, "Privacy Policy");
		assertEquals(PrivacyActivity.class.getName(), started(main));
		row(list, "Terms and Conditions");
		assertEquals(TermsActivity.class.getName(), started(main));

		// Leaving the screen posts the preferences, with each toggle sent as the string "0" or
		// "1".
		main.onBackPressed();
		assertTrue(AppHost.waitFor(() -> "0".equals(AppHost.server.preferences("anna@example.com").get("ereceipt"))));
		Map<String, Object> sent = AppHost.server.preferences("anna@example.com");
		assertEquals("1", sent.get("notifications_silent"));
		assertEquals("0", sent.get("view_zip"));
	}
	@Test
	public void radiusRowSetsTheDistanceAndMovesTheCheck() {
		AppHost.signedIn("bob@example.com");
		RadiusActivity radius = Robolectric.buildActivity(RadiusActivity.class).setup().get();
		ListView list = radius.findViewById(R.id.list_radius);
		// The "Search Radius" heading row has no checkbox, so checked returns null.
		assertEquals(null, checked(list, "Search Radius"));
		assertEquals(true, checked(list, "10 miles"));
		row(list, "50 miles");
		// Choosing a distance sets GenVars.preferences.distance and moves the single check to the
		// chosen row.
		assertEquals(50, GenVars.preferences.distance);
		assertEquals(true, checked(list, "50 miles"));
		assertEquals(false, checked(list, "10 miles"));
	}

	@Test
	public void dealNotificationsToggleSilentAndPickTheCount() {
		AppHost.signedIn("anna@example.com");
		DealNotifActivity deals = Robolectric.buildActivity(DealNotifActivity.class).setup().get();
		ListView list = deals.findViewById(R.id.list_deal_notif);
		assertEquals(true, checked(list, "3 coupons"));
		row(list, "Silent Notifications");
		assertEquals("1", GenVars.preferences.notifications_silent);
		assertEquals(true, checked(list, "Silent Notifications"));
		// "Disabled" stores notifications as "0" and takes the check away from the coupon count
		// row.
		row(list, "Disabled");
		assertEquals("0", GenVars.preferences.notifications);
		assertEquals(true, checked(list, "Disabled"));
		assertEquals(false, checked(list, "3 coupons"));
	}

	@Test
	public void categoriesDownloadedToggledAndCheckedAll() {
		AppHost.signedIn("bob@example.com");
		PrefNotifCategoriesActivity screen = Robolectric.buildActivity(PrefNotifCategoriesActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.list_notif_categ);
		// The categories are downloaded asynchronously; the test waits for all 14 rows.
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 14));
		// Parent rows have no checkbox, and child rows are indented with three spaces.
		assertEquals(null, checked(list, "Food & Drink"));
		assertEquals(true, checked(list, "   Restaurants"));
		assertEquals(false, checked(list, "   Clothing"));
		row(list, "   Restaurants");
		assertEquals(false, checked(list, "   Restaurants"));
		// Tapping a parent row checks all of its children, and the parent's id is stored along
		// with theirs.
		row(list, "Shopping");
		assertEquals(true, checked(list, "   Clothing"));
		assertTrue(GenVars.preferences.arCategories.containsAll(Arrays.asList("2", "21", "22", "23")));
		// The check-all menu item checks every child row, including rows under other parents.
		shadowOf(screen).clickMenuItem(R.id.action_check_all);
		assertEquals(true, checked(list, "   Restaurants"));
		assertEquals(true, checked(list, "   Outdoor Activities"));
	}
}
