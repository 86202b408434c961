/*
 * Robolectric test that opens a coupon detail through helpers shared from CouponDetailJobsTest,
 * then taps the first row of its location list. The location detail screen that opens is checked
 * for its title, coupon text, expiry, image, stars, wallet label, map marker and camera. The test
 * then checks that redeeming reaches the server and inspects the intents started by the Email,
 * Call, Website and Map buttons.
 */
package com.dallalor.core;

import static com.dallalor.core.CouponDetailJobsTest.ANNA;
import static com.dallalor.core.CouponDetailJobsTest.openDetail;
import static com.dallalor.core.CouponDetailJobsTest.press;
import static com.dallalor.core.CouponDetailJobsTest.stars;
import static com.dallalor.core.CouponDetailJobsTest.started;
import static com.dallalor.core.CouponDetailJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class LocDetailJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void locationRowOpensItsDetailWithItsActions() {
		CouponDetailActivity d = openDetail(ANNA, 1);
		((ViewGroup) d.findViewById(R.id.listViewLocatios_1)).getChildAt(0).performClick();
		LocDetailActivity loc = AppHost.follow(d, LocDetailActivity.class);
		assertEquals("Congress Avenue Coffee", loc.getActionBar().getTitle());
		assertEquals("- Free pastry with any latte", text(loc, R.id.txt_title));
		// The regex accepts either the 29th or the 30th as the expiry day.
		assertTrue(text(loc, R.id.txt_expire).matches("Expires: Jun (29|30), 2030"));
		// The coupon image loads asynchronously, so the test waits for a drawable before checking
		// the rest of the screen.
		assertTrue(AppHost.waitFor(() -> ((ImageView) loc.findViewById(R.id.detail_coupon_image)).getDrawable() != null));
		assertEquals("11110", stars(loc));
		assertEquals("Save to wallet", text(loc, R.id.txt_wallet));
		assertEquals("Congress Avenue Coffee", loc.map.getMarkers().get(0).getTitle());
		// The camera target is not the marker itself but sits north of it by 90/2^15 degrees:
		// 30.269 + 90/32768 ≈ 30.271747, checked to 1e-9.
		assertEquals(30.269 + 90 / Math.pow(2, 15), loc.map.getCameraTarget().latitude, 1e-9);

		loc.findViewById(R.id.layout_redeem).performClick();
		assertEquals("Redeemed", text(loc, R.id.txt_redeem));
		// The redemption is recorded by the server asynchronously; exactly one must arrive,
		// carrying coupon id 2.
		assertTrue(AppHost.waitFor(() -> AppHost.server.redemptions().size() == 1));
		assertEquals(2, AppHost.server.redemptions().get(0).couponId());

		// This call consumes the intent already started before the buttons are pressed, so each
		// later call returns the intent of the button pressed just before it.
		started(loc);
		press(loc, "Email");
		Intent i = started(loc);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertArrayEquals(new String[] { "hello@congresscoffee.example" }, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
		press(loc, "Call");
		assertEquals("tel:(512) 555-0102", started(loc).getDataString());
		press(loc, "Website");
		assertEquals("http://congresscoffee.example", started(loc).getDataString());
		press(loc, "Map");
		// The map link is a geo: URI with 0,0 and a query made of the street address, with + for
		// spaces, followed by the place name in parentheses.
		assertEquals("geo:0,0?q=210+Congress+Ave(Congress+Avenue+Coffee)", started(loc).getDataString());
	}
}
