/*
 * Stand-in for Google Play services analytics: GoogleAnalytics. Nothing is sent anywhere;
 * the trackers it makes keep their hits in memory (see Tracker.getHits()).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** The configuration resource is not read; its id only names the tracker. */
	public Tracker newTracker(int configResId) {
		return new Tracker("xml:" + configResId);
	}
}
