/*
 * Tests of the rules around the coupon list. They cover the query string built from
 * CouponsSearch_Params, the coupon list parser and the GenVars location it sets, the end of
 * paging, reloading on resume, the flow when the location service is off, the LockActivity PIN
 * modes and the ImageLoader cache. Several tests set static state before building a screen, such
 * as GenVars.preferences, the LockActivity fields and the image cache. lock sets the three
 * LockActivity fields before the activity is built, and keys idles after each PIN so the screen
 * finishes handling it before the next check.
 */
package com.dallalor.core;

import static com.dallalor.core.LockActivity.LockMode.*;
import static com.dallalor.core.LockActivity.SourceFragment.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.obj.BitmapEx;
import com.dallalor.obj.CouponsSearch_Params;
import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.obj.Preference_Result;
import com.dallalor.searchcity.SearchCityActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class CouponListRulesTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void searchQueryTakesPreferencesDefaultsAndLeavesOutEmptyValues() {
		CouponsSearch_Params p = new CouponsSearch_Params();
		p.radius = "5";
		p.search = "";
		// Without preferences, radius 5 gives dst=5, the empty search is left out, the missing
		// coordinates default to -1,-1, and debug=1 ends the query.
		assertEquals("?dst=5&coords=-1,-1&debug=1", p.getRequeststring(false));

		// With preferences set, distance 7 replaces radius 5 and the categories 11,12 replace cat
		// 3; zip 78701 does not appear while coords is set.
		GenVars.preferences = new Preference_Result();
		GenVars.preferences.distance = 7;
		GenVars.preferences.setCategories("11,12");
		p = new CouponsSearch_Params();
		p.radius = "5";
		p.cat = "3";
		p.start = "10";
		p.coords = "1.5,2.5";
		p.zip = "78701";
		assertEquals("?dst=7&ctg=11,12&start=10&coords=1.5,2.5&debug=1", p.getRequeststring(false));
	}

	static List<CouponsSearch_Result> parse(JSParserCoupons parser, String json) throws Exception {
		List<CouponsSearch_Result> coupons = new ArrayList<CouponsSearch_Result>();
		// The parser appends each coupon it reads to the given list.
		parser.readJsonStream(new ByteArrayInputStream(json.replace('\'', '"').getBytes("UTF-8")), coupons);
		return coupons;
	}

	@Test
	public void couponParserHandlesKeyOrderNullsAndZipLocation() throws Exception {
		JSParserCoupons parser = new JSParserCoupons();
		// count and coupon_image_url come before the coupons, so each coupon receives them;
		// zip_location fills GenVars.city, state and zip.
		CouponsSearch_Result c = parse(parser, "{'count':12,'coupon_image_url':'http://h/images/','zip_location':"
				+ "{'zip':'80202','city':'Denver','state':'CO'},'coupons':[{'id':7,'name':'N','cycle':null,"
				+ "'title':null,'alias':null,'rating':null,'extra':[1]},{'id':8,'rating':'4.5'}]}").get(0);
		assertEquals(List.of(7, 12, "http://h/images/"), List.of(c.id, c.count, c.coupon_image_url));
		// Null cycle, title and alias become "", a null rating becomes 0.0, and the extra array is
		// skipped.
		assertEquals(List.of("", "", "", 0.0), List.of(c.cycle, c.title, c.alias, c.rating));
		assertEquals("Denver/CO/80202", GenVars.city + "/" + GenVars.state + "/" + GenVars.zip);

		parser = new JSParserCoupons();
		// When count and coupon_image_url follow the coupons array, only parser.count gets the
		// count; the coupon keeps count 0 and a null image url, and the integer rating 4 reads as
		// 4.0.
		List<CouponsSearch_Result> late = parse(parser, "{'coupons':[{'id':9,'rating':4}],'count':3,'coupon_image_url':'u'}");
		assertEquals(List.of(3, 0, 4.0), List.of(parser.count, late.get(0).count, late.get(0).rating));
		assertNull(late.get(0).coupon_image_url);
	}

	@Test
	public void scrollPastTheLastPageRequestsNothing() {
		AppHost.signedIn("bob@example.com");
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		ListView list = (ListView) main.findViewById(R.id.listViewCoupons);
		// This account has five coupons, fewer than the ten of a full page.
		assertTrue(AppHost.waitFor(() -> CouponListJobsTest.ids(list).equals(List.of(1, 2, 3, 11, 12))));
		CouponsFragment fragment = main.couponsFragment;
		Object task = fragment.downloadCouponsTask;
		// Swipes until the fifth and last coupon is visible.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < 4; i++)
			CouponListJobsTest.drag(list, 400, 20);
		// start is 10 after the first page, and the unchanged task object shows that no further
		// page was requested.
		assertEquals(10, fragment.start);
		assertSame(task, fragment.downloadCouponsTask);
		assertEquals(View.GONE, main.findViewById(R.id.progress_bottom).getVisibility());
	}

	@Test
	public void listReloadsOnResumeOnlyWhenDistanceOrCategoriesChanged() {
		AppHost.signedIn("anna@example.com");
		AppHost.setLocation(30.2672, -97.7431);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.listViewCoupons);
		assertTrue(AppHost.waitFor(() -> list.getCount() == 10));
		// The same task object after a plain pause and resume means the list did not reload.
		Object task = c.get().couponsFragment.downloadCouponsTask;
		c.pause().resume();
		assertSame(task, c.get().couponsFragment.downloadCouponsTask);

		c.pause();
		// A distance changed while paused makes resume reload, and distance 1 leaves six coupons.
		GenVars.preferences.distance = 1;
		c.resume();
		assertTrue(AppHost.waitFor(() -> CouponListJobsTest.ids(list).equals(List.of(1, 2, 3, 8, 5, 9))));
		c.pause();
		// Replacing the first category with "99" reloads again, and coupon 1 drops out.
		GenVars.preferences.arCategories.set(0, "99");
		c.resume();
		assertTrue(AppHost.waitFor(() -> CouponListJobsTest.ids(list).equals(List.of(2, 3, 8, 5, 9))));
	}

	@Test
	public void locationStillOffAfterSettingsOpensCitySearch() {
		AppHost.signedIn("anna@example.com");
		// With location turned off, main shows the location dialog.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLocationEnabled(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location Service Not Enabled.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the location settings and waits for their result.
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// A cancelled result, with location still off, sends the user to the city search, which
		// follow expects to have been started.
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		AppHost.follow(main, SearchCityActivity.class);
	}

	static LockActivity lock(LockActivity.LockMode mode, String code, LockActivity.SourceFragment source) {
		// Set before the activity is built, so the new screen starts in this mode with this stored
		// code and source.
		LockActivity.lockMode = mode;
		LockActivity.testCode = code;
		LockActivity.sourceFragment = source;
		return Robolectric.buildActivity(LockActivity.class).setup().get();
	}

	/**
	 * Clicks the key view tagged with each digit, then idles 300 ms so the screen can handle the
	 * complete PIN.
	 */
	static void keys(Activity lock, String digits) {
		for (char d : digits.toCharArray())
			lock.getWindow().getDecorView().findViewWithTag(String.valueOf(d)).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static String message(Activity lock) {
		return ((TextView) lock.findViewById(R.id.txt_message)).getText().toString();
	}

	@Test
	public void lockClosesAfterThreeWrongPins() {
		// The stored code is 1234, and every PIN below is wrong.
		LockActivity lock = lock(CHECK_CODE, "1234", WALLET_FRAGMENT);
		keys(lock, "1111");
		keys(lock, "2222");
		assertEquals("Try again", message(lock));
		// The third wrong PIN shows Try again later as both message and toast, and the screen
		// finishes about a second later.
		keys(lock, "3333");
		assertEquals("Try again later", message(lock));
		assertEquals("Try again later", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(lock.isFinishing());
		// The failed check leaves wallet_from_lock false.
		assertFalse(GenVars.wallet_from_lock);
	}

	@Test
	public void lockFromPreferencesDefinesChangesAndRemovesThePin() {
		GenVars.preferences = new Preference_Result();
		// With no stored code, DEFINE_CODE asks for the PIN twice and stores it when both entries
		// match.
		LockActivity lock = lock(DEFINE_CODE, null, PREFERENCES_FRAGMENT);
		assertEquals("Define your PIN", message(lock));
		keys(lock, "4321");
		assertEquals("Re-enter the PIN", message(lock));
		keys(lock, "4321");
		assertTrue(lock.isFinishing());
		assertEquals("4321", GenVars.preferences.wallet_code);

		// BOTH first checks the current code; a wrong PIN asks again, and the right one switches
		// to defining a new PIN.
		lock = lock(BOTH, "4321", PREFERENCES_FRAGMENT);
		assertEquals("Enter your PIN", message(lock));
		keys(lock, "0000");
		assertEquals("Try again", message(lock));
		keys(lock, "4321");
		assertEquals("Define your PIN", message(lock));
		assertFalse(lock.isFinishing());
		keys(lock, "5678");
		keys(lock, "5678");
		assertTrue(lock.isFinishing());
		assertEquals("5678", GenVars.preferences.wallet_code);

		// CHECK_CODE opened from preferences with the correct code removes the PIN, leaving
		// wallet_code null.
		lock = lock(CHECK_CODE, "5678", PREFERENCES_FRAGMENT);
		keys(lock, "5678");
		assertTrue(lock.isFinishing());
		assertNull(GenVars.preferences.wallet_code);
	}

	static BitmapEx entry(String url) {
		// A cache entry with only url_full set, the value the cache is looked up by.
		BitmapEx e = new BitmapEx();
		e.url_full = url;
		return e;
	}

	@Test
	public void imageCacheKeepsSixteenNewestAndFirstOfCaseInsensitiveDuplicates() {
		List<BitmapEx> added = new ArrayList<BitmapEx>();
		// Seventeen distinct urls are added, one more than the cache keeps.
		for (int i = 0; i < 17; i++) {
			added.add(entry("http://h/Img" + i));
			ImageLoader.addToCache(added.get(i));
		}
		assertEquals(16, ImageLoader.cache.size());
		// The oldest entry was dropped to keep sixteen.
		assertNull(ImageLoader.getFromCache("http://h/Img0"));
		// Lookup ignores case, so the upper-case url finds Img16.
		assertSame(added.get(16), ImageLoader.getFromCache("HTTP://H/IMG16"));
		// This url differs from the cached Img9 only in case, and the cache keeps the entry added
		// first.
		ImageLoader.addToCache(entry("http://h/img9"));
		assertSame(added.get(9), ImageLoader.getFromCache("http://h/img9"));
	}
}
