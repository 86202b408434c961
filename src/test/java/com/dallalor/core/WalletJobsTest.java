/*
 * Robolectric tests for the wallet page reached through the drawer, using the helpers from
 * CouponListJobsTest and CouponListRulesTest under the shared AppHost rule. One test lists a saved
 * wallet and opens a coupon; the other passes the PIN lock and expects the empty-wallet hint.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

	/**
	 * Text expected on screen when the wallet holds no coupons.
	 */
	static final String HINT = "You can save Coupons / Deals to your wallet by tapping \"Save to wallet\" on a Coupon / Deal";

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void walletListsSavedCouponsAndOpensTheTappedOne() {
		AppHost.signedIn("anna@example.com");
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		CouponListJobsTest.drawer(main, "Wallet");
		assertEquals("Wallet", main.getActionBar().getTitle());
		ListView list = (ListView) main.findViewById(R.id.listViewCoupons);
		assertTrue(AppHost.waitFor(() -> list.getCount() == 2));
		// anna's wallet holds coupons 1 and 5, in that order.
		assertEquals(List.of(1, 5), CouponListJobsTest.ids(list));
		assertTrue(AppHost.visibleTexts(list).containsAll(List.of("Lone Star Tacos", "Capitol Books & Records")));

		// Tapping the first row opens CouponDetailActivity for that coupon.
		list.performItemClick(list.getChildAt(0), 0, 0);
		CouponDetailActivity detail = AppHost.follow(main, CouponDetailActivity.class);
		assertEquals("Lone Star Tacos", ((TextView) detail.findViewById(R.id.txt_name)).getText().toString());
	}

	@Test
	public void walletWithPinOpensAfterTheRightPinAndShowsTheEmptyHint() {
		AppHost.signedIn("bob@example.com");
		AppHost.setLocation(30.2672, -97.7431);
		// The controller is kept so that MainActivity can be paused and stopped while the lock is
		// in front, then restarted, as Android would do.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		assertTrue(AppHost.waitFor(() -> "Austin".equals(main.getActionBar().getTitle())));
		CouponListJobsTest.drawer(main, "Wallet");
		LockActivity lock = AppHost.follow(main, LockActivity.class);
		c.pause().stop();
		TextView message = (TextView) lock.findViewById(R.id.txt_message);
		assertEquals("Enter your PIN", message.getText().toString());
		// 9999 is refused with "Try again"; 1234 is accepted and the lock finishes.
		CouponListRulesTest.keys(lock, "9999");
		assertEquals("Try again", message.getText().toString());
		CouponListRulesTest.keys(lock, "1234");
		assertTrue(lock.isFinishing());

		// Back on MainActivity, the wallet title is kept and bob's wallet, with nothing saved,
		// shows HINT.
		c.restart().resume();
		assertEquals("Wallet", main.getActionBar().getTitle());
		assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(main.getWindow().getDecorView()).contains(HINT)));
	}
}
