/*
 * Robolectric tests that reach the coupon detail screen the way a user does. Each test signs in,
 * opens the coupon list near downtown Austin and taps a row, then checks what the detail screen
 * shows and which intents it starts. The helpers read the screen back as strings, drawable
 * resource ids and a five-character star pattern. They also drain the intents the activity has
 * queued. CouponDetailActivity.coupon is a static field shared between the list and the detail
 * screen, so openDetail clears it first, and one test edits it to build a second screen from the
 * same coupon.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class CouponDetailJobsTest {

	/**
	 * Account signed in by every test in this class.
	 */
	static final String ANNA = "anna@example.com";

	/**
	 * The AppHost rule supplies the environment these helpers use, including AppHost.server, whose
	 * recorded ratings the rating test polls.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/** Signs in, opens the Austin list and taps its row (0: coupon 1, 1: coupon 2). */
	static CouponDetailActivity openDetail(String email, int row) {
		// Cleared so that the later wait passes only after this tap has loaded a coupon, not on
		// one left over from an earlier test.
		CouponDetailActivity.coupon = null;
		AppHost.signedIn(email);
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		ListView list = main.findViewById(R.id.listViewCoupons);
		// List rows arrive asynchronously, so the click waits until the requested row exists.
		AppHost.waitFor(() -> list.getChildCount() > row);
		shadowOf(list).performItemClick(row);
		AppHost.waitFor(() -> CouponDetailActivity.coupon != null);
		// Returns the detail activity that the main activity started from the tap.
		return AppHost.follow(main, CouponDetailActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int res(Activity a, int id) {
		// Reads the resource id the image's drawable was created from, so tests can compare
		// against R.drawable ids instead of bitmaps.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Builds one character per star, "1" when its drawable is star_checked, so four filled stars
	 * read as "11110".
	 */
	static String stars(Activity a) {
		String s = "";
		for (int id : new int[] { R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5 })
			s += res(a, id) == R.drawable.star_checked ? "1" : "0";
		return s;
	}

	/** Taps the icon above the label, as the first row of the detail screens has them. */
	static void press(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds the views whose text matches label and clicks the first child of the first match's
		// parent, which is the icon above the label; an unknown label makes found.get(0) throw.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		((ViewGroup) found.get(0).getParent()).getChildAt(0).performClick();
	}

	/** The last activity intent started since the previous call, or null. */
	static Intent started(Activity a) {
		Intent i, last = null;
		// getNextStartedActivity removes each intent it returns, so this loop empties the queue,
		// and the next call sees only intents started after this one.
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			last = i;
		return last;
	}

	static boolean shows(Activity a, String... texts) {
		// True only when every given text is among the visible texts, in any order.
		return AppHost.visibleTexts(a.getWindow().getDecorView()).containsAll(List.of(texts));
	}

	@Test
	public void tappedRowOpensDetailWithItsUpdates() {
		// Row 1 is the second coupon of the Austin list.
		CouponDetailActivity d = openDetail(ANNA, 1);
		// Both images load asynchronously, so the test waits for their drawables before checking
		// the rest of the screen.
		assertTrue(AppHost.waitFor(() -> ((ImageView) d.findViewById(R.id.detail_coupon_image)).getDrawable() != null
				&& ((ImageView) d.findViewById(R.id.image_top)).getDrawable() != null));
		assertEquals("Congress Avenue Coffee", text(d, R.id.txt_name));
		assertTrue(shows(d, "Free pastry with any latte", "Mornings until 11 AM"));
		// This coupon's rating fills four of the five stars.
		assertEquals("11110", stars(d));
		// The first map marker carries the business name and its coordinates.
		Marker marker = d.map.getMarkers().get(0);
		assertEquals("Congress Avenue Coffee", marker.getTitle());
		assertEquals(30.269, marker.getPosition().latitude, 1e-9);
		assertEquals(-97.742, marker.getPosition().longitude, 1e-9);

		View root = d.getWindow().getDecorView();
		// The Business tab replaces the coupon text with the address, contact details, hours,
		// locations and reviews.
		AppHost.tap(root, "Business");
		assertFalse(shows(d, "Free pastry with any latte"));
		assertTrue(shows(d, "210 Congress Ave, Austin, TX 78701", "(512) 555-0102", "http://congresscoffee.example",
				"Working Hours:", "Monday-Friday: 6:30 AM - 7:00 PM", "Available at these locations:",
				"210 Congress Ave, Austin", "Congress", "Priya K.", "Great espresso and friendly baristas."));
		// The Loyalty tab shows the punch card at zero of eight punches and no longer shows the
		// reviews.
		AppHost.tap(root, "Loyalty");
		assertTrue(shows(d, "Coffee Card", "A free latte after 8 drinks", "0 out of 8 punches"));
		assertFalse(shows(d, "Priya K."));
		assertTrue(AppHost.waitFor(() -> ((ImageView) d.findViewById(R.id.punchcard_image)).getDrawable() != null));
		// Opens the share panel, which switching back to the Coupon tab must hide again.
		d.findViewById(R.id.txtShare).performClick();
		assertTrue(shows(d, "Share on Facebook"));
		AppHost.tap(root, "Coupon");
		assertTrue(shows(d, "Free pastry with any latte"));
		assertFalse(shows(d, "Share on Facebook"));
	}

	@Test
	public void tappingStarsRatesAndStarOneAgainClears() {
		CouponDetailActivity d = openDetail(ANNA, 1);
		// Tapping the third star fills stars one to three and stores a rating of 3 for coupon 2 on
		// the server.
		d.findViewById(R.id.star_3).performClick();
		assertEquals("11100", stars(d));
		assertTrue(AppHost.waitFor(() -> AppHost.server.appRating(2) == 3));
		// Tapping a lower star lowers the rating to that star's number.
		d.findViewById(R.id.star_1).performClick();
		assertEquals("10000", stars(d));
		assertTrue(AppHost.waitFor(() -> AppHost.server.appRating(2) == 1));
		// Tapping star one while the rating is already 1 clears the rating to 0 and reports it in
		// a toast.
		d.findViewById(R.id.star_1).performClick();
		assertEquals("00000", stars(d));
		assertEquals("Your rating is 0", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.waitFor(() -> AppHost.server.appRating(2) == 0));
	}

	@Test
	public void callWebsiteMapAndShareOpenTheirIntentsOrAreGreyed() {
		CouponDetailActivity d = openDetail(ANNA, 1);
		// Drains intents queued before the presses, so each later started(d) returns only the
		// intent of the press just before it.
		started(d);
		press(d, "Call");
		Intent i = started(d);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:(512) 555-0102", i.getDataString());
		press(d, "Website");
		i = started(d);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://congresscoffee.example", i.getDataString());
		press(d, "Map");
		i = started(d);
		// The map query is the street address followed by the business name in parentheses, with
		// spaces sent as plus signs, and it targets the maps activity by class name.
		assertEquals("geo:0,0?q=210+Congress+Ave(Congress+Avenue+Coffee)", i.getDataString());
		assertEquals("com.google.android.maps.MapsActivity", i.getComponent().getClassName());
		press(d, "Share");
		// The recorded share links are kept so the size check at the end can show that no link was
		// added.
		List<Uri> links = ShareDialog.getSharedLinks();
		assertEquals("http://www.share.example/congress-avenue-coffee-2", links.get(links.size() - 1).toString());

		// Edits the shared static coupon so that a newly built detail screen has no website, phone
		// or share alias.
		CouponDetailActivity.coupon.website = null;
		CouponDetailActivity.coupon.phone = null;
		CouponDetailActivity.coupon.alias = null;
		// Built straight from the static coupon, without going through the list.
		CouponDetailActivity bare = Robolectric.buildActivity(CouponDetailActivity.class).setup().get();
		assertFalse(bare.findViewById(R.id.img_globe).isEnabled());
		assertFalse(bare.findViewById(R.id.img_call_phone).isEnabled());
		assertFalse(bare.findViewById(R.id.img_share_fb).isEnabled());
		// Each disabled control also switches to its greyed drawable.
		assertEquals(R.drawable.globe_disabled, res(bare, R.id.img_globe));
		assertEquals(R.drawable.phone_isabled, res(bare, R.id.img_call_phone));
		assertEquals(R.drawable.share_disabled, res(bare, R.id.img_share_fb));
		// Without phone and website, the Business tab leaves both of them out.
		bare.findViewById(R.id.txtBusiness).performClick();
		assertFalse(shows(bare, "(512) 555-0102"));
		assertFalse(shows(bare, "http://congresscoffee.example"));
		bare.findViewById(R.id.txtShare).performClick();
		// With no alias, Share on Facebook shows a toast instead of sharing, so the list of shared
		// links keeps its size.
		AppHost.tap(bare.getWindow().getDecorView(), "Share on Facebook");
		assertEquals("No share link provided for this coupon.", ShadowToast.getTextOfLatestToast());
		assertEquals(links.size(), ShareDialog.getSharedLinks().size());
	}
}
