/*
 * Robolectric tests of the coupon list in MainActivity running against the test server. They cover
 * the first page near Austin, paging on scroll when a request fails and is retried, and changing
 * the location from the empty-result prompt and from the side menu through SearchCityActivity. The
 * helpers stand in for user actions: drawer opens the side menu and taps an entry by title, and
 * drag sends a touch swipe. search and pick move MainActivity through the lifecycle calls it gets
 * while the city search screen covers it and after that screen closes. ids and drag are also used
 * by CouponListRulesTest.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.searchcity.SearchCityActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class CouponListJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Returns the coupon ids in adapter order, including items that are not on screen.
	 */
	static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++)
			ids.add(((CouponsSearch_Result) list.getItemAtPosition(i)).id);
		return ids;
	}

	static void drawer(MainActivity main, String title) {
		DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Opens the menu from the end edge; idling a second runs the animation, and computeScroll
		// settles it so the menu rows exist before clicking.
		layout.openDrawer(Gravity.END);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		layout.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		// Menu rows are maps, and each row whose "title" equals the given title is clicked.
		ListView items = (ListView) main.findViewById(R.id.left_drawer);
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(((Map<?, ?>) items.getItemAtPosition(i)).get("title")))
				items.performItemClick(items.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// Sends a down event, ten moves 10 ms apart and an up at 120 ms, all at x=100; drag(list,
		// 400, 20) moves the finger up 38 px per step, which scrolls the list toward its end.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nearbyCouponsListedWithTitleAndNextPageOnScroll() {
		AppHost.signedIn("anna@example.com");
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		ListView list = (ListView) main.findViewById(R.id.listViewCoupons);
		// The first page holds ten coupons in the order the server returns them.
		assertTrue(AppHost.waitFor(() -> ids(list).equals(List.of(1, 2, 3, 8, 5, 9, 11, 4, 10, 6))));
		assertEquals("Austin, TX (78701)", main.getActionBar().getTitle());
		String url = main.couponsFragment.url_request;
		// The request carries distance 25, the category list and the coordinates the screen was
		// opened with.
		assertTrue(url, url.contains("dst=25&ctg=11,12,13,21,") && url.contains("coords=30.2672,-97.7431"));
		View row = list.getChildAt(0);
		assertEquals(List.of("Lone Star Tacos", "2 tacos for $5"), AppHost.visibleTexts(row));
		CouponsSearch_Result first = (CouponsSearch_Result) list.getItemAtPosition(0);
		// The image cache key is the image base url plus the filename, and the first row must show
		// that cached bitmap.
		String key = first.coupon_image_url + first.filename;
		assertTrue(AppHost.waitFor(() -> ImageLoader.getFromCache(key) != null));
		ImageView image = (ImageView) row.findViewById(R.id.img_coupon);
		assertEquals(ImageLoader.getFromCache(key).bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());

		// Port 1 on loopback refuses connections, so the next page request fails and shows the
		// network error toast.
		GenVars.serverUrl = "http://127.0.0.1:1";
		// Swipes up to 20 times until position 9, the tenth coupon, is visible, which makes the
		// list ask for the next page.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < 9; i++)
			drag(list, 400, 20);
		assertTrue(AppHost.waitFor(() -> "An error has occured. Please check the network settings.".equals(ShadowToast.getTextOfLatestToast())));
		GenVars.serverUrl = AppHost.server.url();
		// With the server restored, scrolling back and then to the end again makes the list
		// request the page anew; coupons 12 and 7 are appended at positions 10 and 11.
		drag(list, 20, 400);
		drag(list, 400, 20);
		assertTrue(AppHost.waitFor(() -> list.getCount() == 12));
		assertEquals(List.of(12, 7), ids(list).subList(10, 12));
	}

	static SearchCityActivity search(ActivityController<MainActivity> c) {
		SearchCityActivity s = AppHost.follow(c.get(), SearchCityActivity.class);
		// Main is paused and stopped, as it is when the search screen covers it.
		c.pause().stop();
		return s;
	}

	static List<String> shown(SearchCityActivity s) {
		ListView l = (ListView) s.findViewById(R.id.list_search_city);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++)
			texts.add(l.getItemAtPosition(i).toString());
		return texts;
	}

	static void pick(ActivityController<MainActivity> c, SearchCityActivity s, int position) {
		ListView l = (ListView) s.findViewById(R.id.list_search_city);
		// Clicks by position with no view, and picking a place must finish the search screen.
		l.performItemClick(null, position, position);
		assertTrue(s.isFinishing());
		// Restarts and resumes main, as on return from the search screen, so it loads the picked
		// place.
		c.restart().resume();
	}

	@Test
	public void changeLocationFromEmptyPromptAndDrawerReloadsForPickedPlace() {
		AppHost.signedIn("anna@example.com");
		// The server has no coupons for Seattle, so the list is empty and the prompt offers
		// another city.
		AppHost.setLocation(47.6101, -122.3344);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		ListView list = (ListView) main.findViewById(R.id.listViewCoupons);
		AppHost.waitFor(() -> "Seattle, WA (98101)".equals(main.getActionBar().getTitle()));
		assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("No Coupons Found."));
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to search another city or zip?", shadowOf(prompt).getMessage().toString());
		// The positive button opens the city search.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		SearchCityActivity s = search(c);
		EditText box = (EditText) s.findViewById(R.id.edit_search_city);
		// A text that matches no city shows the no-city message, while "den" narrows the list to
		// Denver.
		box.setText("zzz");
		assertEquals(View.VISIBLE, s.findViewById(R.id.txt_no_city).getVisibility());
		box.setText("den");
		assertEquals(List.of("Denver, CO 80202"), shown(s));
		pick(c, s, 0);
		assertTrue(AppHost.waitFor(() -> ids(list).equals(List.of(13, 14, 15))));
		assertEquals("Denver, CO (80202)", main.getActionBar().getTitle());

		// The menu's Change Location opens the search, whose list starts with recently picked
		// places, here only Denver.
		drawer(main, "Change Location");
		s = search(c);
		assertEquals(List.of("Denver, CO 80202"), shown(s));
		((EditText) s.findViewById(R.id.edit_search_city)).setText("981");
		// Typing "981" matches Seattle by the start of its zip.
		assertEquals(List.of("Seattle, WA 98101"), shown(s));
		pick(c, s, 0);
		assertTrue(AppHost.waitFor(() -> "Seattle, WA (98101)".equals(main.getActionBar().getTitle())));
		// Seattle is empty again, but this time no prompt is showing.
		assertEquals(0, list.getCount());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		drawer(main, "Change Location");
		s = search(c);
		// Recent places are listed newest first, and picking Denver at position 1 moves it back to
		// the front, as the last check shows.
		assertEquals(List.of("Seattle, WA 98101", "Denver, CO 80202"), shown(s));
		pick(c, s, 1);
		assertTrue(AppHost.waitFor(() -> ids(list).equals(List.of(13, 14, 15))));
		drawer(main, "Change Location");
		assertEquals(List.of("Denver, CO 80202", "Seattle, WA 98101"), shown(search(c)));
	}
}
