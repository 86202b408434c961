/*
 * With nobody signed in, the launcher finishes during onCreate and hands over to SignActivity.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherWithNobodySignedInRoutesToSignActivity() {
		// An activity that finishes in onCreate gets neither onStart nor onResume from Android.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		// Finishing in onCreate does not stop the launcher from starting SignActivity; the shadow
		// records that start as its next started activity.
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SignActivity.class.getName(), next.getComponent().getClassName());
	}
}
