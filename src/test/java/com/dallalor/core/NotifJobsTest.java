/*
 * Robolectric tests for coupon notifications and the main screen's drawer header prompts.
 * LService, created at a location, must post one notification per nearby coupon, replace them when
 * the location moves, and stop reacting once destroyed. Tapping a notification opens the coupon's
 * detail screen. The first page of the coupon list also notifies. The stored app-open count
 * decides the prompts: the fifth open offers a Facebook share to a Facebook user, and the tenth
 * offers to rate the app.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallalor.notifs.LService;
import com.facebook.share.widget.ShareDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class NotifJobsTest {

	/**
	 * The application context is shared by the helpers and by the tests that write preferences and
	 * login state.
	 */
	Context context = RuntimeEnvironment.getApplication();

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Waits until NotifCouponDetailActivity.hash_coupons holds exactly these coupon ids, then
	 * advances the clock 1.1 seconds so that pending notification posts run, and returns every
	 * posted notification. Set.of throws if the same id is passed twice.
	 */
	List<Notification> notified(Integer... ids) {
		assertTrue(AppHost.waitFor(() -> NotifCouponDetailActivity.hash_coupons.keySet().equals(Set.of(ids))));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Sorts the titles in natural order so that the assertions do not depend on the order in which
	 * notifications were posted.
	 */
	static List<String> titles(List<Notification> notifications) {
		List<String> titles = new ArrayList<String>();
		for (Notification n : notifications)
			titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		titles.sort(null);
		return titles;
	}

	@Test
	public void serviceNotifiesNearbyCouponsReplacesOldOnesAndTapOpensTheCoupon() {
		AppHost.signedIn("anna@example.com");
		AppHost.setLocation(30.2672, -97.7431);
		ServiceController<LService> service = Robolectric.buildService(LService.class).create();
		assertEquals(List.of("Congress Avenue Coffee", "Lone Star Tacos", "Sixth Street Bakery"), titles(notified(1, 2, 3)));

		AppHost.setLocation(39.7392, -104.9903);
		// Moving to a new location replaces the id set entirely: only 13, 14 and 15 remain, and
		// the earlier 1, 2 and 3 are gone.
		List<Notification> denver = notified(13, 14, 15);
		assertEquals(List.of("Cherry Creek Yoga", "Mile High Pizza", "Union Station Books"), titles(denver));

		// The notification's content intent carries the saved Intent, which opens the detail
		// screen for the coupon named in its title.
		Intent tap = shadowOf(denver.get(0).contentIntent).getSavedIntent();
		NotifCouponDetailActivity detail = Robolectric.buildActivity(NotifCouponDetailActivity.class, tap).setup().get();
		assertEquals(denver.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
				((TextView) detail.findViewById(R.id.txt_name)).getText().toString());

		// After the service is destroyed and 61 seconds pass, moving to a third location leaves
		// hash_coupons unchanged, so nothing is still listening for location changes.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		AppHost.setLocation(41.8864, -87.6186);
		AppHost.settle();
		assertEquals(Set.of(13, 14, 15), NotifCouponDetailActivity.hash_coupons.keySet());
	}

	@Test
	public void couponListFirstPageNotifies() {
		AppHost.signedIn("anna@example.com");
		AppHost.openMain(30.2672, -97.7431);
		assertEquals(List.of("Congress Avenue Coffee", "Lone Star Tacos", "Sixth Street Bakery"), titles(notified(1, 2, 3)));
	}

	@Test
	public void drawerHeaderShowsFacebookUserSharePromptAtFifthOpenRatePromptAtTenth() {
		AppHost.signedIn("anna@example.com");
		SharedPrefs prefs = new SharedPrefs(context);
		// The stored count of 4 makes this open the fifth; for an email login no dialog appears.
		prefs.setPrefInt("nb_app_opened", 4);
		AppHost.openMain(30.2672, -97.7431);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		GenVars.set_loggedType(context, false);
		GenVars.set_fb_id(context, "4242");
		// The count is set back to 4 so that this open is again the fifth, now as a Facebook user.
		prefs.setPrefInt("nb_app_opened", 4);
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		assertEquals("Anna Smith", ((TextView) main.findViewById(R.id.txt_fb_snall)).getText().toString());
		ImageView picture = (ImageView) main.findViewById(R.id.image_fb_snall);
		assertTrue(AppHost.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable));
		// The header picture is a bitmap 200 pixels wide once loaded.
		assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share on Facebook?", shadowOf(share).getTitle().toString());
		share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Uri> links = ShareDialog.getSharedLinks();
		assertEquals("https://www.couponapp.example/apicoupons/fb/share_invite_fb.html", links.get(links.size() - 1).toString());

		// A count of 9 makes this open the tenth, which shows the rate prompt instead.
		prefs.setPrefInt("nb_app_opened", 9);
		main = AppHost.openMain(30.2672, -97.7431);
		AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate RTUI\u2019s Smart Application!", shadowOf(rate).getTitle().toString());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Skips the other activities started along the way until the first VIEW intent, which is
		// the store page.
		while (!Intent.ACTION_VIEW.equals((intent = shadowOf(main).getNextStartedActivity()).getAction()))
			;
		assertEquals("https://play.google.com/store/apps/details?id=ro.evtedor.RTUI&hl=en", intent.getDataString());
	}
}
