/*
 * Entry screen for signing in or up. It starts SplashSignActivity on top of itself, marks the user
 * as logged out and records a first-usage analytics event once. The sign-in and sign-up handlers
 * open their screens and finish this one. On every resume it cancels the notifications whose ids
 * are held in GenVars.notificationIDs and empties that list.
 */
package com.dallalor.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dallalor.coupons.GoogleAnalyticsApp;

import java.util.ArrayList;

import ro.evtedor.RTUI.R;

public class SignActivity extends Activity {

	SharedPrefs prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The splash is started before this layout is set, so it opens above this screen.
		Intent intent = new Intent(this, SplashSignActivity.class);
		startActivity(intent);
		
		setContentView(R.layout.sign_main);
		GenVars.set_logged_in(this, false);
		prefs = new SharedPrefs(this);
		trackFirstUsage();
	}
	

	/**
	 * Takes a View so it can serve as a click handler; finish removes this screen from the back
	 * stack.
	 */
	public void onSignIN(View v){
		Intent intent = new Intent(this, SignINActivity.class);
		startActivity(intent);
		finish();
	}

	public void onSignUP(View v){
		Intent intent = new Intent(this, SignUPActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void clearNotifs(){
		// Creates the shared list on first use, so the loop and the clear below work on it.
		if (GenVars.notificationIDs == null)
			GenVars.notificationIDs = new ArrayList<Integer>();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i=0; i<GenVars.notificationIDs.size(); i++){
			int notif_id = GenVars.notificationIDs.get(i);
			notificationManager.cancel(notif_id);
		}
		GenVars.notificationIDs.clear();
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  clearNotifs();
	}
	

	private void trackFirstUsage () {
		// getPrefInt returns -1 for a missing key, so the event is sent only until "loaded" has
		// been stored as 1.
		if (prefs.getPrefInt("loaded") == -1) {
			Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(
			    GoogleAnalyticsApp.TrackerName.APP_TRACKER);
			HitBuilders.EventBuilder builder = new HitBuilders
			    .EventBuilder()
			    .setCategory("App First Usage")
			    .setAction("App First Usage")
			    .setLabel("App First Usage");
			t.send(builder.build());
			// remember that the first usage was tracked
			prefs.setPrefInt("loaded", 1);
		}
	}

}
