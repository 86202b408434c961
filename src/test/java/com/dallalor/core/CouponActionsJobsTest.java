/*
 * Robolectric tests of the actions on a coupon's detail screen: wallet, redeem, punch card and
 * email to the merchant. Each action is driven as a user would drive it and checked both on screen
 * and in what CouponsServer recorded. The AppHost rule gives every test a fresh server and reset
 * GenVars, and the detail screens come from CouponDetailJobsTest.openDetail for the ANNA account.
 * Server calls run as AsyncTasks, so checks on server state poll through AppHost.waitFor instead
 * of reading once.
 */
package com.dallalor.core;

import static com.dallalor.core.CouponDetailJobsTest.ANNA;
import static com.dallalor.core.CouponDetailJobsTest.openDetail;
import static com.dallalor.core.CouponDetailJobsTest.press;
import static com.dallalor.core.CouponDetailJobsTest.res;
import static com.dallalor.core.CouponDetailJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ro.evtedor.RTUI.R;
import server.CouponsServer;

@RunWith(RobolectricTestRunner.class)
public class CouponActionsJobsTest {

	/**
	 * As a rule it starts the server before each test and stops it after, so no state carries over
	 * between tests.
	 */
	@Rule
	public final AppHost host = new AppHost();

	private boolean walletIs(String ids) {
		// The wallet is compared as the exact comma-joined id string the server stores for the
		// account, order included, so "1,5,2" and "1,2,5" differ.
		return AppHost.waitFor(() -> ids.equals(AppHost.server.preferences(ANNA).get("wallet_coupons")));
	}

	/**
	 * Taps Punch, fills the code box of the dialog that opens and confirms it. The input dialog is
	 * returned so callers can wait until a newer dialog replaces it.
	 */
	private AlertDialog enterPunchCode(CouponDetailActivity d, String code) {
		AppHost.tap(d.getWindow().getDecorView(), "Punch");
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.userInput)).setText(code);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return input;
	}

	private String message(AlertDialog dialog) {
		// The dialog's message is read from its txt_error view, both for success and for error
		// messages.
		return ((TextView) dialog.findViewById(R.id.txt_error)).getText().toString();
	}

	@Test
	public void walletToggledOnDetailAndLocationScreensIsPosted() {
		CouponDetailActivity d = openDetail(ANNA, 1);
		assertEquals("Save to wallet", text(d, R.id.txt_wallet));
		((View) d.findViewById(R.id.txt_wallet).getParent()).performClick();
		// The row holding the label is what gets clicked, not the label itself; the label and the
		// icon switch at once, before the server post finishes.
		assertEquals("Remove from wallet", text(d, R.id.txt_wallet));
		assertEquals(R.drawable.minus, res(d, R.id.img_wallet));
		// Saving appends the coupon to the end of the stored wallet, from 1,5 to 1,5,2.
		assertTrue(walletIs("1,5,2"));

		((ViewGroup) d.findViewById(R.id.listViewLocatios_1)).getChildAt(0).performClick();
		LocDetailActivity loc = AppHost.follow(d, LocDetailActivity.class);
		// The location screen shows the wallet state set on the detail screen, and toggling it
		// there posts the removal.
		assertEquals("Remove from wallet", text(loc, R.id.txt_wallet));
		((View) loc.findViewById(R.id.txt_wallet).getParent()).performClick();
		assertEquals("Save to wallet", text(loc, R.id.txt_wallet));
		assertEquals(R.drawable.plus, res(loc, R.id.img_wallet));
		assertTrue(walletIs("1,5"));
	}

	@Test
	public void redeemIsPostedWithReceiptAndShowsRedeemedForThreeSeconds() {
		CouponDetailActivity d = openDetail(ANNA, 1);
		View redeem = d.findViewById(R.id.layout_redeem);
		assertTrue(redeem.isShown());
		redeem.performClick();
		assertEquals("Redeemed", text(d, R.id.txt_redeem));
		assertFalse(redeem.isEnabled());
		// Redemption is posted in the background. The server records the coupon id, the user's
		// email and name, the coordinates as [lat]:[lng], a non-empty phone id and the receipt
		// flag.
		assertTrue(AppHost.waitFor(() -> AppHost.server.redemptions().size() == 1));
		CouponsServer.Redemption r = AppHost.server.redemptions().get(0);
		assertEquals(2, r.couponId());
		assertEquals(ANNA, r.email());
		assertEquals("Anna Smith", r.username());
		assertEquals("[30.269]:[-97.742]", r.coordinates());
		assertFalse(r.phoneId().isEmpty());
		assertTrue(r.receipt());
		// The label is checked on either side of the three-second mark: at 2.9 s it still reads
		// Redeemed, and at 3.1 s it is back to Redeem with the button enabled again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals("Redeemed", text(d, R.id.txt_redeem));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Redeem", text(d, R.id.txt_redeem));
		assertTrue(redeem.isEnabled());
	}

	@Test
	public void punchWithTheRightCodeCountsAndShowsTheMessage() {
		CouponDetailActivity d = openDetail(ANNA, 0);
		// Punch is reached only after Loyalty has been tapped.
		AppHost.tap(d.getWindow().getDecorView(), "Loyalty");
		AlertDialog input = enterPunchCode(d, "TACO10");
		// A newer latest dialog means the server's answer arrived and a result dialog replaced the
		// input one.
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input));
		// The count moves from 3 to 4 of 10 in the dialog, on the detail screen and on the server
		// alike.
		assertEquals("Punched! 4 out of 10 punches", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("4 out of 10 punches", text(d, R.id.txt_punchcard_usage_of_limit));
		assertEquals(4, AppHost.server.punchUsage(ANNA, 501));
	}

	@Test
	public void punchWithAWrongCodeShowsAnErrorAndAnEmptyCodeSendsNothing() {
		CouponDetailActivity d = openDetail(ANNA, 0);
		AppHost.tap(d.getWindow().getDecorView(), "Loyalty");
		AlertDialog input = enterPunchCode(d, "NACHO5");
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Punch Error", shadowOf(error).getTitle().toString());
		assertEquals("Wrong punch code", message(error));
		assertEquals("3 out of 10 punches", text(d, R.id.txt_punchcard_usage_of_limit));

		// An empty code sends nothing: after a settle no new dialog has appeared, and the server
		// count stays at 3.
		AlertDialog empty = enterPunchCode(d, "");
		AppHost.settle();
		assertSame(empty, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, AppHost.server.punchUsage(ANNA, 501));

		// A server URL that cannot be reached makes the punch request fail, which shows the
		// network error in the result dialog.
		GenVars.serverUrl = "http://127.0.0.1:1";
		AlertDialog offline = enterPunchCode(d, "TACO10");
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offline));
		assertEquals("An error has occured. Please check the network settings.", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void emailToMerchantIsPostedThenTheFormCloses() {
		CouponDetailActivity d = openDetail(ANNA, 1);
		press(d, "Email");
		// The first form is sent while the server is unreachable: the form still closes, with the
		// network error toast.
		EmailToMerchantActivity offline = AppHost.follow(d, EmailToMerchantActivity.class);
		((EditText) offline.findViewById(R.id.edit_subj)).setText("Catering");
		((EditText) offline.findViewById(R.id.edit_body)).setText("Do you cater events?");
		GenVars.serverUrl = "http://127.0.0.1:1";
		shadowOf(offline).clickMenuItem(R.id.action_send);
		assertTrue(AppHost.waitFor(offline::isFinishing));
		assertEquals("An error has occured. Please check the network settings.", ShadowToast.getTextOfLatestToast());
		// Restoring the URL lets the second attempt reach the server.
		GenVars.serverUrl = AppHost.server.url();

		press(d, "Email");
		EmailToMerchantActivity e = AppHost.follow(d, EmailToMerchantActivity.class);
		// The To field is filled in from the coupon's merchant before the user types anything.
		assertEquals("Congress Avenue Coffee", text(e, R.id.edit_to));
		((EditText) e.findViewById(R.id.edit_subj)).setText("Catering");
		((EditText) e.findViewById(R.id.edit_body)).setText("Do you cater events?");
		shadowOf(e).clickMenuItem(R.id.action_send);
		assertTrue(AppHost.waitFor(e::isFinishing));
		assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast());
		// The outbox entry carries the merchant's address, the subject, and the body prefixed with
		// a From line naming the user's email.
		assertEquals(new CouponsServer.Mail("hello@congresscoffee.example", "Catering",
				"From: " + ANNA + "\n\nDo you cater events?"), AppHost.server.outbox().get(0));
	}
}
