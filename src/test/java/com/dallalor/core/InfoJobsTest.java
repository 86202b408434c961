/*
 * Robolectric tests for the information screens. The terms and privacy screens must set their
 * title, load a page bundled in the app's assets into their WebView, and finish from the home
 * button. The help pager's arrow buttons must step through its six pages, hiding the left arrow on
 * the first page and the right arrow on the last, and a "Close" control must finish it.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	private static void page(Class<? extends Activity> type, int webId, String title) throws Exception {
		Activity screen = Robolectric.buildActivity(type).setup().get();
		assertEquals(title, screen.getActionBar().getTitle());
		String url = shadowOf((WebView) screen.findViewById(webId)).getLastLoadedUrl();
		assertTrue(url.startsWith("file:///android_asset/"));
		screen.getAssets().open(url.substring(22)).close();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void termsAndPrivacyShowTheirBundledPages() throws Exception {
		page(TermsActivity.class, R.id.webview_terms, "Terms and Conditions");
		page(PrivacyActivity.class, R.id.webview_privacy, "Privacy");
	}

	@Test
	public void helpPagerArrowsTurnSixPagesAndHideAtTheEnds() {
		HelpPagerActivity help = Robolectric.buildActivity(HelpPagerActivity.class).setup().get();
		View left = help.findViewById(R.id.btnLeft), right = help.findViewById(R.id.btnRight);
		assertEquals(6, help.viewPager.getAdapter().getCount());
		assertEquals(View.GONE, left.getVisibility());
		// Five right clicks go from page 0 to page 5; after each one the left arrow is visible,
		// and the right arrow stays visible until the last page is reached.
		for (int page = 1; page <= 5; page++) {
			assertEquals(View.VISIBLE, right.getVisibility());
			right.performClick();
			assertEquals(page, help.viewPager.getCurrentItem());
			assertEquals(View.VISIBLE, left.getVisibility());
		}
		assertEquals(View.GONE, right.getVisibility());
		// From page 5, one left click lands on page 4, which brings the right arrow back.
		left.performClick();
		assertEquals(4, help.viewPager.getCurrentItem());
		assertEquals(View.VISIBLE, right.getVisibility());
		AppHost.tap(help.getWindow().getDecorView(), "Close");
		assertTrue(help.isFinishing());
	}
}
