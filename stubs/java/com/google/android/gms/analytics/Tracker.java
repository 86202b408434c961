/*
 * Stand-in for Google Play services analytics: Tracker. Each hit sent is kept in memory (with the
 * screen name set at the time under "&cd" and the tracker id under "&tid") and logged; nothing
 * leaves the device. Read back with getHits().
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private String screenName;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		if (params != null)
			hit.putAll(params);
		hit.put("&tid", trackingId);
		if (screenName != null)
			hit.put("&cd", screenName);
		hits.add(Collections.unmodifiableMap(hit));
		Log.e("GD", "analytics hit " + hit);
	}

	/** Read-back: a copy of the hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
