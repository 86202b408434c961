/*
 * Stand-in for the Kochava tracker: Feature. Nothing is reported; the app id it was given (the
 * "kochava_app_id" value) is kept, readable with getAppId().
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Feature {

	private static String appId;

	public Feature(Context context, HashMap<String, Object> data) {
		Object id = data == null ? null : data.get("kochava_app_id");
		synchronized (Feature.class) {
			appId = id == null ? null : String.valueOf(id);
		}
		Log.e("GD", "Kochava stand-in: app id " + id);
	}

	public static void enableDebug(boolean debug) {
		Log.e("GD", "Kochava stand-in: debug " + debug);
	}

	/** Read-back: the app id the last Feature was made with, or null. */
	public static synchronized String getAppId() {
		return appId;
	}
}
